/*
 * Checks that CommunitySDK.checkUpdate reports a newer version served by the backend. The test
 * waits on the recorder for message 100. arg1 signals whether an update exists, and obj carries
 * the AppVersionModel with the version, its two lines of notes and the download path.
 */
package com.cylalix.sc.sdk;

import static com.cylalix.sc.TestSupport.app;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.model.AppVersionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunitySDKTest {

    @Test
    public void updateCheckReportsTheNewerVersion() {
        TestSupport.startBackend();
        Recorder r = new Recorder();
        new CommunitySDK(app(), r).checkUpdate();
        Message m = r.await(100);
        assertEquals(1, m.arg1); // served 1.1 is newer than the installed 1.0
        AppVersionModel v = (AppVersionModel) m.obj;
        assertEquals("1.1", v.getVersion());
        assertEquals(2, v.getVersion_content().length);
        assertEquals("/apk/app.apk", v.getUrl());
    }
}
