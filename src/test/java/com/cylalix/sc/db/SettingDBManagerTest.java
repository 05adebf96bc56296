package com.cylalix.sc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cylalix.sc.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingDBManagerTest {

    @Test
    public void firstRunThenSettingSavedAndReadBack() {
        TestSupport.freshDatabases();
        Context ctx = RuntimeEnvironment.getApplication();
        SettingDBManager settings = SettingDBManager.getInstance(ctx);
        assertTrue(settings.getFirstIn());
        settings.saveSetting("first", "1");
        settings.saveSetting("first", "1");
        assertFalse(settings.getFirstIn());
        assertEquals("", settings.getSetting("point_time"));
    }
}
