/*
 * Tests SettingActivity and the screens reached from it, AboutActivity and SuggestActivity, under
 * Robolectric. Update checks and suggestions go to the backend started by TestSupport. The update
 * test restarts that backend on an edited copy of stubs/backend/data.json, chosen through the
 * backend.data property, and tearDown clears the property so later tests get the default data. The
 * sound and about tests need no backend and read or write Account values directly.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.sdk.Account;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest extends TestSupport {

    @After
    public void tearDown() {
        // Cleared after every test so that a later startBackend reads the default data file again.
        System.clearProperty("backend.data");
    }

    private static SettingActivity open() {
        // setup leaves the activity resumed, so its views and click listeners are ready.
        return Robolectric.buildActivity(SettingActivity.class, new Intent(app(), SettingActivity.class)).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void versionAndUpdateCheck() throws Exception {
        // The installed version is 1.0 and the served one is 1.1, so the check finds an update and
        // shows its notes in a MyAlertDialog. The dialog appears only after an asynchronous
        // request, hence the wait.
        TestSupport.startBackend(); // serves 1.1
        SettingActivity a = open();
        assertEquals("1.0", text(a, R.id.txtVersionNumber));
        a.findViewById(R.id.app_update).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("新增真心话匹配\n修复已知问题", ((TextView) d.findViewById(R.id.content)).getText().toString());

        // a server whose latest version is the installed one
        File same = File.createTempFile("data", ".json");
        same.deleteOnExit();
        // The replace needs the exact text with its spacing. If data.json is formatted differently
        // nothing changes, the server still serves 1.1, and the wait for the toast times out.
        String json = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        Files.write(same.toPath(), json.replace("\"version\": \"1.1\"", "\"version\": \"1.0\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", same.getPath());
        // Restarted so that the edited data file takes effect.
        TestSupport.startBackend();
        // Cleared so that only a toast from this click can satisfy the wait.
        ShadowToast.reset();
        a.findViewById(R.id.app_update).performClick();
        waitUntil(() -> "已经是最新版本了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void soundSwitchIsSaved() {
        SettingActivity a = open();
        SwitchButton sound = a.findViewById(R.id.sound_switch_btn);
        // The switch is on when nothing has been saved.
        assertTrue(sound.isChecked());
        sound.performClick();
        // Turning it off stores "false", and a newly opened screen reads that back as unchecked.
        assertEquals("false", Account.getString(app(), "soundChecked"));
        assertFalse(((SwitchButton) open().findViewById(R.id.sound_switch_btn)).isChecked());
        sound.performClick();
        // Turning it on again leaves the key empty rather than storing "true".
        assertEquals("", Account.getString(app(), "soundChecked"));
    }

    @Test
    public void aboutShowsVersionAndNotes() {
        // The notes are saved with a space between the two items, and AboutActivity shows each
        // item on its own line.
        Account.saveUpdateInfo(app(), "新增真心话匹配 修复已知问题", "1.0");
        SettingActivity s = open();
        s.findViewById(R.id.app_about).performClick();
        Intent about = shadowOf(s).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("社区通1.0", text(a, R.id.txtVersionTitle));
        assertEquals("新增真心话匹配\n修复已知问题", text(a, R.id.txtversion_content));
    }

    @Test
    public void sendSuggestion() {
        TestSupport.startBackend();
        TestSupport.login();
        // nothing in the app starts this screen; the manifest declares it
        SuggestActivity a = Robolectric.buildActivity(SuggestActivity.class, new Intent(app(), SuggestActivity.class))
                .setup().get();
        EditText input = a.findViewById(R.id.et_suggest);
        // Submit stays disabled for empty input and for input that is only whitespace.
        assertFalse(a.findViewById(R.id.et_suggest_submit).isEnabled());
        input.setText("  \n");
        assertFalse(a.findViewById(R.id.et_suggest_submit).isEnabled());
        input.setText("小区门口路灯坏了");
        // The input has 8 characters and the counter shows 132, so it counts down from 140.
        assertEquals("132", text(a, R.id.suggest_count));
        assertTrue(a.findViewById(R.id.et_suggest_submit).isEnabled());
        a.findViewById(R.id.et_suggest_submit).performClick();
        // The submission runs off the main thread, and finishing is what marks success before the
        // toast is checked.
        waitUntil(a::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suggestionFailsWhenTheServerCannotBeReached() {
        // No backend and no login: nothing answers at this address, so the submit fails, the
        // failure toast appears and the screen stays open.
        System.setProperty("sc.host", "http://127.0.0.1:1");
        SuggestActivity a = Robolectric.buildActivity(SuggestActivity.class, new Intent(app(), SuggestActivity.class))
                .setup().get();
        ((EditText) a.findViewById(R.id.et_suggest)).setText("小区门口路灯坏了");
        a.findViewById(R.id.et_suggest_submit).performClick();
        waitUntil(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
    }
}
