/*
 * Covers the category list and the per-category provider list against the seeded backend, with an
 * access token available. The category screen opens the provider list for a result, passing the
 * category id as "c" and the title as "t". It relays that screen's result in two ways: code 30
 * finishes it at once with the returned data, while code 20 is kept and returned only on back. The
 * provider-list tests check filtering, the empty-state image and the paging footer, including a
 * page request that fails and is retried.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.model.ProviderModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderCategoryActivityTest extends TestSupport.WithToken {

    /** Opens the category list, waits for the five seeded categories and opens the first. */
    private static IntentForResult openFirst(ProviderCategoryActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.lvCategory);
        // The list loads asynchronously; five is the seeded category count, and the first one is
        // cat1, titled 物业服务.
        waitUntil(() -> lv.getCount() == 5);
        lv.performItemClick(null, 0, 0);
        // The recorded start is popped as it is read, so each call of openFirst consumes its own
        // start.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static ProviderCategoryActivity open() {
        return Robolectric.buildActivity(ProviderCategoryActivity.class,
                new Intent(app(), ProviderCategoryActivity.class)).setup().get();
    }

    @Test
    public void categoryOpensItsProvidersAndPassesResultsUp() {
        ProviderCategoryActivity a = open();
        IntentForResult sub = openFirst(a);
        assertEquals(ProviderSubSelectActivity.class.getName(), sub.intent.getComponent().getClassName());
        assertEquals("cat1", sub.intent.getStringExtra("c"));
        assertEquals("物业服务", sub.intent.getStringExtra("t"));
        // receiveResult routes the result to onActivityResult with the request code taken from the
        // recorded start.
        shadowOf(a).receiveResult(sub.intent, 30, new Intent().putExtra("pid", "p102")); // at once
        assertEquals(30, shadowOf(a).getResultCode());
        assertEquals("p102", shadowOf(a).getResultIntent().getStringExtra("pid"));

        ProviderCategoryActivity b = open();
        // Result 20 with no data must not finish the screen.
        shadowOf(b).receiveResult(openFirst(b).intent, 20, null); // remembered, returned on back
        assertEquals(false, b.isFinishing());
        b.findViewById(R.id.btnCategoryBack).performClick();
        assertEquals(20, shadowOf(b).getResultCode());
    }

    @Test
    public void browseCategory() {
        Intent intent = new Intent(app(), ProviderSubSelectActivity.class).putExtra("c", "cat1").putExtra("t", "物业服务");
        ProviderSubSelectActivity a = Robolectric.buildActivity(ProviderSubSelectActivity.class, intent).setup().get();
        ListView plist = (ListView) a.findViewById(R.id.plist);
        waitUntil(() -> plist.getCount() == 2);
        assertEquals("物业服务", ((TextView) a.findViewById(R.id.title)).getText().toString());
        // When a category is given, the category switch button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btnProviderCategory).getVisibility());
        // The two providers of cat1 may arrive in either order, so their ids are joined and each
        // one is searched for.
        String pids = ((ProviderModel) plist.getItemAtPosition(0)).getPid() + ((ProviderModel) plist.getItemAtPosition(1)).getPid();
        assertEquals(true, pids.contains("p101") && pids.contains("p102"));

        // The same intent is reused with an unknown category. The list comes back empty and the
        // no-data image shows.
        intent.putExtra("c", "nosuch");
        ProviderSubSelectActivity empty = Robolectric.buildActivity(ProviderSubSelectActivity.class, intent).setup().get();
        waitUntil(() -> empty.findViewById(R.id.m_no_data_img).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loadingRowAndFailedPage() throws Exception {
        // An empty category id lists every provider, under the title 全部.
        Intent intent = new Intent(app(), ProviderSubSelectActivity.class).putExtra("c", "").putExtra("t", "全部");
        ProviderSubSelectActivity a = Robolectric.buildActivity(ProviderSubSelectActivity.class, intent).setup().get();
        ListView plist = (ListView) a.findViewById(R.id.plist);
        waitUntil(() -> plist.getFooterViewsCount() == 1); // all eight providers fill the screen
        // Position 8 lies just past the eight providers, which is the loading footer; clicking it
        // must start nothing.
        plist.performItemClick(null, 8, 8); // the loading row
        assertNull(shadowOf(a).getNextStartedActivity());

        // From here on, page requests are recorded in pages. The failure toast below shows they
        // are answered with an error.
        List<String> pages = ProviderSelectActivityTest.failingPages();
        // Scrolling to the footer and idling the looper lets the list settle, so the idle-state
        // callback sees the last row.
        plist.setSelection(8);
        ShadowLooper.idleMainLooper();
        a.onScroll.onScrollStateChanged(plist, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        a.onScroll.onScrollStateChanged(plist, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // before the reply
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, a new idle event retries the same page. Together with the first
        // request this gives exactly two requests, both for page 2.
        a.onScroll.onScrollStateChanged(plist, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil(() -> pages.size() >= 2);
        assertEquals(Arrays.asList("2", "2"), pages);
    }
}
