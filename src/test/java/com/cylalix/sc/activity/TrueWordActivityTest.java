/*
 * Tests the true-words screens against the backend started by TestSupport: TrueWordActivity's
 * start button, its closed-window reminder and unavailable states, and the hand-off from a
 * TrueWordSDK match to the chat in ProviderMessageActivity. backendWith restarts the backend on an
 * edited copy of stubs/backend/data.json so a test can change the window or availability. It
 * clears backend.data right away, so later starts use the default file. The screens load their
 * state asynchronously, so the tests poll with waitUntil before asserting.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.TrueWordSDK;
import com.cylalix.sc.sdk.UserSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TrueWordActivityTest extends TestSupport {

    /**
     * The text in data.json that gives a window from 00:00 to 23:59, which covers the whole day;
     * backendWith must find it exactly.
     */
    private static final String WINDOW = "\"start_time\": \"00:00\", \"end_time\": \"23:59\"";

    /** Starts the backend replacement on its data file with one piece of the true-words entry replaced. */
    private static void backendWith(String from, String to) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        // Fails at once when the text is missing, so a replace that changes nothing can't quietly
        // leave the test running on default data.
        assertTrue(data.contains(from));
        Path file = Files.createTempFile("data", ".json");
        Files.write(file, data.replace(from, to).getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", file.toString());
        try {
            TestSupport.startBackend();
        } finally {
            // Cleared whether or not the start succeeds, so no later test starts on this temporary
            // file.
            System.clearProperty("backend.data");
        }
    }

    private static TrueWordActivity open() {
        return Robolectric.buildActivity(TrueWordActivity.class).setup().get();
    }

    @Test
    public void openWindowShowsStartButtonWhichOpensMatching() {
        TestSupport.startBackend();
        TestSupport.login();
        TrueWordActivity a = open();
        // With the default whole-day window, the start button shows once the info has loaded.
        waitUntil(() -> a.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.layout_no_start).getVisibility());

        a.findViewById(R.id.btn_start).performClick();
        assertEquals(TrueWordMateActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Start opens the matching screen and finishes this one.
        assertTrue(a.isFinishing());
    }

    /** Countdown > 0: the window and the reminder box; the toggle is saved, and reverted when saving fails. */
    @Test
    public void closedWindowShowsTimesAndReminder() throws Exception {
        // a window whose end is before its start is never open on the backend replacement
        backendWith(WINDOW, "\"start_time\": \"20:00\", \"end_time\": \"08:00\"");
        TestSupport.login();
        TrueWordActivity a = open();
        TextView time = a.findViewById(R.id.txt_time);
        waitUntil(() -> time.getText().length() > 0);
        // The closed window is shown as start time, dash, end time.
        assertEquals("开始时间：20:00 - 08:00", time.getText().toString());
        CheckBox box = a.findViewById(R.id.cb_notice);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());

        // Tapping the row toggles the box at once, before the save returns.
        a.findViewById(R.id.layout_notice).performClick();
        assertTrue(box.isChecked());
        // The saved notice, read back through TrueWordSDK, becomes 1.
        waitUntil(() -> TrueWordSDK.getInstance().getStartInfo(app()).getNotice() == 1);

        // the backend refuses an unknown user: the box goes back and the user is told
        new Account().clearLogin(app());
        ShadowToast.reset();
        a.findViewById(R.id.layout_notice).performClick();
        waitUntil(() -> "提醒设置失败".equals(ShadowToast.getTextOfLatestToast()));
        // The click unchecks the box, and the failed save puts it back to checked.
        assertTrue(box.isChecked());
    }

    /**
     * The matching screen itself cannot open here (GIF decoder, see the README): this is what it
     * passes on: a match from the backend, and the chat it opens, which asks the matched question.
     */
    @Test
    public void matchOpensTheChatWhichAsksTheQuestion() {
        BackendServer backend = TestSupport.startBackend();
        TestSupport.token();
        String mobile = "13900000002";
        Recorder r = new Recorder();
        // A second account signs in by SMS code, using the code the backend issued for that
        // number. Its user id is the one the later match must point to.
        new UserSDK(app(), r).sendCheckCode(mobile, "msg");
        r.await(4);
        new UserSDK(app(), r).userLogin(mobile, backend.getCheckCode(mobile));
        r.await(1);
        String other = Account.getUser_Id(app());
        // Asking for a match while no one else is waiting returns null.
        assertNull(TrueWordSDK.getInstance().getMatch(app())); // waits for a partner
        new Account().clearLogin(app());
        // The default test user signs in again, and its match request pairs it with the waiting
        // account.
        TestSupport.login();
        MessageModel mm = TrueWordSDK.getInstance().getMatch(app());
        assertEquals(other, mm.getTarget());

        // Before the chat opens, the matched subject is among the questions listed for the other
        // user.
        assertTrue(TrueWordSDK.getInstance().getQuestion(app(), other).stream()
                .anyMatch(q -> q.getId().equals(mm.getSubjectId())));
        ActivityController<ProviderMessageActivity> chat = Robolectric.buildActivity(ProviderMessageActivity.class,
                new Intent(app(), ProviderMessageActivity.class).putExtra("targetId", mm.getTarget())
                        .putExtra("subjectId", mm.getSubjectId())).setup();
        // Opening the chat asks the question, after which the backend no longer lists it for the
        // other user; the test polls because this happens asynchronously.
        waitUntil(() -> TrueWordSDK.getInstance().getQuestion(app(), other).stream()
                .noneMatch(q -> q.getId().equals(mm.getSubjectId())));
        // Drives the chat through the rest of its lifecycle so it does not stay alive after the
        // test.
        chat.pause().stop().destroy();
    }

    @Test
    public void unavailableHidesReminder() throws Exception {
        // Puts "open": false first in the truthwords entry and keeps every other field.
        backendWith("\"truthwords\": {", "\"truthwords\": {\"open\": false, ");
        TestSupport.login();
        TrueWordActivity a = open();
        // When unavailable, both the reminder row and the start button end up hidden.
        waitUntil(() -> a.findViewById(R.id.layout_notice).getVisibility() == View.GONE);
        assertEquals(View.GONE, a.findViewById(R.id.btn_start).getVisibility());
    }
}
