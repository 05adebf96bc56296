/*
 * Tests the push pipeline. A broadcast with the push action reaches the app's receiver. The
 * receiver either starts StartIntentService or, while Config.isMessageServiceRunning is set,
 * stores the message in tb_tempmessage. One service pass fetches messages from the backend,
 * updates the provider and user tables, posts notifications and broadcasts to the tabs.
 * Server-side messages are queued through the backend's /stub/send endpoint. The setup resets the
 * static Config flags and registers a receiver that records the broadmess and netchange
 * broadcasts, so the tests can wait on them.
 */
package com.cylalix.sc.receiver;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.cylalix.sc.TestSupport;
import com.cylalix.sc.activity.MainActivity;
import com.cylalix.sc.activity.ProviderMessageActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.service.StartIntentService;
import com.cylalix.sc.util.HttpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Push payloads, the message service, notifications and the receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends TestSupport {

    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.startBackend();
        ShadowLooper.idleMainLooper(); // the start-up push registration (not logged in yet)
        // These flags are static, so they are reset here so each test starts with the service
        // idle, push unregistered and no check-in date.
        Config.isMessageServiceRunning = false;
        Config.isGetuiPushRegister = false;
        Config.checkIn_Date = "";
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records every broadmess and netchange broadcast. The tests poll this list for
                // the tab index a pass announced.
                broadcasts.add(intent);
            }
        };
        IntentFilter f = new IntentFilter("broadmess");
        f.addAction("netchange");
        app().registerReceiver(r, f);
    }

    private static ShadowApplication shadowApp() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static void push(String json) {
        Intent i = new Intent("com.igexin.sdk.action.cylalix");
        // Setting the package delivers the broadcast only to this app's receivers.
        i.setPackage(app().getPackageName());
        i.putExtra("action", 10001);
        i.putExtra("payload", json.getBytes(StandardCharsets.UTF_8));
        app().sendBroadcast(i);
        // Idling the main looper runs the receiver before push returns, so its started service or
        // temp row can be checked right away.
        ShadowLooper.idleMainLooper();
    }

    /** Runs one pass of the service; the pass ends (service destroyed) once done holds. */
    private static void runService(Intent intent, BooleanSupplier done) {
        // startCommand(0, 1) runs one start with no flags. The controller is kept so the pass can
        // be destroyed once the wait ends.
        ServiceController<StartIntentService> c = Robolectric.buildService(StartIntentService.class, intent)
                .create().startCommand(0, 1);
        waitUntil(done);
        // Destroying the service ends the pass, and the next runService builds a fresh instance.
        c.destroy();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** The database the app's managers write to (their singleton outlives a test's Application). */
    private static SQLiteDatabase db() {
        try {
            Field f = MessageDBManager.class.getDeclaredField("smartDBOpenHelper");
            f.setAccessible(true);
            // The helper is read by reflection from the manager's private field, so the test sees
            // the same database the app writes.
            return ((SQLiteOpenHelper) f.get(MessageDBManager.getInstance(app()))).getReadableDatabase();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int tempMessages(String sid) {
        // Counts the pushes held for one sender. The cursor is closed even if counting throws.
        Cursor c = db().rawQuery("select id from tb_tempmessage where sid=?", new String[] {sid});
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static void send(String from, String content) {
        // The content is put into the URL as given, so callers pass plain ASCII text.
        HttpUtil.doHttpGet(Config.getUrlHost() + "/stub/send?from=" + from + "&to=" + UID + "&content=" + content);
    }

    /** Login start: alias bound for the user, followed providers synced, check-in done. */
    private static void loginStart() {
        // The pass counts as done only once push registration is set, a check-in date exists with
        // no check-in running, and provider p102 has been synced locally.
        runService(new Intent(app(), StartIntentService.class), () -> Config.isGetuiPushRegister
                && !Config.checkIn_Date.isEmpty() && !Config.isCheckInRunning
                && ProviderDBManager.getInstance(app()).findProviderInfo(UID, "p102") != null);
    }

    @Test
    public void loginStartRegistersPushAndFetchesConversations() {
        TestSupport.login();
        // The message is queued before login start, so that pass fetches it as unread for p102.
        send("p102", "welcome");
        loginStart();
        // the provider's message arrives as unread and the providers tab is told
        waitUntil(() -> broadcasts.stream().anyMatch(b -> "provider".equals(b.getStringExtra("index"))));
        ProviderModel p = ProviderDBManager.getInstance(app()).findProviderInfo(UID, "p102");
        assertTrue(p.getUnreadcount() > 0);
        assertEquals("welcome", p.getLastword());
        // Messages fetched at login start raise no notification.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void providerPushStoresMessageNotifiesAndOpensChat() throws Exception {
        TestSupport.login();
        loginStart();
        send("p102", "hello");
        // With the service flag clear, the push starts StartIntentService instead of being stored.
        push("{\"title\":\"绿城物业客服\",\"content\":\"hello\",\"sid\":\"p102\",\"key\":\"\"}");
        Intent started = shadowApp().getNextStartedService();
        assertEquals(StartIntentService.class.getName(), started.getComponent().getClassName());
        runService(started, () -> !notifications().isEmpty()
                && broadcasts.stream().anyMatch(b -> "provider".equals(b.getStringExtra("index"))));
        ArrayList<MessageModel> msgs = MessageDBManager.getInstance(app()).getMessageList(UID, "p102", null, true, 1);
        assertEquals("hello", msgs.get(0).getContent());
        ProviderModel p = ProviderDBManager.getInstance(app()).findProviderInfo(UID, "p102");
        assertEquals("hello", p.getLastword());
        assertTrue(p.getUnreadcount() > 0);
        Notification n = notifications().get(0);
        assertEquals("绿城物业客服", shadowOf(n).getContentTitle());

        // the app is running: the click opens MainActivity with the chat on top
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A fake task with MainActivity at top and base makes the app look alive, so the
        // notification click takes the running-app path.
        task.topActivity = task.baseActivity = new ComponentName(app(), MainActivity.class);
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent chat = shadowApp().getNextStartedActivity(); // the latest start comes first
        assertEquals(ProviderMessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowApp().getNextStartedActivity().getComponent().getClassName());
        // The chat screen is opened for the sender named in the push's sid.
        assertEquals("p102", chat.getStringExtra("pid"));
    }

    @Test
    public void userPushAddsChatPartnerAndNotifiesPrivateChat() throws Exception {
        TestSupport.login();
        send("u2002", "hi");
        // A sid starting with u is handled as a private chat: the pass adds the sender to the user
        // table and broadcasts index my.
        push("{\"title\":\"私信\",\"content\":\"hi\",\"sid\":\"u2002\"}");
        runService(shadowApp().getNextStartedService(), () -> !notifications().isEmpty()
                && broadcasts.stream().anyMatch(b -> "my".equals(b.getStringExtra("index"))));
        UserModel u = UserDBManager.getInstance(app()).getUserInfo(UID, "u2002");
        assertEquals("hi", u.getLastword());
        assertTrue(u.getUnreadcount() > 0);
        // The saved intent shows what the click will carry. It is the private action and the
        // sender's id.
        Intent click = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("private", click.getStringExtra("action"));
        assertEquals("u2002", click.getStringExtra("targetId"));
    }

    @Test
    public void linkPushClickedWhileAppDeadLaunchesWithBundle() throws Exception {
        String url = Config.getUrlHost() + "/page/notice";
        // Nobody is logged in and no task is faked, so the click goes down the app-not-running
        // path. The key holds a page URL.
        push("{\"title\":\"停水通知\",\"content\":\"明天停水\",\"sid\":\"p101\",\"key\":\"" + url + "\"}");
        runService(shadowApp().getNextStartedService(), () -> !notifications().isEmpty());

        notifications().get(0).contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent launch = shadowApp().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The launch carries a bundle under Config.APP_NAME. It tells MainActivity to open the URL
        // in a webview for provider p101.
        Bundle b = launch.getBundleExtra(Config.APP_NAME);
        assertEquals("webview", b.getString("action"));
        assertEquals(url, b.getString("url"));
        assertEquals("p101", b.getString("pid"));
    }

    @Test
    public void pushWhileServiceRunsIsStoredAndBadPayloadDropped() {
        // While the service runs, a valid push is stored and no service is started. A payload
        // without a sid is dropped, and so is one that is not JSON.
        Config.isMessageServiceRunning = true;
        push("{\"title\":\"t\",\"content\":\"c\",\"sid\":\"u2003\"}");
        push("{\"title\":\"t\",\"content\":\"c\"}");
        push("not json");
        assertNull(shadowApp().getNextStartedService());
        // Only the push with sid u2003 left a row.
        assertEquals(1, tempMessages("u2003"));

        Config.isMessageServiceRunning = false;
        // Broken JSON starts no service even when the service is idle.
        push("{broken");
        assertNull(shadowApp().getNextStartedService());
    }

    @Test
    public void connectivityChangeRebroadcastsNetchange() {
        // The receiver answers a connectivity change by broadcasting netchange with type OK.
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.stream().anyMatch(b -> "netchange".equals(b.getAction())
                && "OK".equals(b.getStringExtra("type"))));
    }

    @Test
    public void pushWhileServiceRunsGetsItsNotificationAndFetchWhenThePassEnds() {
        TestSupport.login();
        loginStart();
        send("p102", "one");
        push("{\"title\":\"物业\",\"content\":\"one\",\"sid\":\"p102\"}");
        ServiceController<StartIntentService> c = Robolectric.buildService(StartIntentService.class,
                shadowApp().getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> "one".equals(ProviderDBManager.getInstance(app()).findProviderInfo(UID, "p102").getLastword()));
        send("p102", "two");
        // This second push lands while the first pass is alive.
        push("{\"title\":\"物业\",\"content\":\"two\",\"sid\":\"p102\"}");
        // Ending the first pass is what lets the held push be handled. The next started service
        // comes from it.
        c.destroy();
        runService(shadowApp().getNextStartedService(), () -> "two".equals(
                ProviderDBManager.getInstance(app()).findProviderInfo(UID, "p102").getLastword()));
        // The notification now shows the second message, and no held row is left for p102.
        assertEquals("two", shadowOf(notifications().get(0)).getContentText());
        assertEquals(0, tempMessages("p102"));
    }
}
