/*
 * Exercises CityActivity and CommunitySelectActivity against the backend as the signed-in user.
 * The tests cover the city lists, paging when a list reaches its end, a retry after a failed page,
 * the final "no more" toast, and a pick that travels from city to community and back as activity
 * results. Failures are provoked by pointing the host property at port 1, and the real host is
 * restored afterwards so later requests succeed.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.db.MyDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CityActivityTest extends TestSupport.SignedIn {

    /** Shows the list's last row and stops scrolling there, as a fling to the end does. */
    private static void scrollToEnd(ListView lv, AbsListView.OnScrollListener listener) {
        // tall enough to show every row, so the last one is visible
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        // The exact 10000-pixel height lays out every row at once. That makes the last-visible
        // assertion hold, and the activity's end-of-list check sees the last row.
        lv.layout(0, 0, 480, 10000);
        assertEquals(lv.getCount() - 1, lv.getLastVisiblePosition());
        // No real fling happens under Robolectric, so the activity's onScroll listener is called
        // directly with IDLE.
        listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static void waitToast(String toast) {
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void seeCitiesAndMore() throws Exception {
        CityActivity a = Robolectric.buildActivity(CityActivity.class,
                new Intent(app(), CityActivity.class).putExtra("community_id", "c101")).setup().get();
        // The location label showing the city means the first data has arrived.
        waitUntil(() -> "北京".contentEquals(((TextView) a.findViewById(R.id.mLocTv)).getText()));
        ListView open = a.findViewById(R.id.mDredgeLv);
        ListView all = a.findViewById(R.id.mAllCityLv);
        assertEquals(3, open.getAdapter().getCount()); // 北京, 上海, 杭州
        assertEquals(1, all.getFooterViewsCount()); // 12 cities: two pages
        // The adapter count includes the loading footer, so 11 means 10 cities plus one footer
        // row.
        assertEquals(11, all.getAdapter().getCount());

        String host = System.getProperty("sc.host");
        System.setProperty("sc.host", "http://127.0.0.1:1"); // the first request for more fails
        scrollToEnd(all, a.onScroll);
        // Polls the handler queue instead of using waitUntil, so the failure message is only
        // queued here and not yet handled. The host is restored before the looper runs it, so the
        // next request reaches the backend. The wait is at most 500 x 20 ms = 10 s.
        for (int i = 0; i < 500 && !a.mhandler.hasMessages(CityActivity.GET_CITYBYPAGE_FAIL); i++) Thread.sleep(20);
        System.setProperty("sc.host", host);
        ShadowLooper.idleMainLooper();
        scrollToEnd(all, a.onScroll);
        // The retry loads the second page: 12 cities plus the footer gives 13.
        waitUntil(() -> all.getAdapter().getCount() == 13);
        scrollToEnd(all, a.onScroll);
        // A third scroll finds no more cities, which shows the toast and removes the footer.
        waitToast("没有更多了");
        assertEquals(0, all.getFooterViewsCount());
    }

    @Test
    public void cityListFailure() {
        String host = System.getProperty("sc.host");
        System.setProperty("sc.host", "http://127.0.0.1:1");
        try {
            // No community_id extra is passed; only the failure toast is checked.
            Robolectric.buildActivity(CityActivity.class, new Intent(app(), CityActivity.class)).setup();
            waitToast("获取城市信息失败");
        } finally {
            System.setProperty("sc.host", host);
        }
    }

    @Test
    public void pickCityThenCommunity() {
        CityActivity a = Robolectric.buildActivity(CityActivity.class,
                new Intent(app(), CityActivity.class).putExtra("community_id", "c101")).setup().get();
        ListView open = a.findViewById(R.id.mDredgeLv);
        // A non-null adapter means the open-city list has been filled.
        waitUntil(() -> open.getAdapter() != null);
        shadowOf(open).performItemClick(0);
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is used to build the second activity by hand.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CommunitySelectActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("北京", pick.getStringExtra("cityName"));
        assertEquals("c101", pick.getStringExtra("community_id"));

        CommunitySelectActivity c = Robolectric.buildActivity(CommunitySelectActivity.class, pick).setup().get();
        ListView lv = c.findViewById(R.id.community_list);
        waitUntil(() -> lv.getAdapter().getCount() == 10);
        // mine (c101, first) is ticked
        assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.community_img).getVisibility());
        assertEquals(View.GONE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.community_img).getVisibility());
        scrollToEnd(lv, c.onScroll);
        shadowOf(lv).performItemClick(10); // the loading row: nothing happens
        // With no footer left, all 13 rows are communities.
        waitUntil(() -> lv.getAdapter().getCount() == 13 && lv.getFooterViewsCount() == 0);
        scrollToEnd(lv, c.onScroll);
        waitToast("没有更多了");

        assertEquals("绿城小区", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.community)).getText().toString());
        shadowOf(lv).performItemClick(1);
        waitUntil(c::isFinishing);
        // The community screen finishes with result code 108 and the chosen id.
        assertEquals(108, shadowOf(c).getResultCode());
        Intent chosen = shadowOf(c).getResultIntent();
        assertEquals("c102", chosen.getStringExtra("community_id"));
        // The choice is also saved to the user's local record, not only returned.
        assertEquals("绿城小区", MyDBManager.getInstance(app()).getMyInfo(UID).getCommunity());

        // The city screen receives the community screen's actual result. It passes on code 108
        // with the community name and finishes, ending the chain.
        shadowOf(a).receiveResult(pick, 108, chosen);
        assertEquals(108, shadowOf(a).getResultCode());
        assertEquals("绿城小区", shadowOf(a).getResultIntent().getStringExtra("community"));
        assertTrue(a.isFinishing());
    }
}
