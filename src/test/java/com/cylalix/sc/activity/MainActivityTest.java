/*
 * Robolectric tests for MainActivity, the four-tab launcher screen, whose tab fragments are looked
 * up by the tags "1" to "4". Each test starts the activity through open(), which builds it through
 * its full start-up and then waits a fixed second. The tests then read tab views, queued started
 * intents, shown dialogs and toasts to check what start-up, clicks, key presses and broadcasts
 * did. provider() seeds the local provider table before a start, so the badge counts come from
 * known data. The helpers are package-level static so other tab tests can reuse them.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.login;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.RecommendDialog;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.SettingDBManager;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The app shell, started as the manifest starts it; its helpers serve the tab tests. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // These two statics keep their values between tests, so they are reset here. Each test
        // then starts on the first tab with no pending refresh on tab 2.
        MainActivity.curFragmentPage = 0;
        FragmentPage2.NEEDREFRESH = false;
    }

    /** Starts the launcher activity and lets its start-up requests run for a second. */
    static MainActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume before the start-up requests
        // are given time to answer.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 1000;
        // The condition only reads the clock, so this always waits about one second, whether or
        // not the requests have finished.
        waitUntil(() -> System.currentTimeMillis() > end);
        return a;
    }

    static MainActivity open() {
        return open(new Intent(app(), MainActivity.class));
    }

    static View tab(MainActivity a, String tag) {
        // findFragmentByTag returns null for a tag that was never added, so asking for an unknown
        // tag throws a NullPointerException here.
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static boolean visible(MainActivity a, String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag).isVisible();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Depth-first search that stops at the first TextView whose text contains the given substring.
     * A view that is neither a TextView nor a ViewGroup yields false.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a leaf view never reaches the casts.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the next started screen of this class, skipping others. */
    static Intent next(MainActivity a, Class<?> cls) {
        // A one-element array lets the lambda hand back the match, because it can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // getNextStartedActivity removes each intent from the queue, so intents for other
            // classes are used up here and later calls will not see them.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                // Implicit intents have no component and are skipped instead of failing.
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The showing dialog with this text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // isShowing leaves out dialogs from the shown list that have since been closed.
            if (d.isShowing() && hasText(d.getWindow().getDecorView(), text)) {
                return d;
            }
        }
        return null;
    }

    /** Saves a provider of the signed-in user with this follow state and unread count. */
    static void provider(String pid, int providerType, int follow, int unread) {
        ProviderModel pm = new ProviderModel();
        pm.setUid(UID);
        pm.setPid(pid);
        // The nickname is built from the pid, so each seeded provider gets a distinct name.
        pm.setNickname("服务号" + pid);
        pm.setProvider_type(providerType);
        ProviderDBManager db = ProviderDBManager.getInstance(app());
        db.SaveOne(pm);
        // Only 1 follows. Any other value unfollows, so 0 and 2 behave the same.
        if (follow == 1) {
            db.followProvider(UID, pid);
        } else {
            db.unFollowProvider(UID, pid);
        }
        // The unread count is cleared before the last message is written with the wanted count.
        db.clearProviderUnreadcount(UID, pid);
        db.updateLastMessage(UID, pid, "你好", String.valueOf(System.currentTimeMillis()), unread);
    }

    @Test
    public void startChecksForUpdateAndShowsHome() {
        MainActivity a = open();
        // The update dialog comes from the start-up request, so this waits on it rather than
        // checking right away.
        waitUntil(() -> dialogWith("发现新版本 1.1") != null);
        assertNotNull(dialogWith("新增真心话匹配"));
        assertTrue(a.findViewById(R.id.tab1).isSelected());
        assertTrue(visible(a, "1"));
    }

    @Test
    public void withoutNetworkOnlyToasts() {
        // Without an active network the app only shows the network toast, and no dialog may
        // appear.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open();
        assertTrue(ShadowToast.showedToast("网络不给力，请稍后再试！"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void tabsSwitchAndKeyboardHidesBar() {
        MainActivity a = open();
        // The tabs are clicked in the order 2, 3, 4, 1. The expected visible tag is (i + 1) % 4 +
        // 1: i = 0 gives 2, and i = 3 gives 4 % 4 + 1 = 1. Only that one tag may be visible.
        int[] tabs = {R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab1};
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(a.findViewById(tabs[i]).isSelected());
            for (int t = 1; t <= 4; t++) {
                assertEquals(t == (i + 1) % 4 + 1, visible(a, String.valueOf(t)));
            }
        }
        View root = a.findViewById(R.id.main_layout);
        // The root is laid out 300 px shorter than its window, as an open soft keyboard would
        // leave it. Dispatching the global layout then lets the listener hide the tab bar.
        root.layout(0, 0, root.getWidth(), root.getRootView().getHeight() - 300);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.GONE, a.findViewById(R.id.tabContainer).getVisibility());
    }

    @Test
    public void doubleBackExits() {
        MainActivity a = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only toasts. The second finishes the activity, and the shadow records
        // that the process was killed.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void badgesAndBroadmessMessages() {
        login();
        // By the comments' mapping, tab 2 counts followed providers, 3 + 2 = 5. Tab 3 shows 120 as
        // an ellipsis instead of the number.
        provider("p104", 500, 0, 120); // community messages → tab 3
        provider("p107", 10, 1, 2);    // system messages → tab 4 (and the followed list)
        provider("p102", 200, 1, 3);   // followed provider → tab 2
        MainActivity a = open();
        View root = a.getWindow().getDecorView();
        waitUntil(() -> "5".equals(text(root, R.id.tab2_tip)));
        assertEquals("...", text(root, R.id.tab3_tip));
        assertEquals("2", text(root, R.id.tab4_tip));
        // Unread counts are cleared for each provider type, so the refresh that the broadcast
        // causes finds none and hides the tab 3 badge.
        for (int kind : new int[] {10, 200, 500}) {
            ProviderDBManager.getInstance(app()).clearProviderUnreadcount(UID, kind);
        }
        // All three broadcasts use the same action, and the extra present decides the branch:
        // unread refresh, freeze or logout.
        a.sendBroadcast(new Intent("broadmess").putExtra("snsunreadcount", "1"));
        ShadowLooper.idleMainLooper();
        assertFalse(shown(root, R.id.tab3_tip));
        a.sendBroadcast(new Intent("broadmess").putExtra("freeze", "1"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("该账号已经被禁用"));
        a.sendBroadcast(new Intent("broadmess").putExtra("logout", "1"));
        ShadowLooper.idleMainLooper();
        assertEquals("您的帐号已在其他设备登陆", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkBackRefreshesTabs() {
        MainActivity a = open();
        // The sign-in happens after start, so only the netchange broadcast can bring the account
        // name and list rows into the tabs.
        login(); // signed in meanwhile; the tabs still show the logged-out state
        a.sendBroadcast(new Intent("netchange"));
        waitUntil(() -> text(tab(a, "4"), R.id.myAccount).equals("张小明"));
        waitUntil(() -> ((ListView) tab(a, "2").findViewById(R.id.lvTab2)).getCount() == 3);
    }

    @Test
    public void notificationOpensItsScreenAndMessagesTab() {
        Bundle bundle = new Bundle();
        // The payload is a Bundle under the Config.APP_NAME extra. The "provider" action opens the
        // chat screen with its pid.
        bundle.putString("action", "provider");
        bundle.putString("pid", "p102");
        MainActivity a = open(new Intent(app(), MainActivity.class).putExtra(Config.APP_NAME, bundle));
        assertEquals("p102", next(a, ProviderMessageActivity.class).getStringExtra("pid"));
        // A new intent with the "mess" extra switches the running activity to tab 2.
        a.onNewIntent(new Intent().putExtra("mess", "1"));
        ShadowLooper.idleMainLooper();
        assertTrue(visible(a, "2"));
    }

    @Test
    public void communityPromptOnFreshInstall() {
        login();
        // Empty community and start counters look like a fresh install. The first start then
        // records start_times as "1" and shows the community prompt.
        MyDBManager.getInstance(app()).updateCommuniyt(UID, "", "");
        SettingDBManager.getInstance(app()).saveSetting("last_time", "");
        SettingDBManager.getInstance(app()).saveSetting("start_times", "");
        MainActivity a = open();
        waitUntil(() -> dialogWith("关注您所在的小区享受更多便捷服务哦！") != null);
        assertEquals("1", SettingDBManager.getInstance(app()).getSetting("start_times"));
        // The prompt's positive button leads on to city selection.
        dialogWith("关注您所在的小区").findViewById(R.id.positiveButton).performClick();
        next(a, CityActivity.class);
    }

    @Test
    public void recommendationAfterLoginAndPointsWon() {
        MainActivity a = open();
        a.findViewById(R.id.tab4).performClick();
        tab(a, "4").findViewById(R.id.myicon).performClick();
        Intent loginPage = next(a, UserLoginActivity.class);
        login();
        // Result code 8 from the login screen is what refreshes tab 4 and brings up the
        // recommendation dialog.
        shadowOf(a).receiveResult(loginPage, 8, null);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RecommendDialog);
        assertEquals("张小明", text(tab(a, "4"), R.id.myAccount));

        Intent rate = new Intent(a, RecommendActivity.class);
        a.startActivityForResult(rate, 1);
        // Result code 126 with a point extra shows the reward dialog. The looper is idled 500 ms
        // so that the dialog has time to appear.
        shadowOf(a).receiveResult(rate, 126, new Intent().putExtra("point", "10"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotNull(dialogWith("恭喜您获得10乐币"));
    }

    @Test
    public void accountDisabledSinceSignInIsSignedOut() {
        TestSupport.token();
        // u1002 is saved as signed in. The start-up check must then show the disabled toast and
        // sign it out.
        new Account().saveLogin(app(), "u1002", "13800000002");
        open();
        waitUntil(() -> ShadowToast.showedToast("该账号已经被禁用"));
        assertFalse(Account.isLogin(app()));
    }

    @Test
    public void selectedTabStandsOut() {
        MainActivity a = open();
        a.findViewById(R.id.tab3).performClick();
        ShadowLooper.idleMainLooper();
        // The first child of each tab is its label, so comparing label colours checks the selected
        // look.
        int selected = ((TextView) ((ViewGroup) a.findViewById(R.id.tab3)).getChildAt(0)).getCurrentTextColor();
        int other = ((TextView) ((ViewGroup) a.findViewById(R.id.tab1)).getChildAt(0)).getCurrentTextColor();
        assertNotEquals(other, selected);
    }

    @Test
    public void qrCodeBackButtonShowsItsWord() {
        MainActivity a = open();
        tab(a, "1").findViewById(R.id.btnTab1TitleRight).performClick();
        // The QR screen is built from the exact intent the home tab started, so it gets that
        // intent's extras.
        Activity qr = Robolectric.buildActivity(MyQRCodeActivity.class, next(a, MyQRCodeActivity.class)).setup().get();
        assertEquals("返回", text(qr.getWindow().getDecorView(), R.id.btnQRCodeBack));
    }
}
