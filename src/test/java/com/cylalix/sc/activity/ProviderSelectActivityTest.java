/*
 * Tests the provider directory screen, which pages providers from the host into plist, keeps a
 * loading footer while more pages may exist, and asks for the next page when the list comes to
 * rest at its end. Other tests cover following from a row, opening a row (result 30 for a followed
 * provider, the detail screen otherwise) and passing results from child screens back up. host()
 * and answer() replace the server with a local HttpServer and are shared with the search tests.
 * failingPages() builds on them to record which pages are requested.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.model.ProviderModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProviderSelectActivityTest extends TestSupport.WithToken {

    /** Opens the directory and waits for its first page (all eight seeded providers). */
    private static ProviderSelectActivity open() {
        ProviderSelectActivity a = Robolectric.buildActivity(ProviderSelectActivity.class,
                new Intent(app(), ProviderSelectActivity.class)).setup().get();
        // getAdapter() returns the footer-wrapping adapter, so its count includes the loading row;
        // at least 8 means all eight seeded providers are in.
        waitUntil(() -> list(a).getAdapter().getCount() >= 8);
        return a;
    }

    private static ListView list(ProviderSelectActivity a) {
        return (ListView) a.findViewById(R.id.plist);
    }

    private static int row(ProviderSelectActivity a, String pid) {
        ListView plist = list(a);
        // Scans only the eight seeded rows; an unknown pid fails the test with the pid as its
        // message.
        for (int i = 0; i < 8; i++) {
            if (pid.equals(((ProviderModel) plist.getItemAtPosition(i)).getPid())) {
                return i;
            }
        }
        throw new AssertionError(pid);
    }

    /** Scrolls to the last row and lets the list stop there. */
    private static void scrollToEnd(ProviderSelectActivity a) {
        ListView plist = list(a);
        plist.setSelection(plist.getCount() - 1);
        // Lets the list lay out at its new position before the scroll state is reported.
        ShadowLooper.idleMainLooper();
        // The activity's onScroll listener is called directly with the idle state, which is when
        // it decides whether to load the next page.
        a.onScroll.onScrollStateChanged(plist, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Points the app at a host of the test's own, whose handler answers each request. */
    static void host(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which is read back when sc.host is set.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", handler);
        // A cached pool gives each request its own thread, so one handler that blocks does not
        // hold up the others.
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        System.setProperty("sc.host", "http://127.0.0.1:" + s.getAddress().getPort());
    }

    static void answer(HttpExchange ex, String body) throws IOException {
        // The length sent is the UTF-8 byte count, not the character count, since non-ASCII text
        // takes several bytes per character.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        // Every reply has status 200, so a failure has to come from the body.
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** A host that fails every directory page; the pages asked for, in order. */
    static List<String> failingPages() throws IOException {
        // The list is safe to read here while server threads append to it.
        List<String> pages = new CopyOnWriteArrayList<>();
        host(ex -> {
            if (ex.getRequestURI().getPath().equals("/interface/provider/list")) {
                // Keeps only the digits of the p parameter, as in "a=1&p=2&s=20" becoming "2"; if
                // p is the last parameter, nothing after it matches and the whole query is stored.
                pages.add(ex.getRequestURI().getQuery().replaceAll(".*&p=(\\d+)&.*", "$1"));
            }
            // The app treats an empty object as a failed page, which brings up the failure toast.
            answer(ex, "{}");
        });
        return pages;
    }

    @Test
    public void browseDirectoryPageByPage() {
        ProviderSelectActivity a = open();
        // With eight rows the footer is present, so one footer view is counted.
        assertEquals(1, list(a).getFooterViewsCount()); // a full screen of rows: the loading row shows
        scrollToEnd(a); // page 2 is empty: the end is reached
        // Once the empty second page has been handled, the footer is removed.
        waitUntil(() -> list(a).getFooterViewsCount() == 0);
        scrollToEnd(a);
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        // With no footer left, the count is just the eight rows.
        assertEquals(8, list(a).getCount());
    }

    @Test
    public void failedFirstPageShowsNoData() {
        // Nothing listens on port 1, so the first page fails quickly.
        System.setProperty("sc.host", "http://127.0.0.1:1");
        ProviderSelectActivity a = Robolectric.buildActivity(ProviderSelectActivity.class,
                new Intent(app(), ProviderSelectActivity.class)).setup().get();
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.m_no_data_img).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.m_lv).getVisibility());
    }

    @Test
    public void followFromRow() {
        ProviderSelectActivity a = open();
        ListView plist = list(a);
        // Builds a row straight from the adapter with no view to reuse, so its buttons can be
        // clicked outside any layout pass.
        View row = plist.getAdapter().getView(row(a, "p103"), null, plist);
        row.findViewById(R.id.sp_add).performClick(); // logged out
        assertEquals(UserLoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        TestSupport.login();
        row.findViewById(R.id.sp_add).performClick();
        // The row switches to the check mark at once, before the server replies.
        assertEquals(View.VISIBLE, row.findViewById(R.id.sp_check).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.sp_add).getVisibility());
        waitUntil(() -> "已添加！".equals(ShadowToast.getTextOfLatestToast()));
        // The follow is also stored locally, with follow set to 1.
        assertEquals(1, ProviderDetailActivityTest.local("p103").getFollow());
    }

    @Test
    public void openFollowedProviderReturns30() {
        TestSupport.login();
        ProviderDetailActivityTest.storeLocal("p102", "绿城物业客服", true);
        ProviderSelectActivity a = open();
        int i = row(a, "p102");
        list(a).performItemClick(null, i, i);
        // Checked right after the click without waiting, so the followed case is decided from
        // local storage alone.
        assertEquals(30, shadowOf(a).getResultCode());
        assertEquals("p102", shadowOf(a).getResultIntent().getStringExtra("pid"));
    }

    @Test
    public void openOtherProviderShowsDetailAndPassesFollowUp() {
        ProviderSelectActivity a = open();
        int i = row(a, "p103");
        list(a).performItemClick(null, i, i);
        IntentForResult detail = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProviderDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // A provider that is not followed is handed to the detail screen whole, as the extra pm.
        assertEquals("p103", ((ProviderModel) detail.intent.getSerializableExtra("pm")).getPid());

        shadowOf(a).receiveResult(detail.intent, 10, new Intent().putExtra("pid", "p103"));
        // Code 10 with pid p103 from the detail screen removes that row: 8 rows become 7 once the
        // footer is left out.
        assertEquals(7, list(a).getAdapter().getCount() - list(a).getFooterViewsCount());
        a.findViewById(R.id.btnAddProviderBack).performClick();
        // The back button finishes with the code the detail screen returned.
        assertEquals(10, shadowOf(a).getResultCode());
    }

    @Test
    public void pickCategoryPassesChosenProviderUp() {
        ProviderSelectActivity a = open();
        a.findViewById(R.id.btnProviderCategory).performClick();
        IntentForResult category = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProviderCategoryActivity.class.getName(), category.intent.getComponent().getClassName());
        // A choice made on the category screen comes back with code 30 and is passed up unchanged,
        // and this screen finishes.
        shadowOf(a).receiveResult(category.intent, 30, new Intent().putExtra("pid", "p106"));
        assertTrue(a.isFinishing());
        assertEquals(30, shadowOf(a).getResultCode());
        assertEquals("p106", shadowOf(a).getResultIntent().getStringExtra("pid"));
    }

    @Test
    public void openSearchSlidesUpAndBack() {
        ProviderSelectActivity a = open();
        a.findViewById(R.id.layout_search).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ProviderSearchActivity.class.getName(), search.intent.getComponent().getClassName());
        // The search screen is started for result with request code 100.
        assertEquals(100, search.requestCode);
        View layout = a.findViewById(R.id.rl_activity);
        Object up = layout.getAnimation();
        shadowOf(a).receiveResult(search.intent, 0, null);
        // Returning from search starts a new animation on the layout, distinct from the one played
        // when search opened.
        assertTrue(layout.getAnimation() != null && layout.getAnimation() != up);
    }

    @Test
    public void givenListIsTheWholeList() {
        ArrayList<ProviderModel> ad = new ArrayList<>();
        for (String pid : new String[] {"p101", "p102"}) {
            ProviderModel pm = new ProviderModel();
            pm.setPid(pid);
            ad.add(pm);
        }
        ProviderSelectActivity a = Robolectric.buildActivity(ProviderSelectActivity.class,
                new Intent(app(), ProviderSelectActivity.class).putExtra("list", ad)).setup().get();
        // A list passed in the "list" extra is treated as complete, so reaching the end gives the
        // no-more-data toast at once.
        scrollToEnd(a); // no directory page is asked for
        assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list(a).getCount());
    }

    @Test
    public void recycledRowFollowsItsOwnProvider() {
        TestSupport.login();
        ProviderSelectActivity a = open();
        ListView plist = list(a);
        View row = plist.getAdapter().getView(row(a, "p103"), null, plist);
        row.findViewById(R.id.sp_add).performClick();
        waitUntil(() -> "已添加！".equals(ShadowToast.getTextOfLatestToast()));
        // Passing the old row as the view to reuse rebinds it to p105, so its button must now
        // follow p105 and not p103.
        plist.getAdapter().getView(row(a, "p105"), row, plist); // scrolled: the row now shows p105
        row.findViewById(R.id.sp_add).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.sp_check).getVisibility());
        waitUntil(() -> ProviderDetailActivityTest.local("p105") != null && ProviderDetailActivityTest.local("p105").getFollow() == 1);
    }

    @Test
    public void tapOnLoadingRowDoesNothing() {
        ProviderSelectActivity a = open();
        // Rows 0 to 7 are providers, so position 8 is the loading footer.
        list(a).performItemClick(null, 8, 8); // the loading row
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void failedPageIsAskedForAgainAndOnlyOnce() throws IOException {
        ProviderSelectActivity a = open();
        // Switched after the first page has loaded, so only later pages fail.
        List<String> pages = failingPages();
        scrollToEnd(a);
        a.onScroll.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // before the reply
        waitUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
        scrollToEnd(a);
        waitUntil(() -> pages.size() >= 2);
        // Exactly two requests, both for page 2: the extra idle event before the reply asks for
        // nothing more, and after the failure the same page is asked for again rather than page 3.
        assertEquals(Arrays.asList("2", "2"), pages);
    }

    @Test
    public void failedFollowShowsTheAddButtonAgain() {
        TestSupport.login();
        ProviderSelectActivity a = open();
        ListView plist = list(a);
        View row = plist.getAdapter().getView(row(a, "p103"), null, plist);
        // With no active network the follow request fails.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        row.findViewById(R.id.sp_add).performClick(); // offline: the follow fails
        plist.getAdapter().getView(row(a, "p103"), row, plist); // the changed list binds the row again
        // After the failure the add button comes back when the row is bound again.
        assertEquals(View.VISIBLE, row.findViewById(R.id.sp_add).getVisibility());
    }
}
