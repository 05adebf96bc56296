/*
 * Robolectric tests of the "my" tab of MainActivity. They cover the logged-out prompt, the profile
 * with its avatar, the first-run guide and entries, the new-points dot, the feedback reply badge
 * with its notification, and the shop pages. This class starts signed out: setUp starts the
 * backend, and each test that needs a user calls login() before opening the app. Each entry is
 * checked through the intent it starts and that intent's extras.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.login;
import static com.cylalix.sc.TestSupport.waitUntil;
import static com.cylalix.sc.activity.MainActivityTest.next;
import static com.cylalix.sc.activity.MainActivityTest.shown;
import static com.cylalix.sc.activity.MainActivityTest.tab;
import static com.cylalix.sc.activity.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.FragmentPage4Pop;
import com.cylalix.sc.db.SettingDBManager;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.share.CustomShareBoard;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** The "my" tab, inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPage4Test extends TestSupport {

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Reset because MainActivity keeps the current page in a static field across tests.
        MainActivity.curFragmentPage = 0;
    }

    private static MainActivity openMy() {
        MainActivity a = MainActivityTest.open();
        a.findViewById(R.id.tab4).performClick();
        return a;
    }

    private static View my(MainActivity a) {
        return tab(a, "4");
    }

    @Test
    public void loggedOutOffersLogin() {
        MainActivity a = openMy();
        assertEquals("点击头像登录", text(my(a), R.id.myAccount));
        // Four entries that need an account stay hidden while signed out.
        for (int id : new int[] {R.id.rlSuggest, R.id.myshare, R.id.myshop, R.id.point_message}) {
            assertFalse(shown(my(a), id));
        }
        my(a).findViewById(R.id.myicon).performClick();
        next(a, UserLoginActivity.class);
    }

    @Test
    public void loggedInShowsProfileGuideAndEntries() {
        login();
        MainActivity a = openMy();
        // The profile name arrives from the backend after the tab opens, so it is awaited.
        waitUntil(() -> "张小明".equals(text(my(a), R.id.myAccount)));
        for (int id : new int[] {R.id.rlSuggest, R.id.myshare, R.id.myshop, R.id.point_message}) {
            assertTrue(shown(my(a), id));
        }
        String avatar = Config.getUrlHost() + "/avatar/" + UID;
        // The avatar comes from the configured host with the user's id; its bitmap landing in the
        // image loader's memory cache shows the load is done.
        waitUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(avatar,
                ImageLoader.getInstance().getMemoryCache()).isEmpty());
        assertTrue(shadowOf((Application) app()).getLatestPopupWindow() instanceof FragmentPage4Pop);
        assertEquals("false", Account.getString(a, "fragment4_isfirst"));

        my(a).findViewById(R.id.myicon).performClick();
        Intent info = next(a, UserInfoActivity.class);
        // The nickname returned from the profile screen replaces the label at once, with no reload
        // in between.
        shadowOf(a).receiveResult(info, 50, new Intent().putExtra("nickname", "小明"));
        assertEquals("小明", text(my(a), R.id.myAccount));
        my(a).findViewById(R.id.my_homepage).performClick();
        // The homepage URL carries the user's id twice, as the page member and as userid, with
        // owner=1.
        assertEquals("http://sns.portal.example/member/" + UID + "?owner=1&userid=" + UID,
                next(a, MessageWebActivity.class).getStringExtra("url"));
        my(a).findViewById(R.id.myorder).performClick();
        assertTrue(next(a, MessageWebActivity.class).getStringExtra("url").contains("app=buyer_order"));
        my(a).findViewById(R.id.my_message).performClick();
        next(a, PrivateMessageActivity.class);
        my(a).findViewById(R.id.setting).performClick();
        next(a, SettingActivity.class);
        my(a).findViewById(R.id.myshare).performClick();
        assertTrue(shadowOf((Application) app()).getLatestPopupWindow() instanceof CustomShareBoard);
    }

    @Test
    public void newPointsShowDotUntilOpened() {
        login();
        // Checking in creates a points record; point_time is then set back far enough that the
        // record counts as new when the tab opens.
        new UserSDK(app(), null).checkin(); // a new points record
        SettingDBManager.getInstance(app()).saveSetting("point_time", "2000-01-01 00:00:00");
        MainActivity a = openMy();
        waitUntil(() -> shown(my(a), R.id.point_circle));
        my(a).findViewById(R.id.mypoint).performClick();
        assertFalse(shown(my(a), R.id.point_circle));
        String saved = SettingDBManager.getInstance(app()).getSetting("point_time");
        // Proves only that the stored time moved on from the seeded one: it starts with 20 but no
        // longer with 2000.
        assertTrue(saved.startsWith("20") && !saved.startsWith("2000"));
        assertTrue(next(a, MessageWebActivity.class).getStringExtra("url")
                .startsWith("http://pointmall.portal.example/point/record?timestemp="));
    }

    @Test
    public void feedbackReplyShowsBadgeAndNotification() throws Exception {
        login();
        // One developer reply is written to the feedback conversation file before the tab opens,
        // so the tab finds it on its first check; try-with-resources closes the stream before
        // that.
        try (FileOutputStream out = new FileOutputStream(app().getFilesDir() + "/umeng_fb_conversation.json")) {
            out.write("[{\"content\":\"已处理\",\"type\":\"dev_reply\"}]".getBytes("UTF-8"));
        }
        MainActivity a = openMy();
        assertEquals("1", text(my(a), R.id.rlSuggest_tv));
        assertTrue(shown(my(a), R.id.rlSuggest_tv));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.tab4_tip));
        // The first posted notification carries the reply: a fixed title and the reply's content
        // as its text.
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("您收到了新的反馈", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("已处理", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        my(a).findViewById(R.id.rlSuggest).performClick();
        next(a, CustomActivity.class);
        // Opening the feedback screen hides the badge and stores SuggestNumber as an empty string.
        assertFalse(shown(my(a), R.id.rlSuggest_tv));
        assertEquals("", Account.getString(a, "SuggestNumber"));
    }

    @Test
    public void shopPagesOpenAsTheShopSite() {
        login();
        MainActivity a = openMy();
        my(a).findViewById(R.id.mycar).performClick();
        Intent cart = next(a, MessageWebActivity.class);
        // The cart intent is started in a real MessageWebActivity to inspect its WebView: shop
        // pages do not carry the app's own user agent.
        MessageWebActivity shop = Robolectric.buildActivity(MessageWebActivity.class, cart).setup().get();
        assertFalse(MessageWebActivityTest.web(shop).getSettings().getUserAgentString().contains(Config.user_Agent));
        // A goods page on the same shop host loads inside the same screen, so it becomes the last
        // URL loaded.
        String goods = cart.getStringExtra("url").replace("app=cart", "app=goods&id=7");
        MessageWebActivityTest.go(shop, goods);
        assertEquals(goods, MessageWebActivityTest.last(shop));
    }
}
