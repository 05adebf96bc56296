/*
 * Exercises the private-message list as a signed-in user. Fixtures go straight into the user and
 * provider databases: a chat partner with a last word and an unread count, plus followed
 * providers, one of them with its own last message. The test then builds the activity and inspects
 * its adapter rows, the ad banner, item clicks and the results it returns. The partner is a real
 * sign-up made through ProviderMessageActivityTest's helpers. The second test deletes a partner
 * through the long-press dialog and checks the code reported on back.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.adapter.MyPrivateItemAdapter;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivateMessageActivityTest extends TestSupport.SignedIn {

    @Test
    public void listsSystemMessagesAndPartnersWithUnreadAndOpensTheirChats() throws Exception {
        String f = ProviderMessageActivityTest.friend();
        UserModel um = new UserModel();
        um.setMyid(UID);
        um.setUserid(f);
        um.setNickname("小红");
        UserDBManager.getInstance(app()).saveOne(um);
        // The partner's last word is 晚上好 at time 2000 with 2 unread, which row 1 must show later.
        UserDBManager.getInstance(app()).updateLastMessage(UID, f, "晚上好", "2000", 2);
        ProviderMessageActivityTest.follow("p107");
        ProviderMessageActivityTest.follow("p102");
        // Only p107 gets a last message, with 1 unread. p102 is followed too, yet the count of 2
        // below shows that a provider without messages is not listed.
        ProviderDBManager.getInstance(app()).updateLastMessage(UID, "p107", "停水通知", "1000", 1);

        PrivateMessageActivity a = Robolectric.buildActivity(PrivateMessageActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lvPrivate);
        MyPrivateItemAdapter adapter = (MyPrivateItemAdapter) list.getAdapter();
        // Row 0 is p107 (clicked below), although its time 1000 is older than the partner's 2000,
        // so the provider row comes before the partner row.
        assertEquals(2, adapter.getCount());
        // A null convertView makes getView inflate a fresh row, so each check sees only that row's
        // binding.
        View notice = adapter.getView(0, null, list);
        assertEquals("社区公告", ((TextView) notice.findViewById(R.id.proname)).getText().toString());
        assertEquals("1", ((TextView) notice.findViewById(R.id.protip)).getText().toString());
        View partner = adapter.getView(1, null, list);
        assertEquals("晚上好", ((TextView) partner.findViewById(R.id.proword)).getText().toString());
        assertEquals("2", ((TextView) partner.findViewById(R.id.protip)).getText().toString());
        // the letter ad: the true-words entry
        waitUntil(() -> a.findViewById(R.id.llPrivateAd).getVisibility() == View.VISIBLE);
        // The banner is filled asynchronously, so its title is read only after the preceding wait
        // saw it become visible.
        assertEquals("真心话", ((TextView) a.findViewById(R.id.txtPrivateAdTitle)).getText().toString());
        a.findViewById(R.id.llPrivateAd).performClick();
        assertEquals(TrueWordActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Position 1 is the partner, whose chat is keyed by targetId. Position 0 is p107, whose
        // chat is keyed by pid.
        list.performItemClick(null, 1, 1);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ProviderMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(f, chat.getStringExtra("targetId"));
        list.performItemClick(null, 0, 0);
        assertEquals("p107", shadowOf(a).getNextStartedActivity().getStringExtra("pid"));

        // the chat was read there and reports its list changed: passed on
        UserDBManager.getInstance(app()).updateParentUnreadcount(UID, f);
        // After the partner's unread count is cleared in the database, result 120 must make the
        // list reload, so row 1's badge text ends up empty. The code is also kept and returned
        // when the back button is pressed.
        shadowOf(a).receiveResult(chat, 120, null);
        assertTrue(((TextView) adapter.getView(1, null, list).findViewById(R.id.protip)).getText().length() == 0);
        a.findViewById(R.id.btnPrivateBack).performClick();
        assertEquals(120, shadowOf(a).getResultCode());
    }

    @Test
    public void longPressRemovesAPartnerAndReports100() throws Exception {
        String f = ProviderMessageActivityTest.friend();
        UserModel um = new UserModel();
        um.setMyid(UID);
        um.setUserid(f);
        um.setNickname("小红");
        UserDBManager.getInstance(app()).saveOne(um);
        PrivateMessageActivity a = Robolectric.buildActivity(PrivateMessageActivity.class).setup().get();
        ListView list = a.findViewById(R.id.lvPrivate);
        // The listener is called directly with a null view. Position 0 is the partner, the only
        // row, since no provider was stored in this test.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the dialog deletes, removing both the row and the database record.
        shadowOf(d).clickOnItem(0);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(UserDBManager.getInstance(app()).findMyUsers(UID).isEmpty());
        // The hardware back key, not only the back button, must report the deletion as 100.
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(100, shadowOf(a).getResultCode());
    }
}
