/*
 * Robolectric tests for the recommendation flow, where a recommendation fetched through UserSDK is
 * shown either in a RecommendDialog card over a plain Activity or in RecommendActivity, which gets
 * it as the serializable "rm" extra. All tests share the helpers next, open and card. Tests that
 * call next must first start the backend and log in, because the entity they get depends on the
 * signed-in user and on earlier calls. The tests check views, started intents, results, toasts or
 * stored Account values, and use waitUntil wherever the work finishes off the main thread.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.TestSupport.Recorder;
import com.cylalix.sc.customview.RecommendDialog;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest extends TestSupport {

    /** The backend's next recommendation for the signed-in user. */
    private static RecommendEntity next() {
        // getRcommend reports through the Recorder, and the obj of what await(151) returns is cast
        // to RecommendEntity. Each call is a fresh fetch, which is why later tests can poll next()
        // to see counts and card order change on the backend.
        Recorder r = new Recorder();
        new UserSDK(app(), r).getRcommend();
        return (RecommendEntity) r.await(151).obj;
    }

    private static RecommendActivity open(RecommendEntity rm) {
        // The entity travels only as the "rm" extra, so RecommendActivity sees exactly what was
        // set on rm before open. setup drives the activity to resumed, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(RecommendActivity.class,
                new Intent(app(), RecommendActivity.class).putExtra("rm", rm)).setup().get();
    }

    private static RecommendDialog card(Activity parent, RecommendEntity rm) {
        // Idling the main looper lets show finish, so getLatestDialog returns the card just
        // opened; the cast assumes that dialog is a RecommendDialog.
        new RecommendDialog(parent, rm).show();
        ShadowLooper.idleMainLooper();
        return (RecommendDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cardFlipsThenAChoiceOpensTheRecommendation() throws Exception {
        TestSupport.startBackend();
        TestSupport.login();
        RecommendEntity rm = next();
        // the stats call is fire-and-forget: a recording server stands in to see it
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and the actual port is read back when sc.host
        // is set below.
        HttpServer stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stats.createContext("/", ex -> {
            asked.add(ex.getRequestURI().toString());
            // Every request gets err_code 0, so the stats call sees success whatever its path.
            byte[] body = "{\"err_code\":0}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        stats.start();
        // Set after next has already fetched from the backend, so the calls made from the card are
        // the ones sent to this recording server.
        System.setProperty("sc.host", "http://127.0.0.1:" + stats.getAddress().getPort());
        try {
            Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
            Dialog d = card(parent, rm);
            View front = d.findViewById(R.id.recommend_click), choices = d.findViewById(R.id.recommend_select);
            // Pass starts the flip, and the choices stay hidden until the animation has run.
            d.findViewById(R.id.recommend_pass).performClick();
            // the 3D flip runs as the dialog draws
            View decor = d.getWindow().getDecorView();
            Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
            // Each round advances the looper 50 ms and draws the decor so the animation moves on.
            // The cap of 40 rounds allows 2000 ms of looper time, and the loop ends early once the
            // choices show.
            for (int i = 0; i < 40 && choices.getVisibility() != View.VISIBLE; i++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                decor.draw(canvas);
            }
            assertEquals(View.GONE, front.getVisibility());
            assertEquals(View.VISIBLE, choices.getVisibility());

            // This choice has to both dismiss the card and start RecommendActivity carrying the
            // same entity.
            d.findViewById(R.id.recommend_02).performClick();
            assertFalse(d.isShowing());
            Intent started = shadowOf(parent).getNextStartedActivity();
            assertEquals(RecommendActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(rm.getId(), ((RecommendEntity) started.getSerializableExtra("rm")).getId());
            // The stats request is sent without waiting for it, so the test polls the recorded
            // URIs for one carrying this entity's rid and ending with type=browse.
            waitUntil(() -> asked.stream().anyMatch(u -> u.startsWith("/interface/recommend/stats?")
                    && u.contains("rid=" + rm.getId()) && u.endsWith("&type=browse")));
        } finally {
            // Stopped in finally with no delay, so a failed assertion does not leave the server
            // bound.
            stats.stop(0);
        }
    }

    /** Back and outside touches leave the card; "next" closes it quietly, "close" remembers when. */
    @Test
    public void cardCloseIsRememberedForTheUser() {
        TestSupport.startBackend();
        TestSupport.login();
        RecommendEntity rm = next();
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog d = card(parent, rm);
        // Back must not dismiss the card.
        d.onBackPressed();
        assertTrue(d.isShowing());
        d.findViewById(R.id.recommend_next).performClick();
        assertFalse(d.isShowing());
        // Closing through "next" leaves this user's Rcolse_ key empty.
        assertEquals("", Account.getString(app(), "Rcolse_" + UID));

        // Taken before the click, so the stored close time, parsed as milliseconds, must be at or
        // after it.
        long before = System.currentTimeMillis();
        // A fresh card is shown for the same entity, because the first one is already dismissed.
        d = card(parent, rm);
        d.findViewById(R.id.recommend_close).performClick();
        assertFalse(d.isShowing());
        assertTrue(Long.parseLong(Account.getString(app(), "Rcolse_" + UID)) >= before);
    }

    /** Text and picture cards: Back asks for a rating; bad / praise count up by one, tell the backend, close. */
    @Test
    public void ratingCountsAndCloses() {
        TestSupport.startBackend();
        TestSupport.login();
        new UserSDK(app(), null).updateRcommendStats("10"); // the points card is taken, the picture card is next
        RecommendEntity rm = next();
        // After the stats call the next card is the "all" one, and the test reuses it for both
        // layouts.
        assertEquals("all", rm.getType());

        // Only the type changes between the two opens, so the type alone decides which layout
        // RecommendActivity builds.
        rm.setType("text");
        RecommendActivity text = open(rm);
        assertEquals(rm.getTitle(), ((TextView) text.findViewById(R.id.recommend_title)).getText().toString());
        // A full Back press, down then up, gets a toast instead of finishing: the screen stays
        // open until it is rated.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("评价后退出", ShadowToast.getTextOfLatestToast());
        assertFalse(text.isFinishing());
        TextView bad = text.findViewById(R.id.recommend_bad);
        // The label starts at the fetched bad count, 1; one click makes it 2 and finishes the
        // activity.
        assertEquals("1", bad.getText().toString());
        bad.performClick();
        assertEquals("2", bad.getText().toString());
        assertTrue(text.isFinishing());

        rm.setType("all");
        RecommendActivity all = open(rm);
        assertEquals("真心话上线啦，快来和邻居聊聊吧！",
                ((TextView) all.findViewById(R.id.recommend_content)).getText().toString().trim());
        TextView praise = all.findViewById(R.id.recommend_praise);
        praise.performClick();
        // One click raises the shown praise count from 12 to 13 and finishes.
        assertEquals("13", praise.getText().toString());
        assertTrue(all.isFinishing());
        // The new counts reach the backend asynchronously, so the test refetches until both 2 and
        // 13 come back.
        waitUntil(() -> {
            RecommendEntity now = next();
            return now.getBad_count() == 2 && now.getPraise_count() == 13;
        });
    }

    @Test
    public void pointsAreCollectedAndReturned() {
        TestSupport.startBackend();
        TestSupport.login();
        RecommendEntity rm = next();
        // On a fresh backend with no stats sent, the first card is the points card.
        assertEquals("point", rm.getType());
        RecommendActivity a = open(rm);
        assertEquals("恭喜您获得10乐币", ((TextView) a.findViewById(R.id.tv_point)).getText().toString());

        // Collecting finishes the screen with result code 126 and returns the amount as the string
        // extra "point".
        a.findViewById(R.id.btn_gain).performClick();
        assertTrue(a.isFinishing());
        assertEquals(126, shadowOf(a).getResultCode());
        assertEquals("10", shadowOf(a).getResultIntent().getStringExtra("point"));
        // the backend credits the points once and moves on to the next card
        waitUntil(() -> !"point".equals(next().getType()));
    }

    @Test
    public void otherTypeShowsAnEmptyScreen() {
        // Needs no backend or login: an unknown type builds no content, so the content frame is
        // empty and no title view exists.
        RecommendEntity rm = new RecommendEntity();
        rm.setType("video");
        RecommendActivity a = open(rm);
        assertEquals(0, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
        assertNull(a.findViewById(R.id.recommend_title));
    }
}
