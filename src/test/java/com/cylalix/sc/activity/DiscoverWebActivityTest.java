/*
 * Drives DiscoverWebActivity through its WebView. Tests read the last URL the shadow WebView
 * loaded, and they feed page navigations through helpers shared with MessageWebActivityTest. Each
 * page command is triggered as a URL in the app's own scheme and checked by the screen, result,
 * Toast or JavaScript call it produces. Every test starts with a token but logged out. Tests that
 * need a user call login before open, because the page URL, with uid and position, is built when
 * the activity starts.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.login;
import static com.cylalix.sc.TestSupport.picture;
import static com.cylalix.sc.TestSupport.waitUntil;
import static com.cylalix.sc.activity.MessageWebActivityTest.answer;
import static com.cylalix.sc.activity.MessageWebActivityTest.awaitUpload;
import static com.cylalix.sc.activity.MessageWebActivityTest.backGoesBackThenCloses;
import static com.cylalix.sc.activity.MessageWebActivityTest.go;
import static com.cylalix.sc.activity.MessageWebActivityTest.last;
import static com.cylalix.sc.activity.MessageWebActivityTest.started;
import static com.cylalix.sc.activity.MessageWebActivityTest.text;
import static com.cylalix.sc.activity.MessageWebActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.sdk.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DiscoverWebActivityTest extends TestSupport.WithToken {

    private static DiscoverWebActivity open(String url) {
        // title and url are the two extras the activity reads. Each call builds and fully starts a
        // new activity.
        Intent i = new Intent(app(), DiscoverWebActivity.class).putExtra("title", "发现").putExtra("url", url);
        return Robolectric.buildActivity(DiscoverWebActivity.class, i).setup().get();
    }

    @Test
    public void pageGetsUserAndPlaceAndSnsRootOffersPublishing() {
        // Input that is not a web address is replaced by a default page. An empty uid and a zero
        // position are still appended to it.
        assertEquals("http://www.baidu.com?uid=&lat=0&lon=0", last(open("not a url")));
        login();
        // The saved position is read when the page URL is built, so it is stored before open.
        Account.saveLocation(app(), 39.9, 116.4);
        DiscoverWebActivity a = open("http://sns.portal.example");
        assertEquals("http://sns.portal.example?uid=u1001&lat=39.9&lon=116.4", last(a));
        assertEquals("发现", text(a, R.id.txtWebTitle));
        View set = a.findViewById(R.id.btnWebSet);
        assertEquals(View.VISIBLE, set.getVisibility());
        set.performClick();
        Intent publish = started(a, DiscoverWebActivity.class);
        assertEquals("http://sns.portal.example/story/publish", publish.getStringExtra("url"));
        // Result code 20 from the publish screen makes the page reload once.
        shadowOf(a).receiveResult(publish, 20, null);
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());

        // A load error switches to the bundled error page.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "", "");
        assertEquals("file:///android_asset/error.html", last(a));
        View pull = a.findViewById(R.id.webView1);
        // A down at y 0, moves to y 100 and y 1000, and an up at y 1000 form a long downward pull.
        // The pull reloads the page that failed.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        waitUntil(() -> "http://sns.portal.example".equals(last(a)));

        backGoesBackThenCloses(a);
    }

    @Test
    public void uploadImagePicksUploadsAndCallsBack() throws Exception {
        // The picture must exist before the picker opens, because the picker looks in the Pictures
        // folder.
        picture("d.png");
        DiscoverWebActivity a = open("http://sns.portal.example/story");
        // action is the upload path, and cb names the JavaScript callback that awaitUpload waits
        // to see called.
        go(a, "ihjics://upload_image?action=/interface/upload/web&cb=uploaded");
        answer(a, started(a, SelectPictureActivity.class), SelectPictureActivity.class, MessageWebActivityTest::pickFirst);
        awaitUpload(a, "uploaded");
    }

    @Test
    public void toastLocationImagesAndShare() {
        DiscoverWebActivity a = open("http://sns.portal.example/story");
        go(a, "ihjics://show_toast?text=%E4%BD%A0%E5%A5%BD");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        go(a, "ihjics://get_location?cb=located");
        // The answer is delivered later through the main looper, hence waitUntil rather than an
        // immediate check.
        waitUntil(() -> "javascript:located('{lat:39.915,lon:116.404}')".equals(last(a)));
        go(a, "ihjics://show_images?o=m1&i=0&t=sechand");
        Intent images = started(a, ImgViewPagerActivity.class);
        // t selects the site host and o the media id. The image list holds String arrays whose
        // first element is the image URL.
        assertEquals("http://sechand.portal.example/media/m1?source=1",
                ((ArrayList<String[]>) images.getSerializableExtra("al")).get(0)[0]);

        go(a, "ihjics://ihjshare?link=/page/x&title=T&des=D&imageurl=/img/a.png&cb=shared");
        // The share board is a popup window. Its first button in the first row completes a share,
        // which the test sees only as a success toast.
        waitUntil(() -> shadowOf((Application) app()).getLatestPopupWindow() != null);
        ViewGroup board = (ViewGroup) shadowOf((Application) app()).getLatestPopupWindow().getContentView();
        ((ViewGroup) board.getChildAt(0)).getChildAt(0).performClick();
        waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Sharing does not call the shared callback: the last loaded URL is still the earlier
        // location answer.
        assertEquals("javascript:located('{lat:39.915,lon:116.404}')", last(a));
        go(a, "http://other.example/page"); // outside the community's sites: no location
        go(a, "ihjics://get_location?cb=located");
        ShadowLooper.idleMainLooper();
        assertEquals("http://other.example/page", last(a));
    }

    @Test
    public void messageOpensChatDirectlyAndLoginCallsBackOnlyWhenLoggedIn() {
        login();
        DiscoverWebActivity a = open("http://sns.portal.example/story");
        go(a, "ihjics://ihjmessage?uid=u1001");
        // Messaging the signed-in user's own uid is refused with a toast.
        assertEquals("sorry,不能给自己发私信", ShadowToast.getTextOfLatestToast());
        go(a, "ihjics://ihjmessage?uid=u999");
        // Any other uid opens the chat screen directly, with that uid as targetId.
        assertEquals("u999", started(a, ProviderMessageActivity.class).getStringExtra("targetId"));

        String before = last(a);
        go(a, "ihjics://ihjlogin?cb=loggedIn");
        Intent loginScreen = started(a, UserLoginActivity.class);
        // Result code 0 leaves the page untouched. Only code 8 calls the callback, with the key
        // "uid" and the stored uid.
        shadowOf(a).receiveResult(loginScreen, 0, null);
        assertEquals(before, last(a));
        shadowOf(a).receiveResult(loginScreen, 8, null);
        assertEquals("javascript:loggedIn('uid','u1001')", last(a));
    }

    @Test
    public void telephoneAsksThenCallsAndGoBackReturnsFromAnyHost() {
        DiscoverWebActivity a = open("http://sns.portal.example/story");
        // The number is shown in a confirm dialog, and only the positive button dials. The
        // brackets are stripped, so "(010)8000" becomes "tel:0108000".
        go(a, "tel:(010)8000");
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.positiveButton).performClick();
        assertEquals("tel:0108000", shadowOf(a).getNextStartedActivity().getDataString());

        // A link with a back parameter finishes the activity on any host. It returns result code
        // 20 with the sid value; cb is not checked here.
        go(a, "http://other.example/go?back&sid=s1&cb=done");
        assertTrue(a.isFinishing());
        assertEquals(20, shadowOf(a).getResultCode());
        assertEquals("s1", shadowOf(a).getResultIntent().getStringExtra("sid"));
    }

    @Test
    public void titleComesFromThePageAndUnknownCommandsAreIgnored() {
        DiscoverWebActivity a = open("http://sns.portal.example/story");
        ((DiscoverWebActivity.InJavaScriptLocalObj) shadowOf(web(a)).getJavascriptInterface("local_obj")).getTitle("邻里圈");
        ShadowLooper.idleMainLooper();
        assertEquals("邻里圈", text(a, R.id.txtWebTitle));
        String before = last(a);
        // An unknown command loads nothing and starts nothing.
        go(a, "ihjics://unknown?x=1");
        assertEquals(before, last(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
