/*
 * Tests the home tab's ads as MainActivity shows them: grids, banners and single images built from
 * the backend's ad data. It also checks what tapping each ad opens, depending on login and on
 * which providers are followed. Helpers find the tab's views through MainActivityTest's tab lookup
 * and read started activities with next. Results fed back with receiveResult check how the tab
 * reacts to other screens. The class extends TestSupport directly and starts its own backend in
 * setUp, so a test stays logged out unless it calls login.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.login;
import static com.cylalix.sc.TestSupport.waitUntil;
import static com.cylalix.sc.activity.MainActivityTest.next;
import static com.cylalix.sc.activity.MainActivityTest.open;
import static com.cylalix.sc.activity.MainActivityTest.tab;
import static com.cylalix.sc.activity.MainActivityTest.text;
import static com.cylalix.sc.activity.MainActivityTest.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.SimpleImageBanner;
import com.cylalix.sc.db.HomeDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.AdModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The home tab, inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPage1Test extends TestSupport {

    /**
     * The host at the start of each test. Expected page URLs are built from it, because ad links
     * are paths on that host.
     */
    private String host;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        host = Config.getUrlHost();
        // curFragmentPage is static and survives between tests, so it is reset to the first tab
        // before MainActivity opens.
        MainActivity.curFragmentPage = 0;
    }

    /** Opens the app and waits until the home tab shows the replacement's ads. */
    private static MainActivity openHome() {
        MainActivity a = open();
        // Six cells in the middle grid mean the ad data has arrived and the tab has drawn it.
        waitUntil(() -> grid(a, R.id.middle_gridview).getCount() == 6);
        return a;
    }

    private static GridView grid(MainActivity a, int id) {
        // Views are looked up inside the fragment tagged "1", the home tab.
        return (GridView) tab(a, "1").findViewById(id);
    }

    private static ViewPager pager(MainActivity a, int id) {
        // The banner's pages are read from its inner ViewPager.
        return ((SimpleImageBanner) tab(a, "1").findViewById(id)).getViewPager();
    }

    /** Clicks a cell of a grid. */
    private static void clickGrid(MainActivity a, int id, int position) {
        GridView g = grid(a, id);
        // The cell view is built from the adapter instead of being taken from the grid's children.
        // The position is passed as the row id too.
        g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
        // Runs any work the click handler posted before the test looks for a started activity.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the provider is saved as followed (the providers tab syncs at start). */
    private static void followed(String pid) {
        waitUntil(() -> {
            // pm stays null until the sync has saved the provider, and a follow value of 1 marks
            // it as followed.
            ProviderModel pm = ProviderDBManager.getInstance(app()).findProviderInfo(UID, pid);
            return pm != null && pm.getFollow() == 1;
        });
    }

    @Test
    public void homeShowsAdsFromTheBackend() {
        MainActivity a = openHome();
        View home = tab(a, "1");
        assertEquals("物业服务", ((AdModel) grid(a, R.id.middle_gridview).getItemAtPosition(0)).getTitle());
        assertEquals(4, grid(a, R.id.middle_gridview_ext).getCount());
        assertEquals(3, pager(a, R.id.convenientBanner).getAdapter().getCount());
        assertEquals("活动", text(home, R.id.txtBottomTitle));
        // The single images keep their AdModel as the view tag.
        assertEquals("周边优惠", ((AdModel) home.findViewById(R.id.ivMiddle1).getTag()).getTitle());

        AdModel a1 = new AdModel(); // its id is part of a13, the first id of its row
        a1.setAd_id("a1");
        a1.setPosition("middle_icons3");
        // Every stored ad except the true-word ones is read back and saved again with a1 added.
        // After refreshHome(false), the lower grid shows 5 cells instead of 4.
        List<AdModel> ads = HomeDBManager.getInstance(app()).find("select * from tb_ad where position!='TRUE_WORD'", new String[] {});
        ads.add(a1);
        HomeDBManager.getInstance(app()).saveAd(ads);
        ((FragmentPage1) a.getSupportFragmentManager().findFragmentByTag("1")).refreshHome(false);
        assertEquals(5, grid(a, R.id.middle_gridview_ext).getCount());
    }

    @Test
    public void adsOpenTheirTargetsWhenLoggedOut() {
        MainActivity a = openHome();
        pager(a, R.id.convenientBanner).getChildAt(0).performClick(); // a1: url
        Intent web = next(a, MessageWebActivity.class);
        assertEquals(host + "/page/news", web.getStringExtra("url"));
        assertEquals("社区新闻", web.getStringExtra("title"));
        // A page ad carries the full URL on the host, the ad's title, and pid "0".
        assertEquals("0", web.getStringExtra("pid"));
        clickGrid(a, R.id.middle_gridview, 0); // a4: service needs login
        next(a, UserLoginActivity.class);
        clickGrid(a, R.id.middle_gridview, 5); // a9: settings need no login
        next(a, SettingActivity.class);
        clickGrid(a, R.id.middle_gridview, 3); // a7: service tab
        // visible checks the fragment tagged "2", the service tab.
        assertTrue(visible(a, "2"));
    }

    @Test
    public void adsAndQrCodesOpenProvidersWhenLoggedIn() {
        login();
        MainActivity a = openHome();
        // a2's target depends on whether p101 is followed, so the sync must finish first.
        followed("p101");
        pager(a, R.id.convenientBanner).getChildAt(1).performClick(); // a2: followed p101
        // A followed provider opens its message screen, while an unfollowed one (a11 below) opens
        // its detail screen with the ProviderModel.
        assertEquals("p101", next(a, ProviderMessageActivity.class).getStringExtra("pid"));
        tab(a, "1").findViewById(R.id.ivMiddle2).performClick(); // a11: p106, not followed
        assertEquals("p106", ((ProviderModel) next(a, ProviderDetailActivity.class)
                .getSerializableExtra("pm")).getPid());
        pager(a, R.id.bottomBanner).getChildAt(1).performClick(); // a18: true words
        next(a, TrueWordActivity.class);

        clickGrid(a, R.id.middle_gridview, 0); // a4: category 物业服务 → two providers
        Intent select = next(a, ProviderSelectActivity.class);
        // Two providers in the category open a chooser with both in the list.
        assertEquals(2, ((List<?>) select.getSerializableExtra("list")).size());
        // Result code 30 with a pid opens that provider's message screen.
        shadowOf(a).receiveResult(select, 30, new Intent().putExtra("pid", "p102"));
        assertEquals("p102", next(a, ProviderMessageActivity.class).getStringExtra("pid"));
        tab(a, "1").findViewById(R.id.btnTab1TitleRight).performClick();
        next(a, MyQRCodeActivity.class);
        // A scanned /p/ link on the app's host opens that provider. Another web link opens in the
        // web screen, and plain text starts nothing.
        scan(a, host + "/p/p102?from=qr");
        assertEquals("p102", next(a, ProviderMessageActivity.class).getStringExtra("pid"));
        scan(a, "http://example.com/x");
        assertEquals("http://example.com/x", next(a, MessageWebActivity.class).getStringExtra("url"));
        scan(a, "not a link");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Taps the scan button and returns the scanner's result. */
    private static void scan(MainActivity a, String result) {
        tab(a, "1").findViewById(R.id.btnTab1TitleLeft).performClick();
        // The scan result goes back with code 110 and the text under "result".
        shadowOf(a).receiveResult(next(a, MipcaActivityCapture.class), 110, new Intent().putExtra("result", result));
    }

    @Test
    public void locationFixReloadsDiscoverTab() {
        MainActivity a = openHome();
        // The fix arrives asynchronously; until then the stored latitude is "0".
        waitUntil(() -> !"0".equals(Account.getLocation(a)[0]));
        assertEquals("39.915", Account.getLocation(a)[0]);
        WebView web = ((PullToRefreshWebView) tab(a, "3").findViewById(R.id.webView_f3)).getRefreshableView();
        // The discover tab, tagged "3", is reloaded with the fix appended as lat and lon.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&lat=39.915&lon=116.404"));
    }

    @Test
    public void returnedPageSwitchesTab() {
        MainActivity a = openHome();
        // Each pair maps a result code from the web screen to the tab that becomes visible: 124 to
        // 2, 123 to 3, 125 to 4.
        for (int[] c : new int[][] {{124, 2}, {123, 3}, {125, 4}}) {
            clickGrid(a, R.id.middle_gridview_ext, 3); // a16: url page
            shadowOf(a).receiveResult(next(a, MessageWebActivity.class), c[0], null);
            // Runs any posted tab change before visibility is checked.
            ShadowLooper.idleMainLooper();
            assertTrue(visible(a, String.valueOf(c[1])));
        }
    }
}
