/*
 * Tests ProviderSDK against the backend with a logged-in seeded user. It covers sending a locally
 * saved message and then fetching replies, searching providers by name, and refreshing follows
 * after the stored access token is replaced. Results arrive through a Recorder, or as a direct
 * return value where the SDK call is synchronous.
 */
package com.cylalix.sc.sdk;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ProviderSDKTest {

    @Test
    public void sendTextThenReceiveNewMessage() throws Exception {
        TestSupport.startBackend();
        TestSupport.login();
        String tid = "p102";
        String now = String.valueOf(System.currentTimeMillis());
        // saved locally first, then sent, as the chat screen does
        MessageModel mm = new MessageModel();
        // The message starts with an empty server id and status 0, the state of an unsent local
        // message.
        mm.setMsgid("");
        mm.setOwner(UID);
        mm.setOwner_type("user");
        mm.setTarget(tid);
        mm.setContent("你好，请问几点停水？");
        mm.setContent_type("text");
        mm.setRead_at(now);
        mm.setSend_at(now);
        mm.setBelong(UID);
        mm.setMsg_status(0);
        // The locid is a random UUID without dashes. The later fetch matches the server copy of
        // this message by it.
        mm.setLocid(UUID.randomUUID().toString().replaceAll("-", ""));
        MessageDBManager db = MessageDBManager.getInstance(app());
        // save returns the new row id, and it becomes the model's id so the send can update that
        // row.
        mm.setId((int) db.save(mm));
        assertTrue(new UserSDK(app(), null).sendMessageForText(mm));

        HttpUtil.doHttpGet(Config.getUrlHost() + "/stub/send?from=" + tid + "&to=" + UID + "&content="
                + URLEncoder.encode("明天上午9点", "UTF-8"));
        Recorder r = new Recorder();
        // The fetch starts from the send time, so it returns both the own message and the reply.
        new ProviderSDK(app(), r).getMessage(1, now, "0", tid);
        Message got = r.await(126);
        assertEquals(0, got.arg1);
        assertEquals(2, got.arg2); // the reply is added, the own message updated by its locid

        List<MessageModel> rows = db.getMessageList(UID, tid, String.valueOf(Long.parseLong(now) - 1), false, 20);
        assertEquals(2, rows.size());
        // The own message is now status 1 and carries the server's msgid. The second row is the
        // provider's reply.
        assertEquals(1, rows.get(0).getMsg_status());
        assertTrue(rows.get(0).getMsgid().length() > 0);
        assertEquals(tid, rows.get(1).getOwner());
        assertEquals("明天上午9点", rows.get(1).getContent());
    }

    @Test
    public void searchReturnsOnlyMatchingProviders() {
        TestSupport.startBackend();
        TestSupport.login();
        List<ProviderModel> found = new ProviderSDK(app(), null).getSearchData("物业", "1");
        assertEquals(2, found.size());
        for (ProviderModel pm : found) {
            // Every result contains the search term in its name and is marked as followed.
            assertTrue(pm.getNickname(), pm.getNickname().contains("物业"));
            assertEquals(1, pm.getFollow());
        }
    }

    @Test
    public void updateFollowsRefreshesAnExpiredToken() {
        TestSupport.startBackend();
        TestSupport.login();
        // The stored token is replaced with a stale one, yet the update still returns the followed
        // providers, which shows the token is refreshed.
        Account.saveString(app(), "access_token", "expired");
        Recorder r = new Recorder();
        new ProviderSDK(app(), r).updateMyProviders(UID);
        assertEquals(3, r.await(102).arg1); // the seeded user follows three providers
    }
}
