/*
 * Drives the provider search screen under Robolectric against the seeded test host. Typing fills a
 * hint list, and the search key or a tapped hint fills the result list. Tapping a result opens the
 * message screen for a followed provider and the detail screen otherwise. Each test builds a fresh
 * activity, either through open() or from the intent a directory screen started, and then polls
 * with waitUntil because hints and results arrive asynchronously. Tests that call
 * TestSupport.login() first let the seeded user's follows decide which views appear.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProviderSearchActivityTest extends TestSupport.WithToken {

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * first requests have been sent before a test touches them.
     */
    private static ProviderSearchActivity open() {
        return Robolectric.buildActivity(ProviderSearchActivity.class,
                new Intent(app(), ProviderSearchActivity.class)).setup().get();
    }

    /**
     * Polls instead of asserting once, because visibility changes only after an asynchronous reply
     * has been handled.
     */
    private static void waitVisible(ProviderSearchActivity a, int id) {
        waitUntil(() -> a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Types a word and waits for its hints. */
    private static void typeWithHints(ProviderSearchActivity a, String word) {
        ((EditText) a.findViewById(R.id.et_input)).setText(word);
        // Setting the text does not show hints at once; waiting for layout_hint ensures the hint
        // reply has been handled before callers read the hint list.
        waitVisible(a, R.id.layout_hint);
    }

    /** The search key of the soft keyboard. */
    private static void search(ProviderSearchActivity a) {
        ((EditText) a.findViewById(R.id.et_input)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void hintsWhileTyping() {
        ProviderSearchActivity a = open();
        typeWithHints(a, "物业");
        // Not logged in here, so the seeded word gives two plain hints and the follows section
        // stays hidden.
        assertEquals(2, ((ListView) a.findViewById(R.id.lv_search_hint)).getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bs_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_follows).getVisibility());

        ((EditText) a.findViewById(R.id.et_input)).setText(" ");
        // A lone space hides the overlay and the hint list just as empty input would.
        assertEquals(View.GONE, a.findViewById(R.id.bs_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_hint).getVisibility());
    }

    @Test
    public void searchByHintOrKeyShowsResultsOrNoData() {
        ProviderSearchActivity a = open();
        typeWithHints(a, "物业");
        ListView hints = (ListView) a.findViewById(R.id.lv_search_hint);
        // Position 0 picks the first hint, which searches for that hint alone: one result, and the
        // hint list closes.
        hints.performItemClick(null, 0, 0);
        waitVisible(a, R.id.lv_search_data);
        ListView data = (ListView) a.findViewById(R.id.lv_search_data);
        assertEquals(1, data.getCount());
        assertEquals(View.GONE, a.findViewById(R.id.layout_hint).getVisibility());

        typeWithHints(a, "物业");
        search(a);
        // The list is already visible with the single row from the hint search, so the wait also
        // checks the count to see the key search's two results.
        waitUntil(() -> data.getVisibility() == View.VISIBLE && data.getCount() == 2);

        ((EditText) a.findViewById(R.id.et_input)).setText("不存在的服务");
        search(a);
        // A word matching nothing shows the no-data view and hides the result list.
        waitVisible(a, R.id.layout_no_data);
        assertEquals(View.GONE, data.getVisibility());
    }

    @Test
    public void openResultFollowedOrNot() {
        TestSupport.login();
        // Marks p107 as followed in local storage, so its row should go to the message screen and
        // not to the detail screen.
        ProviderDetailActivityTest.storeLocal("p107", "社区公告", true);
        ProviderSearchActivity a = open();
        typeWithHints(a, "社区");
        search(a);
        ListView data = (ListView) a.findViewById(R.id.lv_search_data);
        waitUntil(() -> data.getVisibility() == View.VISIBLE && data.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            data.performItemClick(null, i, i);
            IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            // The row order is not assumed; each row's pid decides which screen is expected.
            if ("p107".equals(((ProviderModel) data.getItemAtPosition(i)).getPid())) {
                assertEquals(ProviderMessageActivity.class.getName(), next.intent.getComponent().getClassName());
                assertEquals("p107", next.intent.getStringExtra("pid"));
            } else {
                assertEquals(ProviderDetailActivity.class.getName(), next.intent.getComponent().getClassName());
                // Code 10 with pid p105 comes back from the detail screen; the checks below show
                // the search screen forwards both unchanged and finishes.
                shadowOf(a).receiveResult(next.intent, 10, new Intent().putExtra("pid", "p105"));
            }
        }
        assertTrue(a.isFinishing());
        assertEquals(10, shadowOf(a).getResultCode());
        assertEquals("p105", shadowOf(a).getResultIntent().getStringExtra("pid"));
    }

    @Test
    public void cancelOrBackCloses() {
        ProviderSearchActivity a = open();
        a.findViewById(R.id.tv_cancel).performClick();
        assertTrue(a.isFinishing());
        // A second activity is needed because the first one is already finishing.
        ProviderSearchActivity b = open();
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(b.isFinishing());
    }

    @Test
    public void followedProvidersShowAmongTheHintsFromBothDirectories() {
        TestSupport.login();
        Intent sub = new Intent(app(), ProviderSubSelectActivity.class).putExtra("c", "cat1").putExtra("t", "物业服务");
        for (Activity dir : new Activity[] {
                Robolectric.buildActivity(ProviderSelectActivity.class).setup().get(),
                Robolectric.buildActivity(ProviderSubSelectActivity.class, sub).setup().get()}) {
            dir.findViewById(R.id.layout_search).performClick();
            // Idles the main looper for a second so any delayed start from the click has run
            // before the started intent is read.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Building from the intent the directory actually started keeps whatever extras it
            // passed.
            ProviderSearchActivity a = Robolectric.buildActivity(ProviderSearchActivity.class,
                    shadowOf(dir).getNextStartedActivityForResult().intent).setup().get();
            ((EditText) a.findViewById(R.id.et_input)).setText("物业");
            waitVisible(a, R.id.layout_follows); // the seeded user follows both 物业 providers
            assertEquals(2, ((ListView) a.findViewById(R.id.lv_search_follows)).getCount());
        }
    }

    @Test
    public void hintsArrivingAfterTheSearchLeaveItsResults() throws Exception {
        // Read before host() overwrites sc.host, so the handler can still forward every request to
        // the seeded host.
        String real = System.getProperty("sc.host");
        CompletableFuture<Void> searched = new CompletableFuture<>();
        ProviderSelectActivityTest.host(ex -> {
            if (ex.getRequestURI().getQuery().contains("&tip=1")) {
                // Blocks this server thread until the search results are shown; the cached pool
                // serves other requests meanwhile, so the hint reply arrives after the search
                // reply.
                searched.join(); // the hints for the typed word come back late
            }
            // Forwards the request unchanged to the seeded host and relays its body.
            ProviderSelectActivityTest.answer(ex, HttpUtil.doHttpGet(real + ex.getRequestURI()));
        });
        ProviderSearchActivity a = open();
        ((EditText) a.findViewById(R.id.et_input)).setText("物业");
        search(a);
        ListView data = (ListView) a.findViewById(R.id.lv_search_data);
        waitUntil(() -> data.getVisibility() == View.VISIBLE && data.getCount() == 2);
        searched.complete(null);
        long end = System.currentTimeMillis() + 1000;
        // Waits one second so the released hint reply has time to arrive and be handled before
        // visibility is checked.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(View.VISIBLE, data.getVisibility());
    }

    @Test
    public void resultsAfterNoDataHideTheNoDataView() {
        TestSupport.login(); // follows both 物业 providers: their hints list no other providers
        ProviderSearchActivity a = Robolectric.buildActivity(ProviderSearchActivity.class, new Intent(app(),
                ProviderSearchActivity.class).putExtra("mType", ProviderSearchActivity.OPEN_TYPE)).setup().get();
        ((EditText) a.findViewById(R.id.et_input)).setText("不存在的服务");
        search(a);
        waitVisible(a, R.id.layout_no_data);
        ((EditText) a.findViewById(R.id.et_input)).setText("物业");
        // With the no-data view still up, typing the word brings back the follows list.
        waitVisible(a, R.id.layout_follows);
        ((ListView) a.findViewById(R.id.lv_search_follows)).performItemClick(null, 0, 0);
        // Tapping a followed provider runs a search whose results must replace the earlier no-data
        // view.
        waitVisible(a, R.id.lv_search_data);
        assertEquals(View.GONE, a.findViewById(R.id.layout_no_data).getVisibility());
    }
}
