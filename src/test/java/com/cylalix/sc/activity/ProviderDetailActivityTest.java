/*
 * Tests the provider detail screen. It is opened with a ProviderModel that carries only a pid,
 * first shows the stored local record, then replaces it with the fetched one. Helpers fetch a
 * provider through ProviderSDK and save it under a changed nickname, so the shown name tells the
 * local record from the fetched one. Pointing sc.host at port 1 makes fetches fail, and restoring
 * the backend's port lets later requests succeed. The tests cover following while signed in,
 * signed out and for an unknown provider, plus unfollowing from the popup menu, the alert toggle,
 * the history and QR-code links, and the result codes returned to the caller.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.ProviderSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProviderDetailActivityTest extends TestSupport.WithToken {

    /** Stores the provider as the app does when it fetches one, under another name, followed or not. */
    static void storeLocal(String pid, String nickname, boolean followed) {
        // The Recorder collects the SDK's callback messages. await(118) waits for message 118,
        // whose obj is the fetched ProviderModel.
        TestSupport.Recorder r = new TestSupport.Recorder();
        new ProviderSDK(app(), r).getProvider(pid);
        ProviderModel pm = (ProviderModel) r.await(118).obj;
        // Renaming before the save marks the stored copy, so a screen still showing this name has
        // not yet replaced it with a fetch.
        pm.setNickname(nickname);
        ProviderDBManager.getInstance(app()).SaveOne(pm);
        if (followed) {
            // Following is a separate local step; saving alone leaves the provider unfollowed.
            ProviderDBManager.getInstance(app()).followProvider(UID, pid);
        }
    }

    static ProviderModel local(String pid) {
        return ProviderDBManager.getInstance(app()).findProviderInfo(UID, pid);
    }

    private static ProviderDetailActivity open(String pid) {
        // Only the pid is set, so every other shown field must come from the database or the
        // network.
        ProviderModel pm = new ProviderModel();
        pm.setPid(pid);
        Intent intent = new Intent(app(), ProviderDetailActivity.class).putExtra("pm", pm);
        return Robolectric.buildActivity(ProviderDetailActivity.class, intent).setup().get();
    }

    private static String text(ProviderDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the screen and waits for the fetched provider (message 128). */
    private static ProviderDetailActivity openFetched(String pid, String name) {
        ProviderDetailActivity a = open(pid);
        // The name reaches the expected value only when the fetched record arrives, so later
        // assertions run after the fetch.
        waitUntil(() -> name.equals(text(a, R.id.txtName)));
        return a;
    }

    @Test
    public void viewProviderLocalThenFetched() {
        TestSupport.login();
        storeLocal("p103", "旧名字", true);
        System.setProperty("sc.host", "http://127.0.0.1:1"); // the fetch fails: the stored record stays
        ProviderDetailActivity a = open("p103");
        assertEquals("旧名字", text(a, R.id.txtName));
        // For a followed provider, the stored record alone is enough to show the enter button.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnViewDetail).getVisibility());

        // backend is the server inherited from the base class. Pointing the property back at it
        // lets the next screen's fetch succeed.
        System.setProperty("sc.host", "http://127.0.0.1:" + backend.getPort());
        ProviderDetailActivity b = openFetched("p103", "便民家政");
        // The description comes only from the fetched record.
        assertEquals("保洁、保姆、月嫂", text(b, R.id.txtDescription));
    }

    @Test
    public void followAfterFailedFetch() {
        TestSupport.login();
        System.setProperty("sc.host", "http://127.0.0.1:1");
        ProviderDetailActivity a = open("p103");
        // Waiting for the progress dialog to close orders the host switch after the failed fetch.
        // Switching earlier could let that first fetch succeed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the screen's fetch failed
        System.setProperty("sc.host", "http://127.0.0.1:" + backend.getPort());
        // Following must still work after a failed fetch, using only the pid from the intent.
        a.findViewById(R.id.btnFriending).performClick();
        waitUntil(() -> "已添加！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void followWhenLoggedOutOpensLogin() {
        // No one is signed in here, so a follow tap opens the login screen instead of calling the
        // backend.
        ProviderDetailActivity a = openFetched("p103", "便民家政");
        a.findViewById(R.id.btnFriending).performClick();
        assertEquals(UserLoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followShowsViewAndBackReturns10() {
        TestSupport.login();
        // The static flag is reset first, so finding it set later proves the follow asked for that
        // page to refresh.
        FragmentPage2.NEEDREFRESH = false;
        ProviderDetailActivity a = openFetched("p103", "便民家政");
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnFriending).getVisibility());
        a.findViewById(R.id.btnFriending).performClick();
        waitUntil(() -> "已添加！".equals(ShadowToast.getTextOfLatestToast()));
        // After a follow, the follow button hides, the enter button shows and the local record has
        // follow set to 1.
        assertEquals(View.GONE, a.findViewById(R.id.btnFriending).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnViewDetail).getVisibility());
        assertEquals(1, local("p103").getFollow());
        assertTrue(FragmentPage2.NEEDREFRESH);
        a.findViewById(R.id.btnProviderDetailBack).performClick();
        assertEquals(10, shadowOf(a).getResultCode());
        assertEquals("p103", shadowOf(a).getResultIntent().getStringExtra("pid"));
    }

    @Test
    public void followOfUnknownProviderFails() {
        TestSupport.login();
        // p999 is not a seeded provider, so the follow request ends with the failure toast.
        ProviderDetailActivity a = open("p999");
        a.findViewById(R.id.btnFriending).performClick();
        waitUntil(() -> "关注失败！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void unfollowFromMenuReturns20() {
        TestSupport.login();
        storeLocal("p101", "阳光花园物业", true); // ptype 100: cannot be unfollowed, no menu
        open("p101").findViewById(R.id.btnProviderDetailMenu).performClick();
        // No popup was shown in this test, so the latest popup stays null.
        assertNull(ShadowPopupMenu.getLatestPopupMenu());

        storeLocal("p102", "绿城物业客服", true);
        ProviderDetailActivity a = openFetched("p102", "绿城物业客服");
        a.findViewById(R.id.btnProviderDetailMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the unfollow item. Then the confirm dialog's
        // positive button is pressed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_unFollow));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // The unfollow completes asynchronously; the screen finishes only afterwards, with 20, the
        // pid and local follow set to 0.
        waitUntil(a::isFinishing);
        assertEquals(20, shadowOf(a).getResultCode());
        assertEquals("p102", shadowOf(a).getResultIntent().getStringExtra("pid"));
        assertEquals(0, local("p102").getFollow());
    }

    @Test
    public void toggleAlerts() {
        TestSupport.login();
        storeLocal("p103", "便民家政", true);
        ProviderDetailActivity a = open("p103");
        // Each tap writes new_notice straight to the stored record: the first tap gives 0 and the
        // second gives 1 again.
        a.findViewById(R.id.btnToggleId).performClick();
        assertEquals(0, local("p103").getNew_notice());
        a.findViewById(R.id.btnToggleId).performClick();
        assertEquals(1, local("p103").getNew_notice());
    }

    @Test
    public void historyOpensWebPage() {
        // No sign-in or fetch wait is needed, because the history address is built from the pid
        // alone.
        ProviderDetailActivity a = open("p103");
        a.findViewById(R.id.textHistory).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageWebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(System.getProperty("sc.host") + "/m/provider/gethistroymessage?pid=p103",
                next.getStringExtra("url"));
    }

    @Test
    public void qrCodeOpensWithPidAndName() {
        ProviderDetailActivity a = openFetched("p103", "便民家政");
        a.findViewById(R.id.textQRcode).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MyQRCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p103", next.getStringExtra("pid"));
        // The name is read back as a CharSequence extra.
        assertEquals("便民家政", next.getCharSequenceExtra("name").toString());
    }

    @Test
    public void enterFollowedProviderReturns30() {
        TestSupport.login();
        storeLocal("p103", "便民家政", true);
        ProviderDetailActivity a = open("p103");
        // Entering a followed provider finishes at once with 30 and the pid, without starting
        // another screen.
        a.findViewById(R.id.btnViewDetail).performClick();
        assertEquals(30, shadowOf(a).getResultCode());
        assertEquals("p103", shadowOf(a).getResultIntent().getStringExtra("pid"));
    }
}
