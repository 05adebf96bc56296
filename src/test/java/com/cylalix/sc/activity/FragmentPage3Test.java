/*
 * Robolectric tests of the discover tab of MainActivity, a pull-to-refresh WebView that loads the
 * community site with the user's id and location. openDiscover returns only once the last loaded
 * URL equals ROOT, so every test starts after the location is applied. The tests call the tab's
 * WebViewClient callbacks by hand through the shadow rather than loading real pages. They then
 * check the last loaded URL, the started intents and the toasts.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.login;
import static com.cylalix.sc.TestSupport.waitUntil;
import static com.cylalix.sc.activity.MainActivityTest.next;
import static com.cylalix.sc.activity.MainActivityTest.provider;
import static com.cylalix.sc.activity.MainActivityTest.shown;
import static com.cylalix.sc.activity.MainActivityTest.tab;
import static com.cylalix.sc.activity.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.FragmentPage3Pop;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.sdk.Account;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The discover tab, inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPage3Test extends TestSupport.SignedIn {

    /**
     * The exact URL expected once the location is known; an earlier load would not match, so
     * waiting for it also waits for the location.
     */
    private static final String ROOT = "http://sns.portal.example?uid=" + UID + "&lat=39.915&lon=116.404";

    @Before
    public void setUp() {
        MainActivity.curFragmentPage = 0;
    }

    private static WebView web(MainActivity a) {
        // The layout holds the pull-to-refresh wrapper; the WebView itself is its refreshable
        // view.
        return ((PullToRefreshWebView) tab(a, "3").findViewById(R.id.webView_f3)).getRefreshableView();
    }

    private static WebViewClient client(MainActivity a) {
        // Read from the shadow so tests can fire page events without network traffic.
        return shadowOf(web(a)).getWebViewClient();
    }

    /** Opens the app on the discover tab, once the site is loaded with the location fix. */
    private static MainActivity openDiscover() {
        MainActivity a = MainActivityTest.open();
        a.findViewById(R.id.tab3).performClick();
        waitUntil(() -> ROOT.equals(shadowOf(web(a)).getLastLoadedUrl()));
        return a;
    }

    @Test
    public void loadsSiteWithBridgeErrorPageAndGuide() {
        MainActivity a = openDiscover();
        WebView w = web(a);
        assertTrue(w.getSettings().getUserAgentString().contains(Config.user_Agent));
        // Finishing the root page makes the tab run a javascript: URL guarded by a window.ihj
        // check.
        client(a).onPageFinished(w, ROOT);
        assertTrue(shadowOf(w).getLastLoadedUrl().startsWith("javascript:if(!window.ihj)"));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the tab swaps in the bundled error page, which is
        // compared after trim so whitespace around the loaded URL does not matter.
        client(a).onReceivedError(w, -2, "offline", ROOT);
        assertEquals("file:///android_asset/error.html", shadowOf(w).getLastLoadedUrl().trim());
        // The first visit stores fragment3_isfirst as "false" and shows the FragmentPage3Pop
        // guide.
        assertEquals("false", Account.getString(a, "fragment3_isfirst"));
        assertTrue(shadowOf((Application) app()).getLatestPopupWindow() instanceof FragmentPage3Pop);
        assertTrue(shadowOf((Application) app()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void titleOpensMyNotifications() {
        // The count for provider 500 is zeroed first, so the badge shows only what the next line
        // stores.
        ProviderDBManager.getInstance(app()).clearProviderUnreadcount(UID, 500);
        provider("p104", 500, 0, 3);
        MainActivity a = openDiscover();
        assertEquals("3", text(tab(a, "3"), R.id.txtTab3Title_tip));
        tab(a, "3").findViewById(R.id.rlTab3Title).performClick();
        // Tapping the title opens the member comments page with pid "0"; the count for 500 and the
        // tab badge both drop to zero.
        Intent page = next(a, MessageWebActivity.class);
        assertEquals("发现", page.getStringExtra("title"));
        assertTrue(page.getStringExtra("url").startsWith("http://sns.portal.example/members/comments?uid=" + UID));
        assertEquals("0", page.getStringExtra("pid"));
        assertEquals(0, ProviderDBManager.getInstance(app()).getSpecialProviderUnReadCount(UID, 500));
        assertFalse(shown(a.getWindow().getDecorView(), R.id.tab3_tip));
    }

    @Test
    public void publishPostAndCallBack() {
        MainActivity a = openDiscover();
        tab(a, "3").findViewById(R.id.btnTab3TitleRight).performClick();
        Intent publish = next(a, MessageWebActivity.class);
        assertEquals("http://sns.portal.example/story/publish", publish.getStringExtra("url"));
        // the page ends with a go-back link on its own host, which hands result 20 to the tab
        MessageWebActivityTest.answer(a, publish, MessageWebActivity.class, page -> MessageWebActivityTest.go(page,
                publish.getStringExtra("url").replace("story/publish", "go?back&sid=s9&cb=done")));
        // The go-back link's cb and sid parameters come back as a call to the named JavaScript
        // function with the id, run in the tab's WebView.
        assertEquals("javascript:done('s9')", shadowOf(web(a)).getLastLoadedUrl());

        // Once signed out, the same button leads to the login screen instead of the publish page.
        new Account().clearLogin(a);
        tab(a, "3").findViewById(R.id.btnTab3TitleRight).performClick();
        next(a, UserLoginActivity.class);
    }

    @Test
    public void linksFromTheSite() {
        MainActivity a = openDiscover();
        client(a).shouldOverrideUrlLoading(web(a), "ihjics://ihjmessage?uid=" + UID);
        // A message to oneself is refused at once, without a lookup, so the toast is read without
        // waiting.
        assertEquals("sorry,不能给自己发私信", ShadowToast.getTextOfLatestToast());
        client(a).shouldOverrideUrlLoading(web(a), "ihjics://ihjmessage?uid=u404");
        // An unknown user id needs a lookup that fails in the background, so this toast is
        // awaited.
        waitUntil(() -> ShadowToast.showedToast("Sorry,获取用户信息失败"));
        // Links on the site's own host are intercepted, returning true, and open in
        // MessageWebActivity with pid "0".
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), "http://sns.portal.example/story/1"));
        Intent page = next(a, MessageWebActivity.class);
        assertEquals("0", page.getStringExtra("pid"));
        shadowOf(a).receiveResult(page, 124, null); // a page asks for the providers tab
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivityTest.visible(a, "2"));
    }
}
