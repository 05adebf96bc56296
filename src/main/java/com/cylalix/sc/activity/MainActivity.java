/*
 * Hosts the app's four-tab home screen: four fragments share one container, and showFragmentPage
 * hides all but the chosen one in a single transaction while static fields record the current and
 * previous tab. Each fragment attached with tag "1" to "4" becomes an OnMainListener. The activity
 * drives those listeners with plain action strings from tab clicks, broadcasts and the transfermsg
 * calls made by other screens. Network replies come back through myhandler, which shows the
 * community prompt, stores update notes and starts the update or recommendation dialogs. Both
 * broadcast receivers are registered in setListener and released in onDestroy.
 */
package com.cylalix.sc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseFragmentActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.customview.RecommendDialog;
import com.cylalix.sc.customview.RecommendPointDialog;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.SettingDBManager;
import com.cylalix.sc.model.AppVersionModel;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.receiver.NotificationReceiver;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.CommunitySDK;
import com.cylalix.sc.sdk.HomeSDK;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.share.CustomShareBoard;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.StatusCode;
import com.cylalix.sc.util.UpdateManager;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * <p>
 * 首页FragmentTab切换.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener,
        CustomShareBoard.OnCustomShareBoardListener {
    private static final String TAG = "MainActivity";
    /**
     * Static, so the value outlives this activity instance for the whole process. 0 means no tab
     * has been shown yet, which lets the first showFragmentPage(1) go through and makes tab 1
     * ignore clicks until then.
     */
    public static int curFragmentPage = 0; // 当前tab
    /**
     * Tab that was current before the last switch. When no tab was current yet it becomes 1
     * instead of 0.
     */
    public static int mHistoryCurFragmentPage = 1; // 历史tab

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 puts the first press
     * outside the two-second window.
     */
    private long exitTime = 0;
    private FragmentManager fm = getSupportFragmentManager();
    /**
     * Shared transaction: showFragmentPage begins a fresh one before setSelectedAllFalse queues
     * hides on it, so that helper must only run on a begun, uncommitted transaction.
     */
    private FragmentTransaction ft;

    private FragmentPage1 fragmentPage1;
    private FragmentPage2 fragmentPage2;
    private FragmentPage3 fragmentPage3;
    private FragmentPage4 fragmentPage4;

    private LinearLayout tabContainer;
    private LinearLayout tab1, tab2, tab3, tab4;
    private TextView tab2_tip;
    private TextView tab3_tip;
    private TextView tab4_tip;

    /**
     * Filled by onAttachFragment from the fragment tags. They stay null until the matching
     * fragment attaches, which is why most callers check for null or catch.
     */
    private OnMainListener mainListener1;
    private OnMainListener mainListener2;
    private OnMainListener mainListener3;
    private OnMainListener mainListener4;

    private MessageBroadcastReceiver messageReceiver;  //消息的广播接收器
    private NetChangeBroadcastReceiver netChangeReceiver;  //网络切换的广播接收器

    private MyAlertDialog dialog;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. It is computed in int arithmetic and still fits in
     * int range before being widened to long.
     */
    private static long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;   //一个星期

    /**
     * Receives replies from the SDK objects that are given this handler. It is bound to the looper
     * of the thread that built the activity, so dialogs can be shown directly here.
     */
    private Handler myhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 9: // 自动提示关注所在小区
                    UserModel user = MyDBManager.getInstance(MainActivity.this).getMyInfo(
                            Account.getUser_Id(MainActivity.this));
                    // Prompts only when a stored profile exists but has no community. The prompt
                    // time is saved and the launch counter bumped before the dialog shows, e.g. an
                    // empty start_times becomes "1" and the next prompt makes it "2".
                    if (user != null && RuleUtil.isNullOrEmpty(user.getCommunity())) {
                        long lasttime = System.currentTimeMillis();  //当前时间
                        String start_times=SettingDBManager.getInstance(MainActivity.this).getSetting("start_times");
                        SettingDBManager.getInstance(MainActivity.this).saveSetting("last_time", lasttime + "");
                        SettingDBManager.getInstance(MainActivity.this).saveSetting("start_times", ((RuleUtil.isNullOrEmpty(start_times) ? 0 : Integer.parseInt(start_times))+1)+"");

                        dialog = new MyAlertDialog(MainActivity.this, "关注您所在的小区享受更多便捷服务哦！", "去关注", "知道了");
                        dialog.setOnPositiveListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 关注自己所有的小区
                                Intent intent_community = new Intent(MainActivity.this, CityActivity.class);
                                // Hands the user's community id to CityActivity, and the dialog is
                                // closed once that activity has been started.
                                intent_community.putExtra("community_id", user.getCommunity_id());
                                startActivity(intent_community);
                                dialog.dismiss();
                            }
                        });

                        dialog.setOnNegativeListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // Outside taps can't dismiss the dialog, so one of its two buttons must be
                        // chosen.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    break;
                case 100: // 返回APP更新提示信息
                    // Stored update notes are keyed by the installed version name. New notes are
                    // only built and saved when nothing is stored for that version yet.
                    String appVersionName = new CommunitySDK(MainActivity.this, myhandler).getAppVersionName();
                    String updateInfo = Account.getUpdateInfo(MainActivity.this, appVersionName);

                    if (RuleUtil.isNullOrEmpty(updateInfo)) {
                        String text = "";
                        if (msg.obj != null) {
                            AppVersionModel appVersionModel = (AppVersionModel) msg.obj;
                            String version_content[] = appVersionModel.getVersion_content();

                            if (version_content != null) {
                                // Joins the content lines, each followed by a space, e.g. {"Fix",
                                // "Speed"} gives "Fix Speed ". The text is saved under the reply's
                                // version, not the installed one.
                                for (int i = 0; i < version_content.length; i++) {
                                    text += version_content[i] + " ";
                                }
                                Account.saveUpdateInfo(MainActivity.this, text, appVersionModel.getVersion());
                            }
                        }
                    }

                    // arg1 == 1 with a model present starts the update flow. Any other reply,
                    // including one with no model, falls through to the recommendation check.
                    if (msg.obj != null && msg.arg1 == 1) {
                        new UpdateManager(MainActivity.this, (AppVersionModel) msg.obj).checkUpdateInfo();
                    } else {
                        //不需要更新时，弹出推荐码
                        showRecommend();
                    }
                    break;
                case 151://返回推荐码信息
                    // The recommendation dialog appears only if the user is still logged in when
                    // the reply arrives.
                    if (msg.obj != null && Account.isLogin(MainActivity.this)) {
                        RecommendEntity rm = (RecommendEntity) msg.obj;
                        RecommendDialog rd = new RecommendDialog(MainActivity.this, rm);
                        rd.show();
                    }
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The update check is fired first and its reply is handled later on myhandler. findViews
        // must run before initData and setListener, because both use the tab views it fills.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        CheckUpdate();
        findViews();
        initData();
        setListener();

        // A bundle under the app-name key means the launch came from a notification. The action
        // intent built from that bundle is started on top of the tab screen.
        Bundle bundle = getIntent().getBundleExtra(Config.APP_NAME);
        if (bundle != null) {
            startActivity(NotificationReceiver.getActionIntent(this, bundle));
        }
    }

    private void findViews() {
        tabContainer = (LinearLayout) findViewById(R.id.tabContainer);
        tab1 = (LinearLayout) findViewById(R.id.tab1);
        tab2 = (LinearLayout) findViewById(R.id.tab2);
        tab3 = (LinearLayout) findViewById(R.id.tab3);
        tab4 = (LinearLayout) findViewById(R.id.tab4);

        tab2_tip = (TextView) findViewById(R.id.tab2_tip);
        tab3_tip = (TextView) findViewById(R.id.tab3_tip);
        tab4_tip = (TextView) findViewById(R.id.tab4_tip);
    }

    private void initData() {
        // All four fragments are added up front in one transaction, page 2 first, each tagged with
        // its tab number so onAttachFragment can map it to a listener. The null checks keep an
        // existing instance from being added twice.
        ft = fm.beginTransaction();
        if (fragmentPage2 == null) {
            fragmentPage2 = new FragmentPage2();
            ft.add(R.id.fl_content, fragmentPage2, "2");
        }
        if (fragmentPage1 == null) {
            fragmentPage1 = new FragmentPage1();
            ft.add(R.id.fl_content, fragmentPage1, "1");
        }
        if (fragmentPage3 == null) {
            fragmentPage3 = new FragmentPage3();
            ft.add(R.id.fl_content, fragmentPage3, "3");
        }
        if (fragmentPage4 == null) {
            fragmentPage4 = new FragmentPage4();
            ft.add(R.id.fl_content, fragmentPage4, "4");
        }
        ft.commit();
        // Runs a second transaction that hides every page but page 1. It only switches while
        // curFragmentPage differs from 1.
        showFragmentPage(1);
        setSnsUnReadCount();
    }

    private void setListener() {
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        tab4.setOnClickListener(this);
        // 注册广播接收器 ：接收推送消息
        messageReceiver = new MessageBroadcastReceiver();
        // Both receivers listen for custom action strings sent within the app, and they stay
        // registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter("broadmess");
        registerReceiver(messageReceiver, intentFilter);

        //注册网络变化广播
        netChangeReceiver = new NetChangeBroadcastReceiver();
        IntentFilter intentFilter2 = new IntentFilter("netchange");
        registerReceiver(netChangeReceiver, intentFilter2);

        final View activityRootView = findViewById(R.id.main_layout);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Compares the window root's height with this layout's height. For
                        // example, 1920 − 1100 = 820 px hides the tabs, while a gap of 100 px or
                        // less shows them again.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > 100) { // 说明键盘是弹出状态
                            tabContainer.setVisibility(View.GONE);
                        } else {
                            tabContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a "mess" value of "1" is handled: it brings tab 2 forward if needed and tells page
        // 2 to show messages. Other intents are ignored here.
        String mess = intent.getStringExtra("mess");
        if (mess != null && mess.equals("1")) {  //从消息界面部分通知
            if (curFragmentPage != 2) {
                showFragmentPage(2);
            }
            if (mainListener2 != null) {
                mainListener2.onMainAction("message");
            }
        }
    }

    /**
     * 设置各个tab均不选中
     */
    private void setSelectedAllFalse() {
        if (tab1.isSelected()) {
            tab1.setSelected(false);
        }
        if (tab2.isSelected()) {
            tab2.setSelected(false);
        }
        if (tab3.isSelected()) {
            tab3.setSelected(false);
        }
        if (tab4.isSelected()) {
            tab4.setSelected(false);
        }
        // Queues hides on the current ft without committing. A page that is already hidden is
        // skipped, so no extra operation is queued for it.
        if (fragmentPage1 != null && !fragmentPage1.isHidden()) {
            ft.hide(fragmentPage1);
        }
        if (fragmentPage2 != null && !fragmentPage2.isHidden()) {
            ft.hide(fragmentPage2);
        }
        if (fragmentPage3 != null && !fragmentPage3.isHidden()) {
            ft.hide(fragmentPage3);
        }
        if (fragmentPage4 != null && !fragmentPage4.isHidden()) {
            ft.hide(fragmentPage4);
        }
    }

    /**
     * Does nothing when i is already current. Otherwise it records the old tab (0 becomes 1),
     * hides every page, then selects tab i and shows or creates its page in one transaction. For
     * example, going from tab 3 to tab 1 leaves mHistoryCurFragmentPage = 3 and curFragmentPage =
     * 1.
     */
    public void showFragmentPage(int i) {
        if (curFragmentPage != i) {
            mHistoryCurFragmentPage = curFragmentPage == 0 ? 1 : curFragmentPage;
            curFragmentPage = i;
            ft = fm.beginTransaction();
            setSelectedAllFalse();
            switch (i) {
                case 1:
                    tab1.setSelected(true);
                    // A page that is missing at this point is created and added under its tab tag,
                    // so onAttachFragment still registers its listener.
                    if (fragmentPage1 == null) {
                        fragmentPage1 = new FragmentPage1();
                        ft.add(R.id.fl_content, fragmentPage1, "1");
                    } else {
                        ft.show(fragmentPage1);
                    }
                    break;

                case 2:
                    tab2.setSelected(true);
                    if (fragmentPage2 == null) {
                        fragmentPage2 = new FragmentPage2();
                        ft.add(R.id.fl_content, fragmentPage2, "2");
                    } else {
                        ft.show(fragmentPage2);
                    }
                    break;

                case 3:
                    tab3.setSelected(true);
                    if (fragmentPage3 == null) {
                        fragmentPage3 = new FragmentPage3();
                        ft.add(R.id.fl_content, fragmentPage3, "3");
                    } else {
                        ft.show(fragmentPage3);
                    }
                    break;
                case 4:
                    tab4.setSelected(true);
                    if (fragmentPage4 == null) {
                        fragmentPage4 = new FragmentPage4();
                        ft.add(R.id.fl_content, fragmentPage4, "4");
                    } else {
                        ft.show(fragmentPage4);
                    }
                    break;
            }

            // backSelected runs only when commit returns something other than -1; it re-marks the
            // tab that was current before the switch.
            int result = ft.commit();
            if (-1 != result) {
                backSelected(mHistoryCurFragmentPage);
            }
        }
    }

    /**
     * Marks the tab with the given number as selected without touching any fragment. Numbers
     * outside 1–4 do nothing.
     */
    public void backSelected(int index) {
        switch (index) {
            case 1:
                tab1.setSelected(true);
                break;
            case 2:
                tab2.setSelected(true);
                break;
            case 3:
                tab3.setSelected(true);
                break;
            case 4:
                tab4.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab switches only if its page's listener is attached and the tab isn't already
        // current. After the switch the new page gets its action, and the page just left gets
        // "umeng" through sendUmengInfo.
        switch (v.getId()) {
            case R.id.tab1: // 切到首页
                // Tab 1 also ignores clicks while curFragmentPage is still 0, before any tab has
                // been shown.
                if (mainListener1 != null && curFragmentPage != 1 && curFragmentPage != 0) {
                    showFragmentPage(1);
                    mainListener1.onMainAction("net");
                    sendUmengInfo(mHistoryCurFragmentPage);
                }
                break;
            case R.id.tab2: // 切到GBoard
                if (mainListener2 != null && curFragmentPage != 2) {
                    showFragmentPage(2);
                    mainListener2.onMainAction("click");
                    sendUmengInfo(mHistoryCurFragmentPage);
                }
                break;
            case R.id.tab3:
                if (mainListener3 != null && curFragmentPage != 3) {
                    showFragmentPage(3);
                    mainListener3.onMainAction("login");
                    sendUmengInfo(mHistoryCurFragmentPage);
                }
                break;
            case R.id.tab4:
                if (mainListener4 != null && curFragmentPage != 4) {
                    showFragmentPage(4);
                    mainListener4.onMainAction("click");
                    sendUmengInfo(mHistoryCurFragmentPage);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isMatched = false;
        // A press outside the window shows a toast and stamps exitTime; a second press within 2000
        // ms exits. For example, presses at 10,000 and 11,500 ms exit, while presses at 10,000 and
        // 12,500 ms only toast again. The back key is always consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) { // 按下的如果是回退键并且没有重复
            // 后退2秒内再按一次回退键，则退出程序
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                //友盟退出上传方式
                MobclickAgent.onKillProcess(this);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());   //退出应用程序
            }
            isMatched = true;
        } else {
            isMatched = super.onKeyDown(keyCode, event);
        }
        return isMatched;
    }

    /**
     * 在 fragment 被添加时调用，按tag记录各个tab的监听
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Tags are the tab numbers given in initData and showFragmentPage. A non-numeric tag, or a
        // fragment that doesn't implement OnMainListener, throws here and is silently ignored,
        // leaving that listener unchanged.
        String tag = fragment.getTag();
        if (tag != null) {
            try {
                switch (Integer.valueOf(tag)) {
                    case 1:
                        mainListener1 = (OnMainListener) fragment;
                        break;
                    case 2:
                        mainListener2 = (OnMainListener) fragment;
                        break;
                    case 3:
                        mainListener3 = (OnMainListener) fragment;
                        break;
                    case 4:
                        mainListener4 = (OnMainListener) fragment;
                        break;
                }
            } catch (Exception e) {
            }
        }
        super.onAttachFragment(fragment);
    }

    /**
     * 点击各个tab会执行的
     */
    public interface OnMainListener {
        /**
         * The activity sends "net", "click", "login", "message", "freeze", "logout", "umeng",
         * "clean", "refresh", "showtitletip" and "share_success". Each page decides which of these
         * it acts on.
         */
        public void onMainAction(String action);
    }

    // 更新设置
    public void CheckUpdate() {
        // Without a network only a toast is shown. With a network, any reply the SDK posts reaches
        // myhandler.
        if (!NetUtil.checkNet(this)) {
            Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT).show();
        } else {
            new CommunitySDK(MainActivity.this, myhandler).checkUpdate();
        }
    }


    /**
     * @Description: 增加自动判断物业系统 如果小区id为空，且弹窗记录为空或者弹窗时间超过一周，则弹窗提醒
     */
    public void CheckCommunity() {
        // The provider lookup runs only when the stored start flag is set, the user is logged in
        // and the last prompt is over a week old. An empty last_time counts as 0, so a first check
        // always passes the age test.
        Boolean isStart_times = SettingDBManager.getInstance(this).getStart_times();

        if (isStart_times) {
            long lasttime = System.currentTimeMillis();  //当前时间
            String last_time = SettingDBManager.getInstance(this).getSetting("last_time");
            if ((lasttime - (RuleUtil.isNullOrEmpty(last_time) ? 0 : Long.parseLong(last_time)) > ONE_WEEK) && Account.isLogin(MainActivity.this)) {
                // Requests the user's providers for the fixed service-type string, and the reply
                // goes to myhandler.
                new ProviderSDK(MainActivity.this, myhandler).getProvidersProperty(Account.getUser_Id(MainActivity.this), "物业服务");
            }
        }
    }


    /**
     * Lets fragments and other screens steer the activity by number. Positions 2–4 forward actions
     * to page listeners, 5–8 switch to tabs 1–4, 9 and 10 show or clear tab 4's badge, and 11
     * rechecks the recommendation.
     */
    public void transfermsg(int position) {
        switch (position) {
            case 2://切换GBoard的时候，判断是否关注小区
                // Listener calls are wrapped because the page's listener may still be null, and
                // any exception is swallowed.
                try {
                    CheckCommunity();
                    mainListener2.onMainAction("clean");
                } catch (Exception e) {

                }
                break;
            case 3://切换邮件板块，进行登录判断
                try {
                    mainListener3.onMainAction("login");
                } catch (Exception e) {
                }
                showFragmentPage(3);
                break;
            case 4:
                try {
                    // Position 4 refreshes page 3's listener and leaves the current tab as it is.
                    mainListener3.onMainAction("refresh");
                } catch (Exception e) {
                }
                break;
            case 5://切换到主页
                showFragmentPage(1);
                break;
            case 6://切换到GBoard
                showFragmentPage(2);
                break;
            case 7://切换到邮件
                showFragmentPage(3);
                break;
            case 8://切换到我的
                showFragmentPage(4);
                break;
            case 9://消息
                tab4_tip.setVisibility(View.VISIBLE);
                break;
            case 10://去掉消息
                tab4_tip.setVisibility(View.GONE);
                tab4_tip.setText("");
                break;
            case 11:
                showRecommend();
                break;
        }
    }

    /**
     * In this badge variant, 9 shows val on tab 4 even when val is 0. Position 10 shows val on tab
     * 2 only when it is positive and clears the badge otherwise.
     */
    public void transfermsg(int position, int val) {
        switch (position) {
            case 9:
                tab4_tip.setText(val + "");
                tab4_tip.setVisibility(View.VISIBLE);
                break;
            case 10:
                if (val > 0) {
                    tab2_tip.setText(val + "");
                    tab2_tip.setVisibility(View.VISIBLE);
                } else {
                    tab2_tip.setText("");
                    tab2_tip.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 有intent的传输
     */
    public void transfermsg(int position, Intent intent) {
        switch (position) {
            case 12:
                showFragmentPage(3);
                ((OnAddSnsListener) mainListener3).updateSns(intent);
                break;
        }
    }

    /**
     * Only position 3 does anything here: page 3's listener is told to show messages.
     */
    public void setMessage(int position) {
        switch (position) {
            case 3:
                try {
                    mainListener3.onMainAction("message");
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * 接收广播的类  ：接收消息
     */
    public class MessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String index = intent.getStringExtra("index");
            try {
                // An snsunreadcount extra takes priority: it only refreshes the tab 3 badge, and
                // every other extra in the same broadcast is ignored. Any exception during
                // handling is swallowed.
                String snsunreadcount = intent.getStringExtra("snsunreadcount");
                if (!RuleUtil.isNullOrEmpty(snsunreadcount)) {
                    setSnsUnReadCount();
                } else {
                    // Index "provider" refreshes page 2 and "my" refreshes page 4. The freeze,
                    // logout and pavatar extras are then checked separately, so one broadcast can
                    // trigger several of them.
                    if (mainListener2 != null && "provider".equals(index)) {
                        mainListener2.onMainAction("message");
                    } else if (mainListener4 != null && "my".equals(index)) { // 刷新我的消息
                        mainListener4.onMainAction("message");
                    }


                    String freeze = intent.getStringExtra("freeze");
                    // A freeze or logout notifies pages 2–4 but never page 1, then recomputes the
                    // tab 3 badge before the toast.
                    if (!RuleUtil.isNullOrEmpty(freeze)) {
                        if (mainListener2 != null) {
                            mainListener2.onMainAction("freeze");
                        }
                        if (mainListener3 != null) {
                            mainListener3.onMainAction("freeze");
                        }
                        if (mainListener4 != null) {
                            mainListener4.onMainAction("freeze");
                        }
                        setSnsUnReadCount();
                        Toast.makeText(MainActivity.this, "该账号已经被禁用", Toast.LENGTH_SHORT).show();
                    }

                    String logout = intent.getStringExtra("logout");
                    if (!RuleUtil.isNullOrEmpty(logout)) {
                        if (mainListener2 != null) {
                            mainListener2.onMainAction("logout");
                        }
                        if (mainListener3 != null) {
                            mainListener3.onMainAction("logout");
                        }
                        if (mainListener4 != null) {
                            mainListener4.onMainAction("logout");
                        }
                        setSnsUnReadCount();
                        Toast.makeText(MainActivity.this, "您的帐号已在其他设备登陆", Toast.LENGTH_SHORT).show();
                    }

                    String pavatar = intent.getStringExtra("pavatar");
                    if (!RuleUtil.isNullOrEmpty(pavatar)) {
                        // Evicts the changed avatar's URL from both image caches so the next load
                        // fetches it again. It then empties the temporary avatar folder on
                        // external storage.
                        String url = Config.getUrlHost() + "/avatar/" + pavatar;
                        MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
                        DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());

                        String tempDir = Environment.getExternalStorageDirectory() + "/scomm/avatar/temp/";
                        FileUtil.clearDirectory(new File(tempDir));
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 接收网络变化的类
     */
    public class NetChangeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All four calls share one try, so a null listener stops the sequence there and the
            // remaining pages get no "net" action.
            try {
                mainListener1.onMainAction("net");
                mainListener2.onMainAction("net");
                mainListener3.onMainAction("net");
                mainListener4.onMainAction("net");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tells page 3 to update its title tip, then sets tab 3's badge from the stored user's
     * special-provider unread count. Counts above 99 show "...", e.g. 150 → "..." and 7 → "7". A
     * zero count, no user id or a logged-out state clears the badge.
     */
    public void setSnsUnReadCount() {
        if (mainListener3 != null) {
            mainListener3.onMainAction("showtitletip");
        }

        String user_id = Account.getUser_Id(this);
        if (!RuleUtil.isNullOrEmpty(user_id)) {  //登录用户才获取
            int allunreadcount = ProviderDBManager.getInstance(this).getSpecialProviderUnReadCount(user_id, 500);
            if (allunreadcount > 0 && Account.isLogin(this)) {
                String strUnreadCount = (allunreadcount > 99) ? "..." : String.valueOf(allunreadcount);
                tab3_tip.setText(strUnreadCount);
                tab3_tip.setVisibility(View.VISIBLE);
                return;
            }
        }

        tab3_tip.setText("");
        tab3_tip.setVisibility(View.GONE);
    }

    /**
     * Extra contract that page 3's fragment must implement for transfermsg position 12.
     */
    public interface OnAddSnsListener {
        public void updateSns(Intent intent);
    }

    @Override
    public void onCustomShareAction() {
        // A successful share is forwarded only to page 3.
        if (mainListener3 != null) {
            mainListener3.onMainAction("share_success");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() { // 进入应用
        super.onResume();
        // Analytics session tracking is paired across onResume and onPause.
        StatService.onResume(this); // Tencent
    }

    @Override
    protected void onPause() { // 退出应用
        super.onPause();
        StatService.onPause(this); // Tencent
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each time the activity stops, the start page is requested through HomeSDK with no
        // handler passed.
        HomeSDK.getInstance(MainActivity.this, null).getStartPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover a destroy that happens before setListener registered the
        // receivers.
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
        if (netChangeReceiver != null) {
            unregisterReceiver(netChangeReceiver);
        }
    }

    /**
     * hisIndex is the tab just left, which after showFragmentPage is mHistoryCurFragmentPage. For
     * example, moving from tab 4 to tab 2 sends "umeng" to page 4's listener.
     */
    private void sendUmengInfo(int hisIndex) {
        if (hisIndex == 1 && mainListener1 != null) { // 首页切走
            mainListener1.onMainAction("umeng");
        } else if (hisIndex == 2 && mainListener2 != null) { // GBoard切走
            mainListener2.onMainAction("umeng");
        } else if (hisIndex == 3 && mainListener3 != null) { // 邮件切走
            mainListener3.onMainAction("umeng");
        } else if (hisIndex == 4 && mainListener4 != null) { // 我的切走
            mainListener4.onMainAction("umeng");
        }
    }

    /**
     * 7天弹出一次
     */
    private void showRecommend() {
        // Reads the user's last close time stored under "Rcolse_" plus the user id. An empty
        // value, or one older than ONE_WEEK, starts a fetch on a new thread: closed 8 days ago
        // gives 691,200,000 > 604,800,000, so it fetches. The SDK is given myhandler, so its reply
        // is handled on the main thread.
        if (Account.isLogin(MainActivity.this)) {
            final String _uid = Account.getUser_Id(MainActivity.this);
            String _closeTime = Account.getString(MainActivity.this, "Rcolse_" + _uid);
            long _nowTime = System.currentTimeMillis();
            if ("".equals(_closeTime) || (_nowTime - Long.parseLong(_closeTime)) > ONE_WEEK) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new UserSDK(MainActivity.this, myhandler).getRcommend();
                    }
                }).start();
            }
        }
    }

    /**
     * 显示成功推荐积分。
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode. Only 126 with data shows the points dialog, and
        // the dialog is posted 500 ms later on a new main-thread Handler.
        switch (resultCode){
            case 126:
                if (data!=null){
                    final RecommendPointDialog rpd = new RecommendPointDialog(MainActivity.this,data.getStringExtra("point"));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rpd.show();
                        }
                    },500);
                }
                break;
        }
    }
}
