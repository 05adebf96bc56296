package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.login;
import static com.cylalix.sc.TestSupport.picture;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cylalix.hyj.wxapi.WXPayEntryActivity;
import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.imageedit.editimage.EditImageActivity;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MessageWebActivityTest extends TestSupport.WithToken {

    private String host;

    @Before
    public void setUp() {
        // The expected URLs are built from the configured host, so the tests follow whatever host
        // Config reports.
        host = Config.getUrlHost();
    }

    private static MessageWebActivity open(String url, String pid) {
        Intent i = new Intent(app(), MessageWebActivity.class).putExtra("title", "标题").putExtra("url", url)
                .putExtra("pid", pid);
        return Robolectric.buildActivity(MessageWebActivity.class, i).setup().get();
    }

    private MessageWebActivity open() {
        // The default page has pid "0", which is why signed-out links get "pid=0".
        return open(host + "/page/news", "0");
    }

    static WebView web(Activity a) {
        View v = a.findViewById(R.id.webView1);
        // webView1 may be a plain WebView or a pull-to-refresh wrapper. The wrapper's inner
        // WebView is returned so that the shadow calls reach the view that loads pages.
        return v instanceof WebView ? (WebView) v : ((PullToRefreshWebView) v).getRefreshableView();
    }

    /** Back walks the web view's history while it can, then closes the screen. */
    static void backGoesBackThenCloses(Activity a) {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // canGoBack is set on the shadow so that both branches of the back handling can be driven
        // in turn.
        shadowOf(web(a)).setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        shadowOf(web(a)).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());
    }

    /** The page navigates to url. */
    static void go(Activity a, String url) {
        // Calling the client directly loads nothing by itself. Only what the activity then loads
        // in response shows up in last().
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    static String last(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent started(Activity a, Class<?> c) {
        // If no screen was started, getNextStartedActivity returns null and the next line throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Runs the screen the page started, lets act work on it and hands its result back. */
    static <T extends Activity> void answer(Activity a, Intent started, Class<T> c, Consumer<T> act) {
        // The child is built from the very intent that was started, so it sees the same extras.
        // Its result is read after act runs, and it is delivered against that intent so the
        // request code matches.
        T child = Robolectric.buildActivity(c, started).setup().get();
        act.accept(child);
        shadowOf(a).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void pickFirst(SelectPictureActivity p) {
        AdapterView<?> grid = p.findViewById(R.id.gvSelectPicture);
        // This selects the first picture in the grid and confirms the choice.
        grid.performItemClick(null, 0, 0);
        p.findViewById(R.id.btnSelectPictureOk).performClick();
    }

    /** Waits for the page's upload callback and checks the stored file at the backend. */
    static void awaitUpload(Activity a, String cb) throws Exception {
        // The regex keeps the text between "('" and "')", so "javascript:uploaded('x.png')" gives
        // "x.png". That name is then fetched back from the backend's media path, and the file must
        // not be empty.
        waitUntil(() -> last(a).startsWith("javascript:" + cb + "('"));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        String name = last(a).replaceAll(".*\\('(.*)'\\)", "$1");
        try (InputStream in = new URL(Config.getUrlHost() + "/media/" + name).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void openPageAddsUserPlaceAndProviderOrShowsErrorPage() {
        login();
        // The page URL already has a query, so the user, pid and place are appended with "&":
        // "?x=1" becomes "?x=1&uid=u1001&pid=p101&lat=39.9&lon=116.4".
        Account.saveLocation(app(), 39.9, 116.4);
        ProviderModel sns = new ProviderModel();
        sns.setUid(UID);
        sns.setPid("p500");
        sns.setProvider_type(500);
        // The type-500 provider has 3 unread, and opening the page must bring that count to 0.
        sns.setUnreadcount(3);
        ProviderDBManager.getInstance(app()).SaveOne(sns);
        MessageWebActivity a = open(host + "/members/comments?x=1", "p101");
        assertEquals(host + "/members/comments?x=1&uid=u1001&pid=p101&lat=39.9&lon=116.4", last(a));
        assertEquals("网页由 " + host.substring(7) + " 提供", text(a, R.id.txtSupportMessage));
        assertEquals("标题", text(a, R.id.txtWebTitle));
        assertEquals(0, ProviderDBManager.getInstance(app()).getSpecialProviderUnReadCount(UID, 500));

        MessageWebActivity bad = open("not a url", "0");
        // A string that is not a URL loads the bundled error page. That page has no history, so
        // one back press closes the screen.
        assertEquals("file:///android_asset/error.html", last(bad));
        bad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(bad.isFinishing());
    }

    @Test
    public void linksAreExpandedExceptPaymentAndBackWalksHistory() {
        MessageWebActivity a = open();
        go(a, host + "/page/a");
        // Signed out with no saved place, a link on the host gets an empty uid, pid 0 and a place
        // of 0,0.
        assertEquals(host + "/page/a?uid=&pid=0&lat=0&lon=0", last(a));
        go(a, "http://other.example/x"); // another site gets neither user nor place
        assertEquals("http://other.example/x", last(a));
        // The payment cashier link is loaded as it stands, with no parameters added.
        go(a, "https://wapcashier.alipay.com/pay?o=1");
        assertEquals("https://wapcashier.alipay.com/pay?o=1", last(a));
        backGoesBackThenCloses(a);
    }

    @Test
    public void pullToRefreshReloadsAndPageCanTurnItOff() {
        MessageWebActivity a = open();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
        // The command turns pull-to-refresh off, and any ordinary navigation turns it back on.
        go(a, "ihjics://set_refresh_enable?enabled=false");
        assertFalse(swipe.isEnabled());
        go(a, host + "/page/b");
        assertTrue(swipe.isEnabled());
        swipe.setRefreshing(true);
        // A refresh reloads the last page with its parameters, and progress reaching 100 stops the
        // spinner.
        a.onRefreshListener.onRefresh();
        assertEquals(host + "/page/b?uid=&pid=0&lat=0&lon=0", last(a));
        shadowOf(web(a)).getWebChromeClient().onProgressChanged(web(a), 100);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void providerButtonImagesAndCloseButton() {
        login();
        ProviderModel pm = new ProviderModel();
        pm.setUid(UID);
        pm.setPid("p101");
        ProviderDBManager.getInstance(app()).SaveOne(pm);
        MessageWebActivity a = open(host + "/page/news", "p101");
        View set = a.findViewById(R.id.btnWebSet);
        // The settings button shows because pid p101 matches a stored provider. Clicking it passes
        // that provider as the "pm" extra.
        assertEquals(View.VISIBLE, set.getVisibility());
        set.performClick();
        assertEquals("p101", ((ProviderModel) started(a, ProviderDetailActivity.class).getSerializableExtra("pm")).getPid());

        // o lists the media ids, i is the starting index and t the source. Each id becomes a full
        // media URL, so index 1 is m2.
        go(a, "ihjics://show_images?o=m1,m2&i=1&t=sns");
        Intent images = started(a, ImgViewPagerActivity.class);
        assertEquals(1, images.getIntExtra("index", -1));
        assertEquals("http://sns.portal.example/media/m2?source=1",
                ((ArrayList<String[]>) images.getSerializableExtra("al")).get(1)[0]);
        View close = a.findViewById(R.id.btnWebClose);
        // The close button stays hidden on the first page and appears once the page has navigated
        // away.
        assertEquals(View.GONE, close.getVisibility());
        go(a, host + "/page/other");
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void telephoneNumberAsksThenCallsAndDownloadOpensViewer() {
        MessageWebActivity a = open();
        go(a, "tel:010-8000-0001");
        Dialog d = ShadowDialog.getLatestDialog();
        // A tel: link asks first. Confirming starts ACTION_CALL with the dashes removed from the
        // number.
        assertEquals("是否拨打 010-8000-0001 电话？", text(d.findViewById(R.id.content)));
        d.findViewById(R.id.positiveButton).performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01080000001", call.getDataString());

        // A download hands its URL to a viewer through ACTION_VIEW.
        shadowOf(web(a)).getDownloadListener().onDownloadStart("http://dl.example/app.apk", "", "", "", 1);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://dl.example/app.apk", view.getDataString());
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void goBackAndPublishPageReturnToTheTab() {
        login();
        MessageWebActivity a = open();
        go(a, "ihjics://index_sns?action=publish&param=p1&c=published");
        // The callback is loaded before the publish page opens in a new web screen.
        assertEquals("javascript:published()", last(a));
        Intent publish = started(a, MessageWebActivity.class);
        assertEquals("http://sns.portal.example/story/publish?param=p1", publish.getStringExtra("url"));
        MessageWebActivity page = open(publish.getStringExtra("url"), null);
        // A "go?back" link closes the page with result 20 and carries sid and cb. A parent that
        // receives 20 closes too and passes sid on.
        go(page, "http://sns.portal.example/go?back&sid=s9&cb=after");
        assertTrue(page.isFinishing());
        assertEquals(20, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("s9", result.getStringExtra("sid"));
        assertEquals("after", result.getStringExtra("cb"));
        shadowOf(a).receiveResult(publish, 20, result);
        assertTrue(a.isFinishing());
        assertEquals("s9", shadowOf(a).getResultIntent().getStringExtra("sid"));
    }

    @Test
    public void uploadImagePicksUploadsAndCallsBackOrSaysFailed() throws Exception {
        picture("a.png");
        MessageWebActivity a = open();
        go(a, "ihjics://upload_image?action=/interface/upload/web&cb=uploaded");
        Intent pick = started(a, SelectPictureActivity.class);
        // A plain upload sets no picture limit, while cut, avatar and edit uploads ask for exactly
        // one picture.
        assertFalse(pick.hasExtra("intent_max_num"));
        answer(a, pick, SelectPictureActivity.class, MessageWebActivityTest::pickFirst);
        awaitUpload(a, "uploaded");

        go(a, "ihjics://upload_image?action=/interface/upload/none&cb=uploaded");
        // The second action path ends in the failure toast instead of a page callback.
        answer(a, started(a, SelectPictureActivity.class), SelectPictureActivity.class, MessageWebActivityTest::pickFirst);
        waitUntil(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picture as the device does
    public void cutAndAvatarUploadsGoThroughTheClipScreen() throws Exception {
        String path = picture("b.png").getAbsolutePath();
        MessageWebActivity a = open();
        String[][] pages = {{"ihjics://upload_image?type=cut&action=/interface/upload/web&cb=cut", "cut"},
                {"ihjics://set_avatar?url=/interface/upload/web&cb=avatar", "avatar"}};
        for (String[] page : pages) {
            go(a, page[0]);
            Intent pick = started(a, SelectPictureActivity.class);
            assertEquals(1, pick.getIntExtra("intent_max_num", 0));
            answer(a, pick, SelectPictureActivity.class, MessageWebActivityTest::pickFirst);
            Intent clip = started(a, UserPictureClipActivity.class);
            // The clip screen receives the picked file's path under "imgurl".
            assertEquals(path, clip.getStringExtra("imgurl"));
            answer(a, clip, UserPictureClipActivity.class, c -> c.findViewById(R.id.btnClipOk).performClick());
            awaitUpload(a, page[1]);
        }
    }

    @Test
    public void editImageUploadsTheEditedPicture() throws Exception {
        String path = picture("c.png").getAbsolutePath();
        MessageWebActivity a = open();
        go(a, "ihjics://upload_edit_image?action=/interface/upload/web&cb=edited");
        Intent pick = started(a, SelectPictureActivity.class);
        assertEquals(1, pick.getIntExtra("intent_max_num", 0));
        answer(a, pick, SelectPictureActivity.class, MessageWebActivityTest::pickFirst);
        Intent edit = started(a, EditImageActivity.class);
        assertEquals(path, edit.getStringExtra("file_path"));
        answer(a, edit, EditImageActivity.class, e -> e.findViewById(R.id.btnEditImageSave).performClick());
        // The editor writes the edited picture to the extra_output path, and that file is what
        // gets uploaded.
        assertTrue(new File(edit.getStringExtra("extra_output")).length() > 0);
        awaitUpload(a, "edited");
    }

    @Test
    public void toastLoadingAndLocation() {
        MessageWebActivity a = open();
        // The text arrives percent-encoded in UTF-8 and is decoded before the centred toast shows
        // it.
        go(a, "ihjics://show_toast?text=%E4%BD%A0%E5%A5%BD");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        go(a, "ihjics://show_loading?text=%E7%A8%8D%E7%AD%89");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // hide_loading closes the same dialog that show_loading opened.
        go(a, "ihjics://hide_loading");
        assertFalse(loading.isShowing());

        go(a, "ihjics://get_location?cb=located");
        // The callback carries the place in the form {lat:..,lon:..}, and the place is also saved
        // to Account.
        waitUntil(() -> "javascript:located('{lat:39.915,lon:116.404}')".equals(last(a)));
        assertEquals("39.915", Account.getLocation(app())[0]);
        go(a, "http://other.example/x");
        // After navigating to another site, get_location no longer calls back, so the last URL is
        // unchanged.
        go(a, "ihjics://get_location?cb=located");
        ShadowLooper.idleMainLooper();
        assertEquals("http://other.example/x", last(a));
    }

    @Test
    public void shareCallsBackAfterSharing() {
        login();
        MessageWebActivity a = open();
        go(a, "ihjics://ihjshare?link=/page/x&title=T&des=D&imageurl=&cb=shared");
        // The share board is shown in a popup window. Its first item is clicked, and the callback
        // reports '1' and the uid.
        waitUntil(() -> shadowOf((Application) app()).getLatestPopupWindow() != null);
        ViewGroup board = (ViewGroup) shadowOf((Application) app()).getLatestPopupWindow().getContentView();
        ((ViewGroup) board.getChildAt(0)).getChildAt(0).performClick();
        waitUntil(() -> "javascript:shared('1','u1001')".equals(last(a)));
    }

    @Test
    public void paymentIsNeverPaidHere() {
        MessageWebActivity a = open();
        go(a, "ihjics://payment?orderId=o1&total=100&body=b&notify=http://n.example&cb=paid");
        // Building the pay entry screen is enough for the page to be called back with 'fail'.
        Robolectric.buildActivity(WXPayEntryActivity.class, started(a, WXPayEntryActivity.class)).setup();
        waitUntil(() -> "javascript:paid('fail')".equals(last(a)));
    }

    @Test
    public void privateMessageOpensChatUnlessItIsMe() {
        login();
        MessageWebActivity a = open();
        go(a, "ihjics://ihjmessage?uid=u1001");
        // The user's own uid only toasts. A user already stored locally opens the chat at once.
        assertEquals("sorry,不能给自己发私信", ShadowToast.getTextOfLatestToast());
        UserModel known = new UserModel();
        known.setMyid(UID);
        known.setUserid("u2002");
        UserDBManager.getInstance(app()).saveOne(known);
        go(a, "ihjics://ihjmessage?uid=u2002");
        assertEquals("u2002", started(a, ProviderMessageActivity.class).getStringExtra("targetId"));
        go(a, "ihjics://ihjmessage?uid=p102");
        Intent[] chat = new Intent[1];
        // p102 is not stored locally, so its chat opens only after a lookup, and this waits for
        // it.
        waitUntil(() -> (chat[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("p102", chat[0].getStringExtra("targetId"));
        go(a, "ihjics://ihjmessage?uid=u999");
        // An id that the lookup cannot resolve ends in the failure toast.
        waitUntil(() -> "Sorry,获取用户信息失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginCallsBackWithUid() {
        MessageWebActivity a = open();
        go(a, "ihjics://ihjlogin?cb=loggedIn");
        Intent loginScreen = started(a, UserLoginActivity.class);
        login();
        // Result code 8 from the login screen calls back with the uid. Once signed in, a later
        // login command calls back at once without a login screen.
        shadowOf(a).receiveResult(loginScreen, 8, null);
        assertEquals("javascript:loggedIn('uid','u1001')", last(a));
        go(a, "ihjics://ihjlogin?cb=again");
        assertEquals("javascript:again('uid','u1001')", last(a));
    }

    @Test
    public void timeAndDistrictPickersCallBack() {
        MessageWebActivity a = open();
        go(a, "ihjics://select_time?c=timed");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> last(a).matches("javascript:timed\\('\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d'\\)"));

        go(a, "ihjics://select_district?cb=district");
        answer(a, started(a, DistrictActivity.class), DistrictActivity.class, d -> {
            AdapterView<?> list = d.findViewById(R.id.lvDistrict);
            // Each click on the first row goes one level deeper: province, city, then district.
            // The names come back joined by spaces.
            for (int level = 0; level < 3; level++) {
                list.performItemClick(null, 0, 0);
            }
        });
        assertEquals("javascript:district('北京市 北京市 东城区')", last(a));
    }

    @Test
    public void tabPagesCloseWithTheirResultOrOpenTheirScreen() {
        login();
        String[] pages = {"index_home", "index_service", "index_sns", "index_my"};
        // Each result code belongs to the page at the same index, and each of these pages closes
        // its screen with that code.
        int[] results = {122, 124, 123, 125};
        for (int i = 0; i < pages.length; i++) {
            MessageWebActivity a = open();
            go(a, "ihjics://" + pages[i]);
            assertTrue(a.isFinishing());
            assertEquals(results[i], shadowOf(a).getResultCode());
        }
        MessageWebActivity a = open();
        go(a, "ihjics://index_message");
        started(a, PrivateMessageActivity.class);
        // An action passed to index_service calls back with c before its screen opens. "add" opens
        // provider selection, and "detail" opens the provider named by param.
        go(a, "ihjics://index_service?action=add&param=x&c=added");
        assertEquals("javascript:added()", last(a));
        started(a, ProviderSelectActivity.class);
        go(a, "ihjics://index_service?action=detail&param=p101&c=shown");
        assertEquals("p101", ((ProviderModel) started(a, ProviderDetailActivity.class).getSerializableExtra("pm")).getPid());
    }

    @Test
    public void scanCallsBackWithTypeAndResult() {
        MessageWebActivity a = open();
        go(a, "ihjics://ihjscan?c=scanned&type=qr");
        // Result code 110 with a "result" extra calls back with the scan type and the scanned
        // text.
        shadowOf(a).receiveResult(started(a, MipcaActivityCapture.class), 110, new Intent().putExtra("result", "abc"));
        assertEquals("javascript:scanned('qr','abc')", last(a));
    }

    @Test
    public void userCenterOpensSettingsOrWhenLoggedInItsPages() {
        MessageWebActivity a = open();
        go(a, "ihjics://user_center?action=setting");
        started(a, SettingActivity.class);
        go(a, "ihjics://user_center?action=info&param=&c=centre");
        // Signed out, "info" starts nothing. Only the settings action works without a login.
        assertNull(shadowOf(a).getNextStartedActivity());
        login();
        go(a, "ihjics://user_center?action=info&param=&c=centre");
        assertEquals("javascript:centre()", last(a));
        started(a, UserInfoActivity.class);
        go(a, "ihjics://user_center?action=order&param=&c=centre");
        // "order" opens a new web screen on the orders page instead of a native screen.
        assertEquals("http://ecommerce.portal.example/index.php?app=buyer_order&m=1",
                started(a, MessageWebActivity.class).getStringExtra("url"));
        go(a, "ihjics://user_center?action=feedback&param=&c=centre");
        started(a, CustomActivity.class);
    }

    @Test
    public void pageTitleComesFromThePageAndUnknownCommandsAreIgnored() {
        MessageWebActivity a = open();
        ((MessageWebActivity.InJavaScriptLocalObj) shadowOf(web(a)).getJavascriptInterface("local_obj")).getTitle("社区活动");
        assertEquals("社区活动", text(a, R.id.txtWebTitle));
        String before = last(a);
        go(a, "ihjics://unknown?x=1");
        assertEquals(before, last(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
