/*
 * Checks that signing the same account in from a second device logs this device out. After the
 * test backend starts and this device logs in, a raw HTTP token request and sign-in for device
 * "other-phone" make that the account's latest device. The next getMyInfo from this device must
 * then yield no object, leave Account reporting logged out, and have broadcast a "broadmess"
 * intent with logout "1".
 */
package com.cylalix.sc.sdk;

import static com.cylalix.sc.TestSupport.MOBILE;
import static com.cylalix.sc.TestSupport.PASSWORD;
import static com.cylalix.sc.TestSupport.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.util.HttpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSDKTest {

    @Test
    public void signInOnAnotherDeviceLogsThisOneOut() throws Exception {
        TestSupport.startBackend();
        TestSupport.login();
        String host = Config.getUrlHost();
        String token = new JSONObject(HttpUtil.doHttpGet(host + "/interface/token?did=other-phone")).getString("access_token");
        HttpUtil.doHttpPost(host + "/interface/user/signin", "access_token=" + token + "&did=other-phone&m=" + MOBILE + "&p=" + PASSWORD);

        Recorder r = new Recorder();
        new UserSDK(app(), r).getMyInfo();
        assertNull(r.await(104).obj);
        assertFalse(Account.isLogin(app()));
        boolean told = false;
        // One matching broadcast among all those sent is enough, because the flag is OR-ed across
        // the loop.
        for (Intent i : shadowOf((Application) app()).getBroadcastIntents()) {
            told |= "broadmess".equals(i.getAction()) && "1".equals(i.getStringExtra("logout"));
        }
        assertTrue(told);
    }
}
