/*
 * Tests the chat screen for both kinds of partner: another resident, opened with the extra
 * "targetId", and a provider, opened with "pid". Helpers sign up a second resident through the
 * backend's HTTP interface, have partners send messages through the backend replacement, follow
 * providers after fetching them, and write past messages straight into the message database. Every
 * chat's controller is kept in opened so tearDown can pause it. row() lays the list out at a fixed
 * size so rows exist as children. Most checks poll with waitUntil because replies arrive from
 * other threads.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.adapter.MessageItemAdapter;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.customview.TrueWordSelectDialog;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.util.HttpUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProviderMessageActivityTest extends TestSupport.SignedIn {

    /** Chats opened by a test; paused after it so their 10 s polls stop. */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Pausing stops a chat's poll; resuming restarts it, which the offline send test
            // relies on.
            c.pause();
        }
        // The list is cleared so the next test does not pause controllers of earlier tests again.
        opened.clear();
    }

    static String get(String path) {
        // Makes a blocking request through the app's own HTTP helper to the current host and
        // returns the response body as it is.
        return HttpUtil.doHttpGet(Config.getUrlHost() + path);
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A second resident (social sign-up), named 小红, female. */
    static String friend() throws Exception {
        // A token for a separate device id is fetched first, then a social sign-in with that token
        // returns the account id.
        String token = new JSONObject(get("/interface/token?did=friend")).getString("access_token");
        // The nickname is URL-encoded before being set, because it is not ASCII.
        String id = new JSONObject(get("/interface/user/signin?access_token=" + token
                + "&did=friend&lt=weixin&openid=friend1")).getString("id");
        get("/interface/user/set?uid=" + id + "&nickname=" + enc("小红") + "&gender=true");
        return id;
    }

    /** Another user or a provider sends a text through the backend replacement. */
    static void send(String from, String to, String text) throws Exception {
        get("/stub/send?from=" + from + "&to=" + to + "&content=" + enc(text));
    }

    /** Stores the provider as fetched and follows it locally. */
    static void follow(String pid) {
        TestSupport.Recorder r = new TestSupport.Recorder();
        new ProviderSDK(app(), r).getProvider(pid);
        // Waiting for message 118 ensures the fetched record is stored before followProvider marks
        // it.
        r.await(118);
        ProviderDBManager.getInstance(app()).followProvider(UID, pid);
    }

    /** Stores a message of the conversation as if fetched before. */
    static void stored(String tid, String owner, String type, String content, long sendAt) {
        MessageModel m = new MessageModel();
        // The msgid joins the owner and the time, so two stored messages from the same owner need
        // different times to stay distinct.
        m.setMsgid("m" + owner + sendAt);
        m.setOwner(owner);
        // The target is the other side: the partner when the user wrote the message, the user
        // otherwise.
        m.setTarget(owner.equals(UID) ? tid : UID);
        m.setContent(content);
        m.setContent_type(type);
        m.setRead_at("0");
        m.setSend_at(String.valueOf(sendAt));
        m.setBelong(UID);
        m.setLocid("");
        MessageDBManager.getInstance(app()).SaveMessageList(UID, tid, Arrays.asList(m));
    }

    static ProviderMessageActivity open(String extra, String id) {
        Intent i = new Intent(app(), ProviderMessageActivity.class).putExtra(extra, id);
        // setup runs create, start and resume, so the chat is already polling when its controller
        // is registered.
        ActivityController<ProviderMessageActivity> c = Robolectric.buildActivity(ProviderMessageActivity.class, i).setup();
        opened.add(c);
        return c.get();
    }

    static ListView list(Activity a) {
        // The pull-to-refresh wrapper holds the real ListView, whose adapter is the
        // MessageItemAdapter.
        return ((PullToRefreshListView) a.findViewById(R.id.msglistview)).getRefreshableView();
    }

    static MessageItemAdapter adapter(Activity a) {
        return (MessageItemAdapter) list(a).getAdapter();
    }

    /** Row i as the list lays it out. */
    static View row(Activity a, int i) {
        ListView l = list(a);
        // The list is measured and laid out at 480x4000 so enough rows become children. Children
        // are counted from the first visible position, so row i is child i minus that position.
        l.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 4000);
        return l.getChildAt(i - l.getFirstVisiblePosition());
    }

    static MessageModel last(Activity a) {
        // The last adapter item is the newest message. On an empty adapter this asks for position
        // -1.
        return adapter(a).getMessageModel(adapter(a).getCount() - 1);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static PopupWindow popup() {
        // Popup windows are tracked by the application's shadow, not by the activity.
        return shadowOf((Application) app()).getLatestPopupWindow();
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Runs a view animation to its end, as drawing would. */
    static void finishAnimation(View v) {
        // Starting at time 0 and then jumping to 60000, far past any duration, ends the animation,
        // so its end handling runs and the final visibility applies.
        v.getAnimation().getTransformation(0, new Transformation());
        v.getAnimation().getTransformation(60000, new Transformation());
    }

    static ProviderMessageActivity openFriend(String friend) {
        ProviderMessageActivity a = open("targetId", friend);
        // The title turns to 小红 once the partner's profile has been fetched, which marks the chat
        // as loaded.
        waitUntil(() -> "小红".equals(text(a, R.id.txtProviderTitle)));
        return a;
    }

    @Test
    public void userChatOpensWithNameGenderInputBarAndClearsUnread() throws Exception {
        String f = friend();
        UserModel um = new UserModel();
        um.setMyid(UID);
        um.setUserid(f);
        // The stored entry has an old name and 3 unread; opening the chat must zero that count at
        // once.
        um.setNickname("旧名");
        um.setUnreadcount(3);
        UserDBManager.getInstance(app()).saveOne(um);
        send(f, UID, "你好");

        ProviderMessageActivity a = openFriend(f);
        assertEquals(0, UserDBManager.getInstance(app()).getUserInfo(UID, f).getUnreadcount());
        assertTrue(shown(a, R.id.img_gender));
        assertTrue(shown(a, R.id.rlfooter) && shown(a, R.id.menubar1));
        // Resident chats have no provider settings button.
        assertFalse(shown(a, R.id.btnProviderSet));
        waitUntil(() -> adapter(a).getCount() == 1);
        assertEquals("你好", last(a).getContent());
        // the partner's last word is kept for the message list, read
        waitUntil(() -> "你好".equals(UserDBManager.getInstance(app()).getUserInfo(UID, f).getLastword()));
        // A message received while the chat is open must not raise the unread count again.
        assertEquals(0, UserDBManager.getInstance(app()).getUserInfo(UID, f).getUnreadcount());
    }

    @Test
    public void providerChatFooterFollowsMenuType() {
        // p101, p103 and p104 are followed first, so their records, menus included, are local when
        // each chat opens.
        for (String p : new String[] { "p101", "p103", "p104" }) {
            follow(p);
        }
        ProviderMessageActivity a = open("pid", "p101");
        assertEquals("阳光花园物业", text(a, R.id.txtProviderTitle));
        assertTrue(shown(a, R.id.btnProviderSet));
        // p101 opens on the menu bar with a switch to the input bar. Its menu has fewer than three
        // items, so the third button stays hidden.
        assertTrue(shown(a, R.id.menubar2) && shown(a, R.id.btnSwith2) && !shown(a, R.id.menubar1));
        assertEquals("物业缴费", text(a, R.id.btnMenu1));
        assertFalse(shown(a, R.id.btnMenu3));

        ProviderMessageActivity input = open("pid", "p103");
        assertTrue(shown(input, R.id.rlfooter) && shown(input, R.id.menubar1));
        // p103 opens on the input bar, while p104 shows no footer at all.
        assertFalse(shown(open("pid", "p104"), R.id.rlfooter));

        // neither followed nor stored: the provider's record is fetched for its footer
        ProviderMessageActivity fresh = open("pid", "p102");
        waitUntil(() -> shown(fresh, R.id.menubar2));
        assertEquals("服务指南", text(fresh, R.id.btnMenu1));
    }

    @Test
    public void messageSentByThePartnerArrivesWithTheTenSecondPoll() throws Exception {
        String f = friend();
        ProviderMessageActivity a = openFriend(f);
        // Idling lets the poll started on opening run first, so the new message can only arrive
        // with a later poll.
        ShadowLooper.idleMainLooper();
        send(f, UID, "在吗？");
        // Waits up to 20 s, two poll periods, idling the main looper on each pass so callbacks
        // posted by the poll run.
        long end = System.currentTimeMillis() + 20000;
        while (adapter(a).getCount() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals("在吗？", last(a).getContent());
        // The arrived message is also saved: the database holds exactly one message for this
        // conversation.
        assertEquals(1, MessageDBManager.getInstance(app()).getMessageList(UID, f, null, true, 12).size());
    }

    @Test
    public void pullLoadsOlderMessagesFromTheServer() throws Exception {
        String f = friend();
        // Twenty messages are sent, of which the chat first shows the newest 12.
        for (int i = 1; i <= 20; i++) {
            send(f, UID, "消息" + i);
        }
        ProviderMessageActivity a = openFriend(f);
        waitUntil(() -> adapter(a).getCount() == 12);
        // a poll bringing fewer than 12 newer messages leaves the pull on
        send(f, UID, "消息21");
        // Runs a poll directly instead of waiting ten seconds; its one new message makes 13 rows.
        a.syncGetMessages(f, false);
        waitUntil(() -> adapter(a).getCount() == 13);
        list(a).setSelection(0);
        // The pull only starts from the top of the list, so the test waits until the list can no
        // longer scroll up.
        waitUntil(() -> !list(a).canScrollVertically(-1));
        View list = a.findViewById(R.id.msglistview);
        // A down at y 0, moves to 100 and 1000 and an up at 1000 pull far enough to trigger a
        // refresh. The 8 older messages then load, giving 21 rows with 消息1 first.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100},
                {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        waitUntil(() -> adapter(a).getCount() == 21);
        assertEquals("消息1", adapter(a).getMessageModel(0).getContent());
    }

    @Test
    public void sendTextSavesARowThatTurnsSentAndNeedsANetwork() throws Exception {
        String f = friend();
        ProviderMessageActivity a = openFriend(f);
        EditText input = a.findViewById(R.id.textMessage);
        // Text made only of spaces hides the send button.
        input.setText("  ");
        assertFalse(shown(a, R.id.btnSend));
        input.setText("早上好");
        a.findViewById(R.id.btnSend).performClick();
        MessageModel sent = last(a);
        assertEquals("早上好", sent.getContent());
        // The new row gets a 32-character local id before the server answers.
        assertEquals(32, sent.getLocid().length());
        waitUntil(() -> MessageDBManager.getInstance(app()).getMessageList(UID, f, null, true, 1).get(0).getMsg_status() == 1);
        // The row's own model was updated too, so last(a), taken before the reply, now also
        // reports status 1.
        assertEquals(1, sent.getMsg_status());

        // Without an active network, a send is refused with a toast and adds no row.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        input.setText("离线");
        a.findViewById(R.id.btnSend).performClick();
        assertEquals("网络不给力，请稍后再试！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, adapter(a).getCount());
        // the poll starts again on resume and finds no network either
        int toasts = ShadowToast.shownToastCount();
        // opened.get(0) is this test's only chat; pausing and resuming it restarts its poll.
        opened.get(0).pause().resume();
        // The count taken before resuming is compared, because the new toast has the same text as
        // the earlier one.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void emojiPanelAddsAndDeletesAFaceAndPanelsExcludeEachOther() throws Exception {
        ProviderMessageActivity a = openFriend(friend());
        a.findViewById(R.id.btnEmoji).performClick();
        assertTrue(shown(a, R.id.add_tool));
        GridView faces = (GridView) ((android.view.ViewGroup) a.findViewById(R.id.add_tool)).getChildAt(0);
        // The first face inserts its code [smile], shown as one image span over its 7 characters.
        faces.performItemClick(null, 0, 0);
        EditText input = a.findViewById(R.id.textMessage);
        assertEquals("[smile]", input.getText().toString());
        assertEquals(1, ((Spanned) input.getText()).getSpans(0, 7, ImageSpan.class).length);
        input.setSelection(7);
        // The last grid cell deletes. With the cursor after the whole code, it removes all 7
        // characters as one face.
        faces.performItemClick(null, faces.getCount() - 1, 0);
        assertEquals("", input.getText().toString());
        input.setText("好]");
        input.setSelection(2);
        // A lone ] closes no face code, so delete removes just that one character.
        faces.performItemClick(null, faces.getCount() - 1, 0);
        assertEquals("好", input.getText().toString());

        // Opening the more panel closes the face panel, and touching the input then closes the
        // more panel.
        a.findViewById(R.id.btnMoreFun).performClick();
        assertTrue(shown(a, R.id.llfootermore));
        assertFalse(shown(a, R.id.add_tool));
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(shown(a, R.id.llfootermore));
    }

    @Test
    public void switchButtonsSwapMenuBarAndInputBar() {
        follow("p101");
        ProviderMessageActivity a = open("pid", "p101");
        // The switch animates the footer, and the bars swap at the animation's end, so it is run
        // to completion before checking.
        a.findViewById(R.id.btnSwith2).performClick();
        finishAnimation(a.findViewById(R.id.rlfooter));
        assertTrue(shown(a, R.id.menubar1) && shown(a, R.id.btnSwith1));
        assertFalse(shown(a, R.id.menubar2));
        a.findViewById(R.id.btnSwith1).performClick();
        finishAnimation(a.findViewById(R.id.rlfooter));
        assertTrue(shown(a, R.id.menubar2));
        assertFalse(shown(a, R.id.menubar1));
    }

    @Test
    public void picturesFromThePickerAreUploaded() throws Exception {
        String f = friend();
        ProviderMessageActivity a = openFriend(f);
        a.findViewById(R.id.btnMoreFun).performClick();
        a.findViewById(R.id.btnMorePic).performClick();
        // The picker is started allowing at most two pictures.
        assertEquals(2, started(a).getIntExtra("intent_max_num", 0));

        File png = new File(app().getCacheDir(), "photo.png");
        // A real 40x30 PNG is written to the cache directory, so the upload has a file to read.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        ArrayList<String> picked = new ArrayList<>(Arrays.asList(png.getAbsolutePath()));
        // onActivityResult is called directly with request code 80 and the picked path list.
        a.onActivityResult(80, Activity.RESULT_OK, new Intent().putExtra("intent_selected_picture", picked));
        MessageModel pic = last(a);
        assertEquals("pic", pic.getContent_type());
        // Before the upload the row points at the local file. Once its status is 1, its content is
        // the server's media address.
        assertTrue(pic.getContent().startsWith("file://"));
        waitUntil(() -> pic.getMsg_status() == 1);
        assertTrue(pic.getContent().startsWith(Config.getUrlHost() + "/media/"));
    }

    @Test
    public void failedMessageIsResentFromItsRedIcon() throws Exception {
        String f = friend();
        MessageModel m = new MessageModel();
        // An empty msgid, status -1 and a local id describe a message that never reached the
        // server; its row shows the red resend icon.
        m.setMsgid("");
        m.setOwner(UID);
        m.setOwner_type("user");
        m.setTarget(f);
        m.setContent("重发我");
        m.setContent_type("text");
        m.setSend_at("1000");
        m.setRead_at("1000");
        m.setBelong(UID);
        m.setMsg_status(-1);
        m.setLocid("0123456789abcdef0123456789abcdef");
        MessageDBManager.getInstance(app()).save(m);
        // A received message at time 2000 follows the failed one at 1000, so the failed one is row
        // 0.
        stored(f, f, "text", "收到了吗", 2000);

        ProviderMessageActivity a = openFriend(f);
        View icon = row(a, 0).findViewById(R.id.msg_img);
        assertTrue(icon.getVisibility() == View.VISIBLE);
        icon.performClick();
        // The resend sets status 1 both in the database and in the adapter's model.
        waitUntil(() -> MessageDBManager.getInstance(app()).getMessageList(UID, f, "2000", true, 1).get(0).getMsg_status() == 1);
        assertEquals(1, adapter(a).getMessageModel(0).getMsg_status());
    }

    @Test
    public void longPressDeletesAMessageAndLeavingReports120() {
        follow("p104");
        stored("p104", UID, "text", "删掉这条", 1000);
        stored("p104", "p104", "text", "快递到了", 2000);
        ProviderMessageActivity a = open("pid", "p104");
        assertEquals(2, adapter(a).getCount());
        // Row 0 is the user's own message at time 1000. Long-pressing its text opens the popup
        // holding the delete item.
        row(a, 0).findViewById(R.id.txtContent2).performLongClick();
        popup().getContentView().findViewById(R.id.menuMsgDelete).performClick();
        // Deletion removes the message from both the list and the database.
        assertEquals(1, adapter(a).getCount());
        assertEquals(1, MessageDBManager.getInstance(app()).getMessageList(UID, "p104", null, true, 12).size());
        a.findViewById(R.id.btnProviderBack).performClick();
        // Leaving after a deletion reports 120 and finishes the chat.
        assertEquals(120, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void providerMenuOpensWebPagesAndBadMenusHideTheFooter() {
        follow("p101");
        ProviderMessageActivity a = open("pid", "p101");
        // Menu 1 carries a url, so it opens the web screen with its title, its url and the
        // provider's pid.
        a.findViewById(R.id.btnMenu1).performClick();
        Intent web = started(a);
        assertEquals(MessageWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("物业缴费", web.getStringExtra("title"));
        assertEquals(Config.getUrlHost() + "/page/pay", web.getStringExtra("url"));
        assertEquals("p101", web.getStringExtra("pid"));

        a.findViewById(R.id.btnMenu2).performClick();
        ListView sub = popup().getContentView().findViewById(R.id.list);
        // Menu 2 opens a popup of sub-items: item 1 starts nothing, while item 0 opens the repair
        // page.
        sub.performItemClick(null, 1, 0);
        assertNull(started(a));
        sub.performItemClick(null, 0, 0);
        assertEquals(Config.getUrlHost() + "/page/repair", started(a).getStringExtra("url"));

        // A copy of p101 is saved as p109 with one menu that has no sub-items, and such a menu
        // hides the whole footer.
        ProviderModel bad = ProviderDBManager.getInstance(app()).findProviderInfo(UID, "p101");
        bad.setPid("p109");
        bad.setMenus("[{\"title\":\"无子菜单\"}]");
        ProviderDBManager.getInstance(app()).SaveOne(bad);
        assertFalse(shown(open("pid", "p109"), R.id.rlfooter));
    }

    @Test
    public void detailButtonAndAvatarsOpenTheProviderOrTheMemberPage() throws Exception {
        follow("p102");
        stored("p102", "p102", "text", "您好", 1000);
        ProviderMessageActivity a = open("pid", "p102");
        a.findViewById(R.id.btnProviderSet).performClick();
        Intent detail = started(a);
        assertEquals(ProviderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("p102", ((ProviderModel) detail.getSerializableExtra("pm")).getPid());
        // The provider's avatar in its own message row also opens the detail screen.
        row(a, 0).findViewById(R.id.imgUser1).performClick();
        assertEquals("p102", ((ProviderModel) started(a).getSerializableExtra("pm")).getPid());

        String f = friend();
        stored(f, f, "text", "嗨", 1000);
        ProviderMessageActivity chat = openFriend(f);
        row(chat, 0).findViewById(R.id.imgUser1).performClick();
        String url = started(chat).getStringExtra("url");
        // A resident's avatar opens the member page with owner=1 and the viewer's id; the url
        // itself serves as the assertion message.
        assertTrue(url, url.endsWith("/member/" + f + "?owner=1&userid=" + UID));
    }

    @Test
    public void chatLeftUnderAnotherKeepsItsOwnMessages() throws Exception {
        String f = friend();
        stored(f, f, "text", "嗨", 1000);
        ProviderMessageActivity a = openFriend(f);
        follow("p104");
        open("pid", "p104");
        stored("p104", "p104", "text", "快递到了", 2000);
        // The friend's chat, now underneath the p104 chat, gets the broadcast too and must not
        // load p104's message into its own list.
        app().sendBroadcast(new Intent("broadmess"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, adapter(a).getCount());
    }

    @Test
    public void recycledRowsShowTheirOwnCardsAndLinks() throws Exception {
        follow("p104");
        String page = Config.getUrlHost() + "/page/news";
        // Two cards of two articles each are sent, 甲1/甲2 and then 乙1/乙2, followed by a link
        // message with a LINK address and one without.
        for (String t : new String[] { "甲", "乙" }) {
            get("/stub/send?from=p104&to=" + UID + "&content_type=hybrid&content=" + enc("[{\"title\":\"" + t
                    + "1\",\"url\":\"" + page + "\"},{\"title\":\"" + t + "2\",\"url\":\"" + page + "\"}]"));
        }
        send("p104", UID, "<a href=\"" + page + "\">单号</a><LINK>" + page + "?no=1</LINK>");
        send("p104", UID, "<a href=\"" + page + "\">公告</a>");
        ProviderMessageActivity a = open("pid", "p104");
        waitUntil(() -> adapter(a).getCount() == 4);
        ListView l = list(a);
        // Row 0's view is passed as convertView for row 1, so the recycled view must be rebound
        // and show 乙2, not 甲2.
        View card = adapter(a).getView(1, adapter(a).getView(0, null, l), l);
        assertEquals("乙2", ((TextView) card.findViewById(R.id.subtxtContent)).getText().toString());
        View notice = adapter(a).getView(3, adapter(a).getView(2, null, l), l);
        // Row 2's view had a details button; reused for row 3, which has no LINK, that button must
        // be hidden.
        assertEquals(View.GONE, notice.findViewById(R.id.CheckInfo).getVisibility());
    }

    @Test
    public void tappingAPictureShowsTheChatsPictures() throws Exception {
        String f = friend();
        stored(f, f, "pic", Config.getUrlHost() + "/img/a.png", 1000);
        stored(f, f, "pic", Config.getUrlHost() + "/img/b.png", 2000);
        ProviderMessageActivity a = openFriend(f);
        // Row 1 holds the second picture. The viewer gets both of the chat's pictures in "al" and
        // starts at index 1.
        row(a, 1).findViewById(R.id.llImgContent3).performClick();
        Intent viewer = started(a);
        assertEquals(ImgViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, ((List<?>) viewer.getSerializableExtra("al")).size());
        assertEquals(1, viewer.getIntExtra("index", -1));
    }

    @Test
    public void articleCardsAndExpressLinksOpenTheWebScreen() throws Exception {
        follow("p104");
        String page = Config.getUrlHost() + "/page/news";
        // the provider sends them through the backend replacement, the card with its content type
        get("/stub/send?from=p104&to=" + UID + "&content_type=hybrid&content="
                + enc("[{\"title\":\"本周新闻\",\"url\":\"" + page + "\"}]"));
        send("p104", UID, "<a href=\"" + page + "\">单号</a><LINK>" + page + "?no=1</LINK>");
        ProviderMessageActivity a = open("pid", "p104");
        waitUntil(() -> adapter(a).getCount() == 2);
        // layout5 in row 0 is the card's article; tapping it opens the article's url with the pid.
        row(a, 0).findViewById(R.id.layout5).performClick();
        Intent card = started(a);
        assertEquals(page, card.getStringExtra("url"));
        assertEquals("p104", card.getStringExtra("pid"));
        View express = row(a, 1);
        assertEquals("单号", ((TextView) express.findViewById(R.id.txtContent1)).getText().toString());
        // The anchor text 单号 is shown as the content, while CheckInfo opens the LINK address under
        // the title 快递详情.
        express.findViewById(R.id.CheckInfo).performClick();
        Intent info = started(a);
        assertEquals("快递详情", info.getStringExtra("title"));
        assertEquals(page + "?no=1", info.getStringExtra("url"));
    }

    @Test
    public void trueWordsQuestionIsPickedAndSentOrNoneIsLeft() throws Exception {
        String f = friend();
        ProviderMessageActivity a = openFriend(f);
        // The true-words button appears asynchronously after the chat loads.
        waitUntil(() -> shown(a, R.id.btnTrueWord));
        a.findViewById(R.id.btnTrueWord).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TrueWordSelectDialog);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog offers at least three questions. The first one is picked and sent as a
        // subject message containing its text.
        assertTrue(d.findViewById(R.id.btn_question3).getVisibility() == View.VISIBLE);
        String question = ((TextView) d.findViewById(R.id.btn_question1)).getText().toString();
        d.findViewById(R.id.btn_question1).performClick();
        waitUntil(() -> adapter(a).getCount() == 1);
        assertEquals("subject", last(a).getContent_type());
        assertTrue(last(a).getContent().contains(question));

        // Four more subject messages, q2 to q5, are sent directly through the interface, after
        // which the button shows the 系统提示 alert instead of questions.
        for (int q = 2; q <= 5; q++) {
            get("/interface/message/send?uid=" + UID + "&tid=" + f + "&ct=subject&c=q" + q);
        }
        a.findViewById(R.id.btnTrueWord).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog);
        assertEquals("系统提示", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void answerButtonSendsTheAnswer() throws Exception {
        // The partner sends subject q2, whose row shows answer buttons; the first one sends 宅在家 as
        // the answer.
        String f = friend();
        get("/interface/message/send?uid=" + f + "&tid=" + UID + "&ct=subject&c=q2");
        ProviderMessageActivity a = openFriend(f);
        waitUntil(() -> adapter(a).getCount() == 1);
        row(a, 0).findViewById(R.id.btn_ans1).performClick();
        waitUntil(() -> adapter(a).getCount() == 2 && last(a).getMsg_status() == 1);
        assertEquals("宅在家", last(a).getContent());
    }

    @Test
    public void leavingAUserChatWithUpdatedInfoReports10() throws Exception {
        String f = friend();
        ProviderMessageActivity a = openFriend(f);
        // the partner's profile version changed (109): the chat's info was updated
        waitUntil(() -> UserDBManager.getInstance(app()).getUserInfo(UID, f).getV() == 1);
        // Idling lets the profile update be handled on the main thread before the back key is
        // pressed.
        ShadowLooper.idleMainLooper();
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals(10, shadowOf(a).getResultCode());
    }

    @Test
    public void messageStartingWithAFaceCodeIsPlainText() throws Exception {
        String f = friend();
        send(f, UID, "[heart]谢谢");
        ProviderMessageActivity a = openFriend(f);
        waitUntil(() -> adapter(a).getCount() == 1);
        // A message starting with [heart] keeps its raw content, and no parsed contents list is
        // set.
        assertEquals("[heart]谢谢", last(a).getContent());
        assertNull(last(a).getmContents());
    }
}
