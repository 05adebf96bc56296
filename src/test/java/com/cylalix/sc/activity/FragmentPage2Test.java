/*
 * Robolectric tests of the providers tab of MainActivity with a signed-in user. They cover the
 * list of followed providers and where each row leads, unread badges on rows and on the tab, and
 * the title's add button with the results it gets back. They also cover the reload on resume when
 * FragmentPage2.NEEDREFRESH is set. Every test expects the backend to return three followed
 * providers, with p102 at row 2. Loads are asynchronous, so counts are awaited with waitUntil, and
 * broadcast effects are flushed by idling the main looper.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static com.cylalix.sc.activity.MainActivityTest.next;
import static com.cylalix.sc.activity.MainActivityTest.tab;
import static com.cylalix.sc.activity.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.ProviderSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The providers tab (FragmentPage2), inside MainActivity, signed in. */
@RunWith(RobolectricTestRunner.class)
public class FragmentPage2Test extends TestSupport.SignedIn {

    /**
     * Static fields on MainActivity and FragmentPage2 keep their values past a single test, so
     * they are put back before each one.
     */
    @Before
    public void setUp() {
        MainActivity.curFragmentPage = 0;
        FragmentPage2.NEEDREFRESH = false;
        ProviderDBManager db = ProviderDBManager.getInstance(app());
        // Each locally followed provider has its unread count cleared and is then unfollowed, so
        // rows added by an earlier test cannot change the counts.
        for (ProviderModel pm : db.findMyFollowProvider(UID)) { // only the server's follows count
            db.clearProviderUnreadcount(UID, pm.getPid());
            db.unFollowProvider(UID, pm.getPid());
        }
    }

    private static ListView list(MainActivity a) {
        return (ListView) tab(a, "2").findViewById(R.id.lvTab2);
    }

    /**
     * Builds a fresh row view from the adapter and passes the position as both position and id, so
     * the click listener gets the same index whichever one it reads.
     */
    private static void clickRow(ListView l, int position) {
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
    }

    @Test
    public void listsFollowedProvidersAndOpensThem() {
        TestSupport.Recorder r = new TestSupport.Recorder();
        new ProviderSDK(app(), r).setFollow("p105"); // a web provider
        // Waits for the follow call to answer before the app opens, so the tab's first load
        // already includes p105.
        r.await(122);
        MainActivity a = MainActivityTest.open();
        a.findViewById(R.id.tab2).performClick();
        ListView l = list(a);
        waitUntil(() -> l.getCount() == 4);
        String pids = "";
        for (int i = 0; i < 4; i++) {
            pids += ((ProviderModel) l.getItemAtPosition(i)).getPid() + " ";
        }
        // The newly followed p105 comes after the three server follows, at index 3.
        assertEquals("p101 p107 p102 p105 ", pids);
        assertEquals("绿城物业客服", text(l.getAdapter().getView(2, null, l), R.id.proname));
        clickRow(l, 2);
        assertEquals("p102", next(a, ProviderMessageActivity.class).getStringExtra("pid"));
        clickRow(l, 3);
        // Row 3 is a web provider, so it opens the web page screen with a URL on the configured
        // host, its title and the pid, while row 2 passed only the pid.
        Intent web = next(a, MessageWebActivity.class);
        assertEquals(Config.getUrlHost() + "/page/activity", web.getStringExtra("url"));
        assertEquals("社区活动中心", web.getStringExtra("title"));
        assertEquals("p105", web.getStringExtra("pid"));
    }

    @Test
    public void newMessagesShowOnRowsAndTab() {
        MainActivity a = MainActivityTest.open();
        ListView l = list(a);
        waitUntil(() -> l.getCount() == 3);
        // Stores new messages for p102 and announces them with the broadmess broadcast; idling the
        // main looper runs the receiver and its UI updates before the badges are read.
        MainActivityTest.provider("p102", 200, 1, 4);
        a.sendBroadcast(new Intent("broadmess").putExtra("index", "provider"));
        ShadowLooper.idleMainLooper();
        assertEquals("4", text(a.getWindow().getDecorView(), R.id.tab2_tip));
        View row = l.getAdapter().getView(2, null, l);
        assertEquals("4", text(row, R.id.protip));
        assertEquals("你好", text(row, R.id.proword));
        // The unread count is cleared before the logout broadcast, so once that broadcast is
        // handled the tab badge has nothing left to show.
        ProviderDBManager.getInstance(app()).clearProviderUnreadcount(UID, "p102");
        a.sendBroadcast(new Intent("broadmess").putExtra("logout", "1"));
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivityTest.shown(a.getWindow().getDecorView(), R.id.tab2_tip));
    }

    @Test
    public void addButtonAndReturnedResults() {
        MainActivity a = MainActivityTest.open();
        a.findViewById(R.id.tab2).performClick();
        waitUntil(() -> list(a).getCount() == 3);
        View add = tab(a, "2").findViewById(R.id.btnTab2TitleRight);
        add.performClick();
        // The selector's answer with result code 30 and a pid opens that provider's message
        // screen.
        shadowOf(a).receiveResult(next(a, ProviderSelectActivity.class), 30, new Intent().putExtra("pid", "p107"));
        assertEquals("p107", next(a, ProviderMessageActivity.class).getStringExtra("pid"));
        add.performClick();
        // Coming back with result code 122 and no data switches MainActivity to tab 1 instead.
        shadowOf(a).receiveResult(next(a, ProviderSelectActivity.class), 122, null);
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivityTest.visible(a, "1"));
    }

    @Test
    public void followElsewhereRefreshesOnReturn() {
        // Built through a controller, not MainActivityTest.open, so the test can pause and resume
        // this same instance.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class)).setup();
        waitUntil(() -> list(c.get()).getCount() == 3);
        long end = System.currentTimeMillis() + 1000; // the second sync (after login) is done
        waitUntil(() -> System.currentTimeMillis() > end);
        MainActivityTest.provider("p103", 200, 1, 0); // followed on the detail screen
        FragmentPage2.NEEDREFRESH = true;
        c.pause().resume();
        // No wait follows the resume: with NEEDREFRESH set, the reload has already finished when
        // resume returns, and the flag is cleared once used.
        assertEquals(4, list(c.get()).getCount());
        assertFalse(FragmentPage2.NEEDREFRESH);
    }
}
