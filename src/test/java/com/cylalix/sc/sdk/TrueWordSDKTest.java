/*
 * Walks TrueWordSDK's matching flow for two accounts on one device, switching the login state held
 * in Account between them. The first account sees the start info and the ready screen data, and
 * finds no partner while alone. A second account then signs in by SMS code and is matched with the
 * first. After switching back, the first account's match points at the second, and both matches
 * share one subject id.
 */
package com.cylalix.sc.sdk;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.model.MessageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TrueWordSDKTest {

    @Test
    public void startReadyThenTwoUsersAreMatched() {
        BackendServer backend = TestSupport.startBackend();
        TestSupport.login();
        TrueWordSDK tw = TrueWordSDK.getInstance();
        assertEquals(0, tw.getStartInfo(app()).getCountdown()); // open all day in the data
        Map<String, Object> ready = tw.getMateLoadInfo(app());
        assertTrue(((String) ready.get("pic_url")).endsWith(".gif"));
        assertEquals(3, ((List<?>) ready.get("recommend")).size());
        // A null match means nobody else is waiting yet.
        assertNull(tw.getMatch(app())); // nobody else waits yet

        // a second account signs in with an SMS code and looks for a partner
        String mobile = "13900000001";
        Recorder r = new Recorder();
        new UserSDK(app(), r).sendCheckCode(mobile, "msg");
        assertEquals(1, r.await(4).arg1);
        // Logging in by code replaces the first account's session on this device.
        new UserSDK(app(), r).userLogin(mobile, backend.getCheckCode(mobile));
        assertEquals(1, r.await(1).arg1);
        String second = Account.getUser_Id(app());
        MessageModel forSecond = tw.getMatch(app());
        assertEquals(UID, forSecond.getTarget());

        // Logging out and back in as the seeded user lets the first account's match be read.
        new Account().clearLogin(app());
        TestSupport.login();
        MessageModel forFirst = tw.getMatch(app());
        assertEquals(second, forFirst.getTarget());
        assertEquals(forSecond.getSubjectId(), forFirst.getSubjectId());
    }
}
