/*
 * Runs a chat screen for one target: a user, from the "targetId" extra, or a provider, from the
 * "pid" extra. Messages come from the local database into a pull-to-refresh list. Network fetches
 * go through ProviderSDK, keyed by the send time of the list's first or last message. Background
 * threads and SDK objects report to myhandler, which re-reads the database through resfreshList
 * and updates views on the main thread. While resumed, a timer fetches newer messages every ten
 * seconds, and a "broadmess" broadcast triggers the same reload. Provider chats also get up to
 * four footer menu buttons built from JSON.
 */
package com.cylalix.sc.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.adapter.MessageItemAdapter;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.customview.TrueWordSelectDialog;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.emoji.ParseEmojiMsgUtil;
import com.cylalix.sc.emoji.SelectFaceHelper;
import com.cylalix.sc.model.MContent;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.SubMenu;
import com.cylalix.sc.model.TrueWordEntity;
import com.cylalix.sc.model.TrueWordOnclickEntity;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.sdk.TrueWordSDK;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.DensityUtil;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.StatusCode;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天对话页面
 */
public class ProviderMessageActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = "ProviderMessageActivity";
	/**
	 * 更新聊天列表
	 */
	private PullToRefreshListView msgListView;
	/**
	 * 聊天适配器
	 */
	private MessageItemAdapter mAdapter;
	/**
	 * 返回
	 */
	private ImageButton btnProviderBack;
	/**
	 * 查看聊天详情（用户资料、公众号介绍）
	 */
	private ImageButton btnProviderSet;
	/**
	 * 聊天记录的标题（用户名、公众号名）
	 */
	private TextView txtProviderTitle;
	/**
	 * 标识性别
	 */
	private ImageView mImgGender;
	/**
	 * 聊天记录文字信息
	 */
	private EditText textMessage;
	/**
	 * 底部菜单区域
	 */
	private LinearLayout llfootermore;
	/**
	 * 底部菜单区域
	 */
	private RelativeLayout rlfooter;

	/**
	 * 菜单栏区域一
	 */
	private RelativeLayout menubar1;
	/**
	 * 菜单栏一的收起按钮
	 */
	private ImageButton btnSwith1;
	/**
	 * 更多功能按钮选项
	 */
	private ImageButton btnMoreFun;
	/**
	 * 发送按钮
	 */
	private Button btnSend;

	/**
	 * 菜单栏区域二
	 */
	private RelativeLayout menubar2;
	/**
	 * 菜单栏二的收起按钮
	 */
	private ImageButton btnSwith2;
	/**
	 * 底部菜单按钮 1至4
	 */
	private Button btnMenu1,btnMenu2,btnMenu3,btnMenu4;
	/**
	 * 底部菜单数量
	 */
	private int sumMenu;
	/**
	 * 底部二级菜单列表
	 */
	private ListView listView1,listView2,listView3,listView4;
	/**
	 * Each stays null until setChildMenu builds a submenu for that button. onClick uses null to
	 * choose between opening the popup and running the button's own action through btnMenuDo.
	 */
	private PopupWindow mPopWin1,mPopWin2,mPopWin3,mPopWin4;
	/**
	 * Width in pixels of the widest submenu title per button, measured at 16sp in setMenu. Values
	 * only grow, and getWithTodp converts them to dp to size each popup.
	 */
	private int popWin1MaxLength = 0,popWin2MaxLength = 0,popWin3MaxLength = 0,popWin4MaxLength = 0;
	/**
	 * 二级菜单弹窗主界面
	 */
	private View popupWindow1,popupWindow2,popupWindow3,popupWindow4;

	/**
	 * Page size for database reads in resfreshList. Handler case 126 compares the fetched count
	 * against it to decide when older history is exhausted.
	 */
	private final int pager = 12;
	// 布局动画效果
	private Animation anim_fadeout, anim_fadein;
	// 是否在列表更新状态
	private boolean mIsUpdate = false;

	/**
	 * Request code for SelectPictureActivity; onActivityResult matches it to send the chosen
	 * pictures.
	 */
	private static final int REQUEST_PIC_SELECT = 80;

	// 处理后台返回的各类结果，比如聊天记录的更新、消息发送结果
	public Handler myhandler = new Handler() {
		// Runs on the main thread, so background threads and SDK objects post here instead of
		// touching views directly. Several cases end with shutLoading to close the spinner they or
		// showLoading opened.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 重新加载目标信息
			case 105:
				// Re-reads the target from the local database after a network fetch has stored it.
				// For providers this rebuilds the title, detail tag and footer menu.
				initLocalTargetUserInfo(tid);
				shutLoading();
				break;
			case 121:
				if (msg.arg1 == 1) {
					Toast.makeText(ProviderMessageActivity.this, "ok", Toast.LENGTH_SHORT)
							.show();
				}
				shutLoading();
				break;
			/**
			 * 获取当前最新消息
			 */
			case 126:
				// arg2 is compared against the page size and arg1 picks the direction, where 1
				// means older. For example, arg1 1 and arg2 5 loads the older rows and then turns
				// off pull-to-refresh, because 5 is below 12. With arg1 1 and arg2 0 it only turns
				// off pull-to-refresh.
				if (msg.arg2 > 0) {
					if (msg.arg1 == 1) {
						resfreshList(tid, true);
					} else {
						resfreshList(tid, false);
					}
					if (msg.arg1 == 1 && msg.arg2 < pager) {
						msgListView.setPullToRefreshEnabled(false);
					}
				} else if (msg.arg1 == 1) {
					// 当数量没有超过显示的数量，则关闭加载更多。
					msgListView.setPullToRefreshEnabled(false);
				}
				shutLoading();
				break;
			// Only closes the loading view; nothing else in the list changes.
			case 127:
				shutLoading();
				break;
			// 加载目标用户信息
			case 109:
				// Fills the title and gender icon the same way initLocalTargetUserInfo does.
				// Setting mIsUpdate makes back() return result 10.
				if (msg.obj != null) {
					mIsUpdate = true;
					UserModel _um = (UserModel) msg.obj;
					txtProviderTitle.setText(_um.getNickname());
					if (_um.getGender() == 1) {
						mImgGender.setImageResource(R.drawable.gender_boy_white);
						mImgGender.setVisibility(View.VISIBLE);
					} else if (_um.getGender() == 2) {
						mImgGender.setImageResource(R.drawable.gender_girle_white);
						mImgGender.setVisibility(View.VISIBLE);
					} else {
						mImgGender.setVisibility(View.GONE);
					}
					btnProviderSet.setTag(_um);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 112:// 更新头像缓存
				mIsUpdate = true;
				// The avatar URL is the host plus "/avatar/" plus the target id. Removing it from
				// both the memory and disk cache makes the next load of that URL miss both caches.
				String url = Config.getUrlHost() + "/avatar/" + tid;
				MemoryCacheUtils.removeFromCache(url,
						imageLoader.getMemoryCache());
				DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
				mAdapter.notifyDataSetChanged();
				break;
			/**
			 * send messages
			 */
			case 119:
				// arg1 1 is success: the input is cleared, the adapter's change type is set so
				// back() returns 120, and newer messages are fetched. pushMessageQuestion posts
				// this code with arg1 0 when its send fails, which lands in the failure toast.
				if (msg.arg1 == 1) {
					if (textMessage.getText().toString().length() > 0) {
						textMessage.setText("");
					}
					mAdapter.setChangeType(1);
					syncGetMessages(tid, false);
				} else {
					shutLoading();
					Toast.makeText(ProviderMessageActivity.this, "发送失败", Toast.LENGTH_SHORT)
							.show();
				}
				// Cleared on both outcomes, so a failed send does not leave the flag set.
				isSending = false;
				break;
			case 2:// Loading
				showLoading();
				break;
			case 3:// shutLoading
				shutLoading();
				break;
			// Posted by the text-send threads once sendMessageForText returns; redraws the list
			// and marks the screen as updated.
			case 154:
				mIsUpdate = true;
				mAdapter.notifyDataSetChanged();

				break;
			// Posted by getQuestions with the fetched list, which may be null. An empty list shows
			// a notice dialog; a non-empty one opens the selection dialog.
			case 155:// 智能问答的提问列表
				if (msg.obj != null) {

					List<TrueWordEntity> listQuestion = (List<TrueWordEntity>) msg.obj;
					if (listQuestion.size() <= 0) {
						showNoTrueWordDialog();
					} else {
						TrueWordSelectDialog tsd = new TrueWordSelectDialog(
								ProviderMessageActivity.this, listQuestion);
						tsd.show();
					}

				}
				// Restored even when obj is null, so the true-word button can start another fetch.
				noGetQuestioning = true;
				shutLoading();
				break;
			// obj carries the picked answer, which is sent as a text message along with its
			// source.
			case 156:// 用户点击智能问答的选项发送消息
				if (msg.obj != null) {
					TrueWordOnclickEntity toe = (TrueWordOnclickEntity) msg.obj;
					sendMessageAnswer(uid, tid, toe.getAnswer(),
							toe.getSource());
				}
				break;
			case 157:// 推送智能问答的问题
				if (msg.obj != null) {

					MessageModel mm = new MessageModel();
					mm.setTarget(tid);
					mm.setSubjectId((String) msg.obj);
					// Marked "self", unlike the "system" question pushed from onCreate for a
					// "subjectId" extra.
					mm.setSource("self");
					pushMessageQuestion(mm);
				}
				break;
			// getStartInfo posts 0 or -1 here; only 0 makes the true-word button visible.
			case 158:
				if (msg.obj != null) {
					int code = (Integer) msg.obj;
					if (code == 0) {
						btnTrueWord.setVisibility(View.VISIBLE);
					} else {
						btnTrueWord.setVisibility(View.GONE);
					}
				} else {
					btnTrueWord.setVisibility(View.GONE);
				}
				break;
			}
		};
	};

	/**
	 * Returning false leaves the touch unconsumed, so the EditText still takes focus and the
	 * keyboard can open.
	 */
	private EditText.OnTouchListener textTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				/* 点击编辑框时，底部菜单隐藏。 */
				hideFooterToolView();
			}
			return false;
		}
	};

	/**
	 * 根据输入框输入值的改变来切换按钮 1.文字为空时，加号按钮显示，发送按钮隐藏
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Reads the field, not s, and strips every whitespace run first. For example, "  \n"
		// becomes "", which hides Send and shows the more-functions button.
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (textMessage.getText().toString().replaceAll("\\s*", "")
					.length() == 0) {// 为空
				hideSendButton();
			} else {
				showSendButton();
			}
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Listens on anim_fadeout, which onCreate attaches only for provider chats (tmold 2).
	 */
	AnimationListener animationListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// At the end of the fade-out the two bars swap. If menubar1 was hidden it and its
			// collapse button appear and menubar2 hides; otherwise the reverse.
			if (menubar1.getVisibility() == View.GONE) {
				menubar1.setVisibility(View.VISIBLE);
				btnSwith1.setVisibility(View.VISIBLE);
				menubar2.setVisibility(View.GONE);
			} else {
				menubar1.setVisibility(View.GONE);
				menubar2.setVisibility(View.VISIBLE);
				btnSwith2.setVisibility(View.VISIBLE);
			}
			// Fades the footer back in once the bars are swapped, so the change happens while it
			// is invisible.
			rlfooter.startAnimation(anim_fadein);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * Ignores the broadcast's contents and reloads newer rows for the current target from the
	 * database. It is registered in onCreate and unregistered in onDestroy.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			resfreshList(tid, false);
		}
	}

	/**
	 * Kept so onDestroy can unregister the same instance.
	 */
	private MessageReceiver receiver;

	/** 其他参数信息，用于赋值到db */
	private String uid;
	/**
	 * This screen's own target, so a chat left open under another keeps its own. getTargetId()
	 * reads sTid, which onResume sets, so it sees the chat on screen.
	 */
	private String tid;
	/**
	 * Static, so it is shared by every instance of this screen. It is written in onResume and read
	 * through getTargetId.
	 */
	private static String sTid;
	/**
	 * Mirrors tmold for the on-screen chat; read through getTargetMold.
	 */
	private static int sTmold;
	/**
	 * 1 means the target came from the "targetId" extra and 2 from the "pid" extra. It is only
	 * assigned when one of those extras is present, so otherwise it stays 0.
	 */
	public int tmold = 0;

	// 是否正在发送消息
	private boolean isSending = false;

	/**
	 * 表情
	 */
	private ImageButton btnEmoji;
	/**
	 * Drives the emoji panel and reports picks and deletions to mOnFaceOprateListener.
	 */
	private SelectFaceHelper mFaceHelper;
	/**
	 * The emoji panel. Its visibility is toggled by the footer helpers, which keep the emoji
	 * button icon in step.
	 */
	private View addFaceToolView;

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: views are found and hidden first, then the target is read. Only then
		// are the adapter and the target-dependent listeners set up, and the receiver and
		// background fetches start last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_providermessage);

		// Without a login, uid stays null. That null is passed to the database calls and stored as
		// the owner of sent messages.
		if (Account.isLogin(this)) {
			uid = Account.getUser_Id(this);
		}

		/* 定义视图 */
		txtProviderTitle = (TextView) findViewById(R.id.txtProviderTitle);
		mImgGender = (ImageView) findViewById(R.id.img_gender);
		btnProviderBack = (ImageButton) findViewById(R.id.btnProviderBack);
		btnProviderSet = (ImageButton) findViewById(R.id.btnProviderSet);
		rlfooter = (RelativeLayout) findViewById(R.id.rlfooter);
		menubar1 = (RelativeLayout) findViewById(R.id.menubar1);
		btnSwith1 = (ImageButton) findViewById(R.id.btnSwith1);
		textMessage = (EditText) findViewById(R.id.textMessage);
		btnMoreFun = (ImageButton) findViewById(R.id.btnMoreFun);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnMorePic = (TextView) findViewById(R.id.btnMorePic);
		btnTrueWord = (TextView) findViewById(R.id.btnTrueWord);
		menubar2 = (RelativeLayout) findViewById(R.id.menubar2);
		btnSwith2 = (ImageButton) findViewById(R.id.btnSwith2);
		btnMenu1 = (Button) findViewById(R.id.btnMenu1);
		btnMenu2 = (Button) findViewById(R.id.btnMenu2);
		btnMenu3 = (Button) findViewById(R.id.btnMenu3);
		btnMenu4 = (Button) findViewById(R.id.btnMenu4);
		llfootermore = (LinearLayout) findViewById(R.id.llfootermore);
		addFaceToolView = findViewById(R.id.add_tool);

		btnEmoji = (ImageButton) findViewById(R.id.btnEmoji);
		if (mFaceHelper == null) {
			mFaceHelper = new SelectFaceHelper(this, addFaceToolView);
			mFaceHelper.setFaceOpreateListener(mOnFaceOprateListener);
		}

		/* 隐藏左右显示区域 */
		btnProviderSet.setVisibility(View.GONE);
		rlfooter.setVisibility(View.GONE);
		menubar1.setVisibility(View.GONE);
		menubar2.setVisibility(View.GONE);
		btnSwith1.setVisibility(View.GONE);
		btnSwith2.setVisibility(View.GONE);
		llfootermore.setVisibility(View.GONE);

		Intent intent = this.getIntent();
		// "targetId" wins; "pid" is read only when it is null or empty.
		tid = intent.getStringExtra("targetId");
		// 设置目标编号、类型
		if (!RuleUtil.isNullOrEmpty(tid)) {
			tmold = 1;
			// The background thread fetches the target's profile so the main thread is not
			// blocked; results arrive through myhandler.
			UserDBManager.getInstance(this).updateParentUnreadcount(uid, tid);// 清空此聊天记录的未读消息数
			// 线程获取目标用户信息
			new Thread(new Runnable() {
				@Override
				public void run() {
					new UserSDK(ProviderMessageActivity.this, myhandler)
							.getTargetInfo(tid);
				}
			}).start();
		} else {
			tid = intent.getStringExtra("pid");
			if (!RuleUtil.isNullOrEmpty(tid)) {
				tmold = 2;
				// Provider chats hide the true-word button here.
				btnTrueWord.setVisibility(View.GONE);
			}
		}

		// ptr listview
		msgListView = (PullToRefreshListView) findViewById(R.id.msglistview);
		// The adapter is tied to tid, which is null when neither extra was supplied.
		mAdapter = new MessageItemAdapter(this, tid);
		msgListView.setAdapter(mAdapter);
		// 加快滑动速度
		msgListView.setFRICTION(5);
		// (true, false) selects the top loading labels, which the older-history pull uses. Empty
		// strings remove their text.
		ILoadingLayout startLabels = msgListView.getLoadingLayoutProxy(true,
				false);
		startLabels.setPullLabel("");
		startLabels.setRefreshingLabel("");
		startLabels.setReleaseLabel("");

		// 初始化动画
		anim_fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		anim_fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);

		/**
		 * 用户登录状态、目标用户存在状态
		 */
		String user_id = Account.getUser_Id(this);
		// Without both a logged-in user and a target, nothing is loaded and the input listeners
		// are never attached. initLocalTargetUserInfo runs first because initLocalMessageList
		// checks the detail button's tag it sets to decide whether to fetch a profile.
		if (!RuleUtil.isNullOrEmpty(user_id) && !RuleUtil.isNullOrEmpty(tid)) {
			// 为本地用户获取目标用户本地信息，为了提高加载速度，这里初始化页头先用本地数据。
			initLocalTargetUserInfo(tid);
			// 初始化本地消息列表
			initLocalMessageList(tid);
			if (tmold == 1 || tmold == 2) {
				/** 菜单按钮 */
				btnSwith1.setOnClickListener(this);
				btnMoreFun.setOnClickListener(this);
				btnSend.setOnClickListener(this);
				textMessage.setOnTouchListener(textTouchListener);
				textMessage.addTextChangedListener(textWatcher);

				btnMorePic.setOnClickListener(this);
				btnTrueWord.setOnClickListener(this);
				// User chats show the input bar directly. Provider chats leave the footer to
				// initFooterMenu and wire the collapse button and fade listener instead.
				if (tmold == 1) {
					menubar1.setVisibility(View.VISIBLE);
					rlfooter.setVisibility(View.VISIBLE);
				} else {
					btnSwith2.setOnClickListener(this);
					anim_fadeout.setAnimationListener(animationListener);
				}
			}
		}

		/**
		 * 控件点击事件
		 */
		btnProviderBack.setOnClickListener(this);
		btnProviderSet.setOnClickListener(this);
		btnEmoji.setOnClickListener(this);

		/* 加载刷新—更新消息 */
		msgListView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// GetDataTask does nothing in the background; its onPostExecute loads the
						// older page on the main thread.
						new GetDataTask().execute();
					}
				});

		/* 注册广播 */
		IntentFilter filter = new IntentFilter("broadmess");
		receiver = new MessageReceiver();
		registerReceiver(receiver, filter);

		// Needs msgListView and mAdapter, which are set above.
		initMessageWindow();

		// 获取智能问答的启动信息
		getStartInfo();

		// 如果带有subjectId，推送一个提问过去
		String subjectId = intent.getStringExtra("subjectId");
		// A "subjectId" extra pushes a question at once, marked as coming from "system".
		if (!RuleUtil.isNullOrEmpty(subjectId)) {
			MessageModel mm = new MessageModel();
			mm.setTarget(tid);
			mm.setSubjectId(subjectId);
			mm.setSource("system");
			pushMessageQuestion(mm);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Republished on each resume, so returning to an older chat screen points the static
		// getters back at its target.
		sTid = tid;
		sTmold = tmold;
		// Polling runs while the screen is shown: onPause cancels the timer.
		getDataByTime();
	}
	
	private void getDataByTime() {
		// A daemon Timer does not keep the process alive. It is created anew on each resume
		// because onPause cancels the old one, and a cancelled Timer cannot take new tasks.
		mTimer = new Timer(true);
		// Delay 0 and period mWaitTime (10,000 ms): one fetch right on resume, then one every ten
		// seconds.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The Timer's own thread hands the fetch to the main thread (toast, list).
				runOnUiThread(new Runnable() {
					public void run() {
						syncGetMessages(tid, false);
					}
				});
			}
		}, 0, mWaitTime);
	}

	/**
	 * 消息的监听,如果用户输入数据比较多的情况就列表拉到最后端
	 */
	private void initMessageWindow() {
		// Compares the window root's height with this list area's height on every layout pass to
		// catch the area shrinking.
		final View activityRootView = findViewById(R.id.rlListView);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Example: root 1920 px, area 1100 px at density 3 gives 820 px, about 273
						// dp. That is above 160, so the branch runs.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();

						if (DensityUtil.px2dip(ProviderMessageActivity.this,
								heightDiff) > 160) {
							// Jumps only when the last row is not already visible, so repeated
							// layout passes do not keep resetting the selection.
							if (mAdapter != null && msgListView != null
									&& (msgListView
											.getRefreshableView()
											.getLastVisiblePosition() < msgListView
											.getRefreshableView().getCount() - 1)) {
								msgListView.getRefreshableView()
										.setSelection(mAdapter.getCount() - 1);
							}
						}
					}
				});

		// Any scroll-state change closes the emoji and more panels, hides the keyboard and drops
		// the input's focus.
		msgListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				/* 滑动列表时，底部菜单隐藏。 */
				hideFooterToolView();
				// peekDecorView returns null before the window has a decor view; then only the
				// keyboard step is skipped.
				View v = getWindow().peekDecorView();
				if (v != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				textMessage.clearFocus();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
	}

	@Override
	protected void initPageName() {
		mPageName = "ProviderMessageActivity";
	}

	/**
	 * 初始化用户信息
	 * 
	 * @param _tid
	 */
	private void initLocalTargetUserInfo(String _tid) {

		// Uses the current login id, not the uid field. tmold 0 matches no case, so nothing
		// changes.
		String uid = Account.getUser_Id(this);
		switch (tmold) {
		case 1:
			UserModel um = UserDBManager.getInstance(this).getUserInfo(uid,
					_tid);
			// When no local record exists, the detail tag stays null; the message loaders treat
			// that as the signal to fetch the profile.
			if (um != null) {
				txtProviderTitle.setText(um.getNickname());
				if (um.getGender() == 1) {
					mImgGender.setImageResource(R.drawable.gender_boy_white);
					mImgGender.setVisibility(View.VISIBLE);
				} else if (um.getGender() == 2) {
					mImgGender.setImageResource(R.drawable.gender_girle_white);
					mImgGender.setVisibility(View.VISIBLE);
				} else {
					mImgGender.setVisibility(View.GONE);
				}
				btnProviderSet.setTag(um);
			}
			break;
		case 2:

			// Provider chats also clear the stored unread count, show the detail button and build
			// the footer from the stored menu type and JSON.
			ProviderModel pm = ProviderDBManager.getInstance(this)
					.findProviderInfo(uid, _tid);
			if (pm != null) {
				int unreadcount = pm.getUnreadcount();
				if (unreadcount > 0) {
					ProviderDBManager.getInstance(this).clearProviderUnreadcount(uid, _tid);
				}
				txtProviderTitle.setText(pm.getNickname());
				btnProviderSet.setTag(pm);
				btnProviderSet.setVisibility(View.VISIBLE);
				initFooterMenu(pm.getMenu_type(), pm.getMenus());
			}

		}
	}

	/**
	 * 初始化消息列表信息
	 */
	private void initLocalMessageList(String _tid) {

		// Reads the newest local rows with no send-time bound and a limit of 6, using the same
		// older-direction path as paging. Each row's JSON content is parsed before it is added.
		String uid = Account.getUser_Id(this);
		/**
		 * 为本地用户获取目标用户本地消息
		 */
		ArrayList<MessageModel> loclist = MessageDBManager.getInstance(this)
				.getMessageList(uid, _tid, null, true, 6);
		if (loclist != null && loclist.size() > 0) {
			int len = loclist.size();
			for (int i = 0; i < len; i++) {
				ArrayList<MContent> mclist = getMContentList(loclist.get(i)
						.getContent());
				loclist.get(i).setmContents(mclist);
			}
			for (MessageModel mm : loclist) {
				mAdapter.addFirst(mm);
			}
			mAdapter.notifyDataSetChanged();
			// Ends any refresh state and moves the selection to the end of the list.
			msgListView.onRefreshComplete();
			int c = mAdapter.getCount();
			if (c > 0) {
				msgListView.getRefreshableView().setSelection(c);
			}
		} else {
			// 避免重复调用
			if (btnProviderSet.getTag() == null) {
				// A null tag means no local profile was found, so the profile is fetched as well.
				// Newer messages are fetched in either case when the database had no rows.
				if (tmold == 2) {
					// 105 builds the title, tag and footer from the provider record it saves.
					new ProviderSDK(ProviderMessageActivity.this, myhandler)
							.getProvider(_tid, 105);
				} else {
					new UserSDK(ProviderMessageActivity.this, myhandler)
							.getUserInfo(_tid);
				}
				// 第一次进来的时候拉去消息记录
				syncGetMessages(_tid, false);
			} else {
				syncGetMessages(_tid, false);
			}
		}
	}

	/**
	 * 获取用于分页的发送时间
	 * 
	 * @param _before
	 *            为true加载先前数据，false加载后面的数据。
	 */
	protected String getSendTime(boolean _before) {
		// 获取最新的时候需要清空emptyMsgid
		if (!_before) {
			mAdapter.cleanEmptyMsgId();
		}
		// "0" is returned for an empty list. Otherwise the first row's send time is used for older
		// pages and the last row's for newer ones. For example, rows sent at 1000 and 2000 give
		// "1000" for older and "2000" for newer.
		String _sendtime = "0";
		if (mAdapter.getCount() > 0) {
			MessageModel model = null;
			if (_before) {
				model = (MessageModel) mAdapter.getItem(0);
			} else {
				int len = mAdapter.getCount();
				model = (MessageModel) mAdapter.getItem(len - 1);
			}

			if (model != null) {
				_sendtime = model.getSend_at();
			}
		}
		return _sendtime;
	}

	/**
	 * 实现分页获取消息(从网络上获取)
	 */
	public void syncGetMessages(String _tid, boolean _before) {
		// With no network this only shows a toast; nothing is fetched and no handler message
		// follows.
		if (!NetUtil.checkNet(this)) {
			Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork),
					Toast.LENGTH_SHORT).show();
		} else {
			String _sendtime = getSendTime(_before);
			// The third argument tells the server the direction: "1" for older than the send time,
			// "0" for newer.
			if (_before) {
				new ProviderSDK(ProviderMessageActivity.this, myhandler)
						.getMessage(1, _sendtime, "1", _tid);
			} else {
				new ProviderSDK(ProviderMessageActivity.this, myhandler)
						.getMessage(1, _sendtime, "0", _tid);
			}
		}
	}

	/**
	 * 刷新列表
	 * 
	 * @param _before
	 *            为true加载先前数据，false加载后面的数据。
	 */
	public void resfreshList(String _tid, boolean _before) {
		// 先刷新列表数据+网络请求
		String _sendtime = getSendTime(_before);
		// Reads up to pager rows beyond the list's edge send time, so a result of 0 rows falls
		// through to a network fetch.
		String uid = Account.getUser_Id(this);
		// 从本地读取
		ArrayList<MessageModel> loclist = MessageDBManager.getInstance(this)
				.getMessageList(uid, _tid, _sendtime, _before, pager);
		if (loclist != null && loclist.size() > 0) {
			int len = loclist.size();
			for (int i = 0; i < len; i++) {
				ArrayList<MContent> mclist = getMContentList(loclist.get(i)
						.getContent());
				loclist.get(i).setmContents(mclist);
			}
			for (MessageModel mm : loclist) {
				if (_before) {
					mAdapter.addFirst(mm);
				} else {
					mAdapter.addLast(mm);
				}

			}
			mAdapter.notifyDataSetChanged();

			// For older pages the list jumps to index size + 1, 100 px from the top. For example,
			// 12 loaded rows selects index 13, keeping the reader near where they were instead of
			// at the top.
			if (_before) {
				msgListView.onRefreshComplete();
				msgListView.getRefreshableView().setSelectionFromTop(
						loclist.size() + 1, 100);
			} else {
				msgListView.getRefreshableView().setSelection(
						mAdapter.getCount() - 1);
				// Only newer pages update the conversation preview, and only after rows were
				// appended, so the last index is valid.
				saveLastWord();
			}
		} else {
			// 避免重复调用
			if (btnProviderSet.getTag() == null) {
				// Same profile-fetch guard as initLocalMessageList; the message fetch keeps the
				// requested direction.
				if (tmold == 1) {
					new UserSDK(ProviderMessageActivity.this, myhandler)
							.getUserInfo(_tid);
				} else if (tmold == 2) {
					new ProviderSDK(ProviderMessageActivity.this, myhandler)
							.getProvider(_tid, 105);
				}
				// 第一次进来的时候拉去消息记录
				syncGetMessages(_tid, _before);
			} else {
				syncGetMessages(_tid, _before);
			}
		}
	}

	/**
	 * 新消息到达：记下最后一条消息，供消息列表显示（聊天已打开，未读数不增加）
	 */
	private void saveLastWord() {
		// Builds a preview: text content as is, "[图片]" for pictures, "[真心话]" for subjects, else
		// the first parsed item's title or "". It is stored with unread count 0 in the user or
		// provider table by tmold.
		MessageModel last = mAdapter.getMessageModel(mAdapter.getCount() - 1);
		String type = last.getContent_type();
		String word = "text".equals(type) ? last.getContent() : "pic".equals(type) ? "[图片]"
				: "subject".equals(type) ? "[真心话]" : last.getmContents() != null
						&& last.getmContents().size() > 0 ? last.getmContents().get(0).getTitle() : "";
		String myid = Account.getUser_Id(this);
		if (tmold == 1) {
			UserDBManager.getInstance(this).updateLastMessage(myid, tid, word, last.getSend_at(), 0);
		} else {
			ProviderDBManager.getInstance(this).updateLastMessage(myid, tid, word, last.getSend_at(), 0);
		}
	}

	/**
	 * json转换
	 */
	public ArrayList<MContent> getMContentList(String content) {
		JSONArray arr;
		ArrayList<MContent> list = null;
		try {
			// Only content starting with "[" is parsed, so plain text and picture messages get
			// null. A JSON error, for example an item without "title" or "url", also yields null.
			if (!RuleUtil.isNullOrEmpty(content) && content.startsWith("[")) {
				arr = new JSONArray(content);
				list = new ArrayList<MContent>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject obj = arr.getJSONObject(i);
					MContent mc = new MContent();
					mc.setTitle(obj.getString("title"));
					// description and picurl are optional and default to "". For example,
					// [{"title":"A","url":"u"}] gives one item with empty description and picurl.
					mc.setDescription(obj.has("description") ? obj
							.getString("description") : "");
					mc.setPicurl(obj.has("picurl") ? obj.getString("picurl")
							: "");
					mc.setUrl(obj.getString("url"));
					list.add(mc);
				}
			}
		} catch (JSONException e) {
			list = null;
		}
		return list;
	}

	/**
	 * 生成底部菜单
	 * 
	 * @param menu_type
	 *            生成菜单的样式 ，类型不同，则样式不同
	 * @param menu
	 *            JSONArray字符串，可能为空
	 */
	private void initFooterMenu(int menu_type, String menu) {
		/**
		 * 聊天记录中菜单的样式
		 */
		if (menu_type == 0) {
			// Type 0 hides the footer; type 1 shows the input bar only. Types from 2 up use the
			// JSON menu, and 3 also shows the collapse button so the user can switch to the input
			// bar.
			rlfooter.setVisibility(View.GONE);
			menubar1.setVisibility(View.GONE);
		} else if (menu_type == 1) {
			rlfooter.setVisibility(View.VISIBLE);
			menubar1.setVisibility(View.VISIBLE);
			/**
			 * 普通菜单 &收式菜单
			 */
		} else {
			if (menu_type == 2) {
				menubar1.setVisibility(View.GONE);
				btnSwith2.setVisibility(View.GONE);
			}
			/**
			 * 菜单json
			 */
			if (!RuleUtil.isNullOrEmpty(menu) && !menu.equals("[]")) {
				// Example: type 3 with two valid items shows the footer, menubar2 and the collapse
				// button, and hides buttons 3 and 4.
				try {
					JSONArray items = new JSONArray(menu);
					int len = 0;

					// 通过循环判断创建菜单
					if (items.length() >= 4) {
						len = 4;
					} else {// 小于4就循环其长度
						len = items.length();
					}
					// Must be set before the setMenu calls, because setChildMenu reads it to size
					// each popup.
					sumMenu = len;
					Boolean flag = false;
					for (int i = 0; i < len; i++) {
						if (i == 0) {
							flag = setMenu(i + 1,
									(JSONObject) items.get(i), btnMenu1);
						} else if (i == 1) {
							flag = setMenu(i + 1,
									(JSONObject) items.get(i), btnMenu2);
						} else if (i == 2) {
							flag = setMenu(i + 1,
									(JSONObject) items.get(i), btnMenu3);
						} else if (i == 3) {
							flag = setMenu(i + 1,
									(JSONObject) items.get(i), btnMenu4);
						}
						// The first item that fails to build hides the whole footer and stops the
						// loop, leaving any later buttons untouched.
						if (!flag) {
							rlfooter.setVisibility(View.GONE);
							break;
						}
					}
					if (flag) {
						rlfooter.setVisibility(View.VISIBLE);
						menubar2.setVisibility(View.VISIBLE);
                        if (menu_type == 3) {
                        	btnSwith2.setVisibility(View.VISIBLE);
						}
						if (len == 1) {
							btnMenu2.setVisibility(View.GONE);
							btnMenu3.setVisibility(View.GONE);
							btnMenu4.setVisibility(View.GONE);
							return;
						} else if (len == 2) {
							btnMenu3.setVisibility(View.GONE);
							btnMenu4.setVisibility(View.GONE);
							return;
						} else if (len == 3) {
							btnMenu4.setVisibility(View.GONE);
							return;
						}

					}
				} catch (Exception e) {
					// Catches a non-object item or bad JSON; the footer is hidden and nothing else
					// changes.
					rlfooter.setVisibility(View.GONE);
				}
				return;
			} else {
				// An empty or "[]" menu still shows the footer; type 3 then shows the input bar in
				// it.
				rlfooter.setVisibility(View.VISIBLE);
				if (menu_type == 3) {
					menubar1.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * 设置底部菜单按键
	 * 
	 * @param i
	 *            当前生成的菜单标志
	 * @param obj
	 *            菜单参数json
	 * @param btnMenu
	 *            具体的菜单按钮
	 * @return 菜单状态是否创建正确
	 */
	public boolean setMenu(int i, JSONObject obj, Button btnMenu) {
		// "title" and "sub" are required; any missing key lands in the catch and returns false,
		// which hides the footer.
		try {
			btnMenu.setText(obj.getString("title"));
			JSONArray subItems = obj.getJSONArray("sub");
			// 没有二级菜单
			if (subItems.length() == 0) {
				// A button without sub-items stores its title, action and param in an Intent tag,
				// which btnMenuDo reads on click.
				Intent intent0 = new Intent();
				intent0.putExtra("title", obj.getString("title"));
				intent0.putExtra("action", obj.getString("action"));
				intent0.putExtra("param", obj.getString("param"));
				btnMenu.setTag(intent0);
			} else {
				// 有二级菜单
				// 生成二级菜单的列表内容
				List<SubMenu> list = new ArrayList<SubMenu>();
				for (int j = 0; j < subItems.length(); j++) {
					JSONObject subobj = (JSONObject) subItems.get(j);
					SubMenu sm = new SubMenu(
							subobj.getString("title"),
							subobj.getString("action"),
							subobj.getString("param")
							);
					list.add(sm);
					// Each sub title is measured at 16sp, and the widest one is kept for this
					// button's slot. getWithTodp later reads that width through setChildMenu.
					TextPaint textPaint = new TextPaint();
					textPaint.setTextSize(DensityUtil.sp2px(this, 16));
					int str_width = (int) textPaint.measureText(subobj
							.getString("title"));
					if (i == 1) {
						if (str_width > popWin1MaxLength) {
							popWin1MaxLength = str_width;
						}
					} else if (i == 2) {
						if (str_width > popWin2MaxLength) {
							popWin2MaxLength = str_width;
						}
					} else if (i == 3) {
						if (str_width > popWin3MaxLength) {
							popWin3MaxLength = str_width;
						}
					} else if (i == 4) {
						if (str_width > popWin4MaxLength) {
							popWin4MaxLength = str_width;
						}
					}
				}
				if (i == 1) {
					if (subItems.length() > 0) {
						setChildMenu(i, list);
					}
				} else if (i == 2) {
					if (subItems.length() > 0) {
						setChildMenu(i, list);
					}
				} else if (i == 3) {
					if (subItems.length() > 0) {
						setChildMenu(i, list);
					}
				} else if (i == 4) {
					if (subItems.length() > 0) {
						setChildMenu(i, list);
					}
				}
			}
			// Buttons with sub-items get no Intent tag, but onClick opens their popup because
			// setChildMenu set the matching mPopWin field.
			btnMenu.setOnClickListener(ProviderMessageActivity.this);
			return true;
		} catch (Exception ex) {
			Log.d(TAG, "创建底部菜单异常：" + ex.toString());
			return false;
		}
	}

	/**
	 * 按钮点击事件监听器
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		/* 顶部区域 */
		case R.id.btnProviderBack:
			back();
			break;
		case R.id.btnProviderSet:
			// The detail button is only made visible for provider chats, where its tag holds the
			// ProviderModel. A result code of 20 from this screen is handled in onActivityResult.
			Intent intent = new Intent(ProviderMessageActivity.this,
					ProviderDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("pm", (ProviderModel) btnProviderSet.getTag());
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		/* 底部区域 */
		// 收起菜单按钮
		case R.id.btnSwith1:
			// Starts the fade-out whose end listener swaps the two footer bars, and closes the
			// keyboard and panels first.
			rlfooter.startAnimation(anim_fadeout);
			hideSoftInput();
			hideFooterToolView();
			break;
		/* 表情 */
		case R.id.btnEmoji:
			if (mFaceHelper == null) {
				mFaceHelper = new SelectFaceHelper(this, addFaceToolView);
				mFaceHelper.setFaceOpreateListener(mOnFaceOprateListener);
			}
			// Toggles the emoji panel; opening it also hides the keyboard.
			if (addFaceToolView.getVisibility() == View.VISIBLE) {
				hideFooterToolView();
			} else {
				showFooterEmojiToolView();
				hideInputManager(this);
			}
			break;
		// 菜单更多功能选项
		case R.id.btnMoreFun:
			hideSoftInput();
			if (llfootermore.getVisibility() == View.VISIBLE) {
				hideFooterToolView();
			} else {
				showFooterMore();
			}
			break;
		// 发送按钮
		case R.id.btnSend:
			// Sends only with a logged-in user.
			if (Account.isLogin(this)) {
				sendMessage(uid, tid);
			}
			break;
		// 收起菜单按钮
		case R.id.btnSwith2:
			rlfooter.startAnimation(anim_fadeout);
			break;
		// 底部菜单按钮1
		case R.id.btnMenu1:
			if (mPopWin1 != null) {
				popupWindow1.measure(0, 0);
				int popupWidth = popupWindow1.getMeasuredWidth();
				// The popup's own height is not known before it is shown, so the list rows are
				// measured directly.
				int popupHeight = getTotalHeightofListView(listView1);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				// x is the button's left edge. y puts the popup's bottom 9 dp above the button's
				// top.
				mPopWin1.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
						(location[1] - popupHeight - DensityUtil.dip2px(this, 9)));
			}else{
				btnMenuDo(v);
			}
			break;
		// 底部菜单按钮2
		case R.id.btnMenu2:
			if (mPopWin2 != null) {
				// 调整popupWindows显示位置
				popupWindow2.measure(0, 0);
				int popupWidth = popupWindow2.getMeasuredWidth();
				int popupHeight = getTotalHeightofListView(listView2);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				// Centers the popup on the button. For example, a button at x 360 and 360 wide
				// with a 300 px popup gives 360 + 180 - 150 = 390.
				int skewingValue = location[0] + v.getWidth() / 2 - popupWidth
						/ 2;
				// When this is the last button, the popup is right-aligned instead: 360 + 360 -
				// 300 = 420.
				if (sumMenu == 2) {
					skewingValue = location[0] + v.getWidth() - popupWidth;
				}
				mPopWin2.showAtLocation(v, Gravity.NO_GRAVITY, skewingValue,
						(location[1] - popupHeight - DensityUtil.dip2px(this, 9)));
			}else{
				btnMenuDo(v);
			}
			break;
		// 底部菜单按钮3
		case R.id.btnMenu3:
			if (mPopWin3 != null) {
				// 调整popupWindows显示位置
				popupWindow3.measure(0, 0);
				int popupWidth = popupWindow3.getMeasuredWidth();
				int popupHeight = getTotalHeightofListView(listView3);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int skewingValue = location[0] + v.getWidth() / 2 - popupWidth
						/ 2;
				// Same right-alignment when button 3 is the last one.
				if (sumMenu == 3) {
					skewingValue = location[0] + v.getWidth() - popupWidth;
				}
				mPopWin3.showAtLocation(v, Gravity.NO_GRAVITY, skewingValue,
						(location[1] - popupHeight - DensityUtil.dip2px(this, 9)));
			}else{
				btnMenuDo(v);
			}
			break;
		// 底部菜单按钮4
		case R.id.btnMenu4:
			if (mPopWin4 != null) {
				// 调整popupWindows显示位置
				popupWindow4.measure(0, 0);
				int popupWidth = popupWindow4.getMeasuredWidth();
				int popupHeight = getTotalHeightofListView(listView4);
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				// Button 4 is always the last, so its popup is always right-aligned to it.
				mPopWin4.showAtLocation(v, Gravity.NO_GRAVITY, location[0]
						+ v.getWidth() - popupWidth,
						(location[1] - popupHeight - DensityUtil.dip2px(this, 9)));
			}else{
				btnMenuDo(v);
			}
			break;
		case R.id.btnTrueWord:// 智能问答
			getQuestions();
			break;
		case R.id.btnMorePic:// 更多图片
			if (!NetUtil.checkNet(this)) {
				Toast.makeText(this,
						StatusCode.getMsg(StatusCode.NoNetWork),
						Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intentM = new Intent(this,
					SelectPictureActivity.class);
			// Allows at most 2 pictures; the chosen paths come back in onActivityResult under
			// REQUEST_PIC_SELECT.
			intentM.putExtra(
					"intent_max_num", 2);
			startActivityForResult(intentM, REQUEST_PIC_SELECT);
			break;
		}
	}
	
	public void hideInputManager(Context ct){
		 try {
		     InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		     // getCurrentFocus returns null when no view has focus; the resulting exception is
		     // caught and logged.
		     imm.hideSoftInputFromWindow(((Activity)ct).getCurrentFocus().getWindowToken(),
		     InputMethodManager.HIDE_NOT_ALWAYS);
		  } catch (Exception e) {
		         Log.e(TAG, "hideInputManager Catch error,skip it!", e);
		  }
	}

	public void btnMenuDo(View v){
		// Only reached for buttons without a submenu, whose tag setMenu set to an Intent.
		Button btnMenu = (Button)v;// 获取菜单按钮,以及绑定的数据
		Intent intent = (Intent) btnMenu.getTag();
		goTo(intent.getStringExtra("title"), intent.getStringExtra("action"),
				intent.getStringExtra("param"));
	}
	/**
	 * 隐藏输入法键盘
	 */
	private void hideSoftInput() {
		// The window token check avoids calling the input manager before the window is attached.
		final View v = getWindow().peekDecorView();
		if (v != null && v.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * 显示底部工具条更多功能选项
	 */
	private void showFooterMore() {
		// The more panel and the emoji panel are kept mutually exclusive, and the emoji icon is
		// reset whenever the emoji panel closes.
		if (llfootermore.getVisibility() == View.GONE) {
			llfootermore.setVisibility(View.VISIBLE);
		}
		if (addFaceToolView.getVisibility() == View.VISIBLE) {
			addFaceToolView.setVisibility(View.GONE);
			btnEmoji.setImageResource(R.drawable.icon_jw_msg_add_face_btn_nor);
		}
	}
	
	private void hideFooterToolView() {
		if(llfootermore.getVisibility() == View.VISIBLE){
			llfootermore.setVisibility(View.GONE);
		}
		if(addFaceToolView.getVisibility() == View.VISIBLE){
			addFaceToolView.setVisibility(View.GONE);
			btnEmoji.setImageResource(R.drawable.icon_jw_msg_add_face_btn_nor);
		}
	}
	
	private void showFooterEmojiToolView() {
		if(addFaceToolView.getVisibility() == View.GONE){
			addFaceToolView.setVisibility(View.VISIBLE);
			btnEmoji.setImageResource(R.drawable.icon_jw_msg_add_face_btn_key);
		}
		if(llfootermore.getVisibility() == View.VISIBLE){
			llfootermore.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示发送按钮
	 */
	private void showSendButton() {
		// Send and more-functions share a place: one is visible when the other is gone.
		if (btnSend.getVisibility() == View.GONE) {
			btnMoreFun.setVisibility(View.GONE);
			btnSend.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏发送按钮
	 */
	private void hideSendButton() {
		if (btnSend.getVisibility() == View.VISIBLE) {
			btnSend.setVisibility(View.GONE);
			btnMoreFun.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 返回，并根据变更情况设置返回结果
	 */
	private void back() {
		Object obj = btnProviderBack.getTag();
		// A send marks the adapter's change type, so result 120 is set. mIsUpdate then overrides
		// it with 10; for example, a send plus a profile update returns 10.
		if (mAdapter.getChangeType() > 0) {
			setResult(120);
		}
		if (mIsUpdate) {
			setResult(10, null);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 means a held back key acts once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 处理图片选择及其他页面的返回结果
	 */
	@Override
	public void onActivityResult(final int resultmode, final int resultcode,
			Intent _data) {
		// resultmode is the request code and resultcode the result code.
		switch (resultmode) {
		case REQUEST_PIC_SELECT:
			if (resultcode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<String> selectedPicture = (ArrayList<String>) _data
						.getSerializableExtra("intent_selected_picture");
				sendMessagePic(selectedPicture, uid, tid);
			}
			break;
		default:
			// Any other request returning 20, such as the detail screen, passes that result up and
			// closes this screen.
			if (resultcode == 20) {
				setResult(resultcode, _data);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate.
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	// 定时拉取消息的间隔（毫秒）
	private int mWaitTime = 10 * 1000;
	/**
	 * Inflates each row with unspecified size and sums their heights. Divider heights are not
	 * added, and a list without an adapter gives 0.
	 */
	public int getTotalHeightofListView(ListView listView) {
		ListAdapter mAdapter = listView.getAdapter();
		if (mAdapter == null) {
			return 0;
		}
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);
			mView.measure(
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));
			totalHeight += mView.getMeasuredHeight();
		}
		return totalHeight;
	}
	//设置二级菜单
	public void setChildMenu(int i, List<SubMenu> list){
		// The list width is the widest title plus 20 dp, with a floor of 180, 150, 110 or 90 dp
		// for 1, 2, 3 or 4 buttons. For example, 4 buttons with a 140 px title at density 2 gives
		// 70 + 20 = 90 dp.
		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popup_window, null);
		ListView listView = (ListView) popupWindow
				.findViewById(R.id.list);
		// 设置宽度
		LayoutParams params = listView
				.getLayoutParams();
		if (sumMenu == 1) {
			int with_dp = getWithTodp(i);
			if (with_dp > 180) {
				params.width = DensityUtil.dip2px(this,
						 getWithTodp(i));
			} else {
				params.width = DensityUtil.dip2px(this,
						 180);
			}
		} else if (sumMenu == 2) {
			int with_dp = getWithTodp(i);
			if (with_dp > 150) {
				params.width = DensityUtil.dip2px(this,
						 getWithTodp(i));
			} else {
				params.width = DensityUtil.dip2px(this,
						 150);
			}
		} else if (sumMenu == 3) {
			int with_dp = getWithTodp(i);
			if (with_dp > 110) {
				params.width = DensityUtil.dip2px(this,
						 getWithTodp(i));
			} else {
				params.width = DensityUtil.dip2px(this,
						 110);
			}
		} else if (sumMenu == 4) {
			int with_dp = getWithTodp(i);
			if (with_dp > 90) {
				params.width = DensityUtil.dip2px(this,
						 getWithTodp(i));
			} else {
				params.width = DensityUtil.dip2px(this,
						 90);
			}
		}
		listView.setLayoutParams(params);
		// 生成二级菜单列表
		listView
				.setAdapter(new ProviderMessageActivity.MyAdapter(
						ProviderMessageActivity.this, list));

		// 监听弹出菜单点击事件
		listView.setOnItemClickListener(subClickListener);
		// 创建弹出层
		PopupWindow mPopWin = new PopupWindow(popupWindow,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		// Focusable and outside-touchable, so touching outside the popup closes it.
		mPopWin.setFocusable(true);
		mPopWin.setOutsideTouchable(true);
		mPopWin.update();
		// A background drawable is set, which older platform versions need before outside touches
		// dismiss a PopupWindow.
		mPopWin.setBackgroundDrawable(new BitmapDrawable());
		Drawable subdrawable = getResources().getDrawable(
				R.drawable.triangle);
		subdrawable.setBounds(0, 0,
				subdrawable.getMinimumWidth(),
				subdrawable.getMinimumHeight());
		// 添加倒三角形
		switch (i) {
		// Adds the triangle at the button's right and stores the popup, list and root view in the
		// slot for that button index.
		case 1:
			btnMenu1.setCompoundDrawables(null, null,
					subdrawable, null);
			mPopWin1 = mPopWin;
			listView1 = listView;
			popupWindow1 = popupWindow;
			break;
		case 2:
			btnMenu2.setCompoundDrawables(null, null,
					subdrawable, null);
			mPopWin2 = mPopWin;
			listView2 = listView;
			popupWindow2 = popupWindow;
			break;
		case 3:
			btnMenu3.setCompoundDrawables(null, null,
					subdrawable, null);
			mPopWin3 = mPopWin;
			listView3 = listView;
			popupWindow3 = popupWindow;
			break;
		case 4:
			btnMenu4.setCompoundDrawables(null, null,
					subdrawable, null);
			mPopWin4 = mPopWin;
			listView4 = listView;
			popupWindow4 = popupWindow;
			break;
		default:
			break;
		}
	}
	// 获取二级菜单最大文字宽度对应的dp值
	public int getWithTodp(int i){
		// Any index other than 1 to 3 reads slot 4.
		int with = 0;
		if(i == 1){
			with = DensityUtil.px2dip(this,popWin1MaxLength)+20;
		}else if(i == 2){
			with = DensityUtil.px2dip(this,popWin2MaxLength)+20;
		}else if(i == 3){
			with = DensityUtil.px2dip(this,popWin3MaxLength)+20;
		}else{
			with = DensityUtil.px2dip(this,popWin4MaxLength)+20;
		}
		return with;
	}
	// ListView 中某一项被选中后的逻辑
	OnItemClickListener subClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Submenu taps go through goTo like single buttons.
			SubMenu sm = (SubMenu) parent.getItemAtPosition(position);
			if (sm != null)
				goTo(sm.getTitle(), sm.getAction(),
						sm.getParam());
		}
	};

	/**
	 * 二级菜单跳转到子窗口WEB状态监听
	 */
	private void goTo(String title, String action, String param) {
		if (action != null && param != null) {
			// Only "web" opens a page, passing param as the URL and tid as "pid". "click" does
			// nothing, and a null action or param is ignored.
			if (action.equals("web")) {
				Intent intent = new Intent(this,
						MessageWebActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("url", param);
				intent.putExtra("pid", tid);
				startActivity(intent);
			} else if (action.equals("click")) {
				/* 暂时不发送推送消息 */
			}
		}
	}

	/**
	 * @param oid
	 *            为用户id
	 * @param tid
	 *            为目标id
	 */
	private void sendMessage(String oid, String tid) {
		if (!NetUtil.checkNet(this)) {
			Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork),
					Toast.LENGTH_SHORT).show();
		} else {
			// Emoji spans in the input are converted into message text; an empty result sends
			// nothing and leaves the input as it is.
			String _content = ParseEmojiMsgUtil.convertToMsg(textMessage.getText(), this);
			if (!RuleUtil.isNullOrEmpty(_content)) {
				/* 清空输入框中的信息内容 */
				textMessage.setText("");
				long _nowTime = System.currentTimeMillis();

				MessageModel _mm = new MessageModel();
				_mm.setMsgid("");
				_mm.setOwner(oid);
				_mm.setOwner_type("user");
				_mm.setTarget(tid);
				_mm.setContent(_content);
				_mm.setContent_type("text");
				_mm.setRead_at(_nowTime + "");
				_mm.setSend_at(_nowTime + "");
				_mm.setBelong(oid);
				_mm.setMsg_status(0);
				// A random UUID without its dashes gives a 32-character local id: 36 characters
				// minus 4.
				_mm.setLocid(UUID.randomUUID().toString().replaceAll("-", ""));

				// 本地插入，同时赋值主键id
				long result = MessageDBManager.getInstance(this).save(_mm);
				// A negative result means the row was not saved; then nothing is added to the list
				// or sent.
				if (result > -1) {
					_mm.setId((int) result);
					mAdapter.addLast(_mm);
					mAdapter.notifyDataSetChanged();
					msgListView.getRefreshableView().setSelection(
							mAdapter.getCount() - 1);

					// The row is shown at once with status 0, while the network send runs off the
					// main thread and then posts 154 to redraw.
					new Thread(new Runnable() {
						private int index = mAdapter.getCount() - 1;
						private MessageModel msg = mAdapter
								.getMessageModel(index);

						@Override
						public void run() {
							new UserSDK(ProviderMessageActivity.this, null)
									.sendMessageForText(_mm);
							myhandler.sendEmptyMessage(154);
						}
					}).start();
				} else {
					Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private void sendMessagePic(ArrayList<String> url, String oid, String tid) {

		if (url != null && url.size() != 0) {
			for (int i = 0; i < url.size(); i++) {
				// Each picture is compressed first. A failure shows a toast and stops the loop, so
				// pictures already processed stay sent and later ones are skipped.
				String locaPicUrl = FileUtil.compressImage(url.get(i));
				if (locaPicUrl == null || "".equals(locaPicUrl)) {
					Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
					return;
				}
				long _nowTime = System.currentTimeMillis();
				MessageModel _mm = new MessageModel();
				_mm.setMsgid("");
				_mm.setOwner(oid);
				_mm.setOwner_type("user");
				_mm.setTarget(tid);
				_mm.setContent("file://" + locaPicUrl);
				_mm.setContent_type("pic");
				_mm.setRead_at(_nowTime + "");
				_mm.setSend_at(_nowTime + "");
				_mm.setBelong(oid);
				_mm.setMsg_status(0);
				_mm.setLocid(UUID.randomUUID().toString().replaceAll("-", ""));
				// 本地插入，同时赋值主键id
				long result = MessageDBManager.getInstance(this).save(_mm);
				if (result > -1) {
					_mm.setId((int) result);
					mAdapter.addLast(_mm);
					mAdapter.notifyDataSetChanged();
					msgListView.getRefreshableView().setSelection(
							mAdapter.getCount() - 1);
					// 网络发送
					new UserSDK(this, myhandler).sendMessageForPic(_mm);
				} else {
					Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * 发送智能问答的回答
	 * 
	 * @param oid
	 *            为用户id
	 * @param tid
	 *            为目标id
	 */
	private void sendMessageAnswer(String oid, String tid, String ans,
			String source) {
		if (!NetUtil.checkNet(this)) {
			Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork),
					Toast.LENGTH_SHORT).show();
		} else {
			// Same flow as sendMessage, but with the answer text instead of the input box.
			String _content = ans;
			if (!RuleUtil.isNullOrEmpty(_content)) {
				/* 清空输入框中的信息内容 */
				textMessage.setText("");
				long _nowTime = System.currentTimeMillis();

				MessageModel _mm = new MessageModel();
				_mm.setMsgid("");
				_mm.setOwner(oid);
				_mm.setOwner_type("user");
				_mm.setTarget(tid);
				_mm.setContent(_content);
				_mm.setContent_type("text");
				_mm.setRead_at(_nowTime + "");
				_mm.setSend_at(_nowTime + "");
				_mm.setBelong(oid);
				_mm.setMsg_status(0);
				_mm.setLocid(UUID.randomUUID().toString().replaceAll("-", ""));

				// 本地插入，同时赋值主键id
				long result = MessageDBManager.getInstance(this).save(_mm);
				if (result > -1) {
					_mm.setId((int) result);
					mAdapter.addLast(_mm);
					if ("system".equals(source)) {
						// For a "system" answer, one blank "system" row is appended after it while
						// the adapter's isFist is set, and isFist is then cleared.
						if (mAdapter.isFist) {
							MessageModel mm = new MessageModel();
							mm.setMsgid("");
							mm.setOwner("");
							mm.setOwner_type("user");
							mm.setTarget("");
							mm.setContent("");
							mm.setContent_type("system");
							mm.setRead_at(_nowTime + "");
							mm.setSend_at(_nowTime + "");
							mAdapter.addLast(mm);
							mAdapter.isFist = false;
						}
					}
					mAdapter.notifyDataSetChanged();
					msgListView.getRefreshableView().setSelection(
							mAdapter.getCount() - 1);

					new Thread(new Runnable() {
						private int index = mAdapter.getCount() - 1;
						private MessageModel msg = mAdapter
								.getMessageModel(index);

						@Override
						public void run() {
							new UserSDK(ProviderMessageActivity.this, null)
									.sendMessageForText(_mm);
							myhandler.sendEmptyMessage(154);
						}
					}).start();
				} else {
					Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Guards getQuestions so only one fetch runs at a time; handler case 155 sets it back to true.
	 */
	private boolean noGetQuestioning = true;
	private TextView btnMorePic;
	private TextView btnTrueWord;

	/**
	 * 获取智能问答的提问列表
	 */
	private void getQuestions() {
		// A second tap while a fetch is running is ignored.
		if (noGetQuestioning) {
			noGetQuestioning = false;
			showLoading();
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<TrueWordEntity> listQuestion = TrueWordSDK
							.getInstance().getQuestion(
									ProviderMessageActivity.this, tid);
					Message msg = new Message();
					msg.what = 155;
					msg.obj = listQuestion;
					myhandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * 推送智能问答的提问
	 */
	private void pushMessageQuestion(final MessageModel mm) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only failure is reported here, as 119 with arg1 0, which shows the send-failed
				// toast.
				if (!new UserSDK(ProviderMessageActivity.this, myhandler)
						.sendMessageForTrueWord(mm)) {
					myhandler.sendEmptyMessage(119);
				}
			}
		}).start();

	}

	/**
	 * 无智能问答的数据消息提示
	 */
	private void showNoTrueWordDialog() {
		final MyAlertDialog rlDialog = new MyAlertDialog(this,
				getResources().getString(R.string.true_word_no_data), "系统提示");
		rlDialog.setOnPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rlDialog.dismiss();
			}
		});
		rlDialog.setOnNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rlDialog.dismiss();
			}
		});

		// Both buttons only dismiss, and touching outside does not close the dialog.
		rlDialog.setCanceledOnTouchOutside(false);
		rlDialog.show();
	}

	/**
	 * Lists one button's SubMenu items by title; getItem returns the SubMenu that subClickListener
	 * reads.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<SubMenu> mList = null;

		public MyAdapter(Context context, List<SubMenu> list) {
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int i, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Rows are inflated once and reused through a ViewHolder, so only the title text is
			// set on reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup_item, null);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.pop_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv.setText(mList.get(i).getTitle());
			return convertView;
		}
	}

	public static class ViewHolder {
		TextView tv;

	}

	/**
	 * 获取目标标识
	 * 
	 * @return
	 */
	public static String getTargetId() {
		// Returns the last target shown, even after this screen has closed.
		return sTid;
	}

	/**
	 * 获取目标类型
	 * 
	 * @return
	 */
	public static int getTargetMold() {
		// Returns 0 until some chat screen has resumed, and keeps the last value after it closes.
		return sTmold;
	}

	/**
	 * 获取智能问答的启动信息，决定是否显示智能问答按钮
	 */
	private void getStartInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TrueWordEntity twe = TrueWordSDK.getInstance().getStartInfo(
						ProviderMessageActivity.this);
				Message msg = new Message();
				msg.what = 158;
				// Only err_code 0 sends 0; a null entity or any other code sends -1, which hides
				// the button.
				if (twe != null && twe.getErr_code() == 0) {
					msg.obj = 0;
				} else {
					msg.obj = -1;
				}
				myhandler.sendMessage(msg);
			}
		}).start();
	}
	
	/** 定时器 */
	private Timer mTimer;
	@Override
	protected void onPause() {
		super.onPause();
	    // Stops the polling started in onResume; setting it to null lets the next resume build a
	    // new timer.
	    if (mTimer != null) {
	        mTimer.cancel();
	        mTimer.purge();
	        mTimer = null;
	    }
	}

	
	SelectFaceHelper.OnFaceOprateListener mOnFaceOprateListener = new SelectFaceHelper.OnFaceOprateListener() {

		@Override
		public void onFaceSelected(SpannableString spanEmojiStr) {
			// Appends at the end of the text, not at the cursor.
			if (spanEmojiStr != null) {
				textMessage.append(spanEmojiStr);
			}
		}

		@Override
		public void onFaceDeleted() {
			int selection = textMessage.getSelectionStart();
			String text = textMessage.getText().toString();
			// With the cursor at 0 nothing is deleted.
			if (selection > 0) {
				String text2 = text.substring(selection - 1);
				// True only when the cursor sits right after a final "]" with a "[" before it. For
				// example, "hi[smile]" with the cursor at 9 deletes "[smile]". Otherwise one
				// character before the cursor is removed.
				if ("]".equals(text2) && text.lastIndexOf("[") > -1) {
					int start = text.lastIndexOf("[");
					int end = selection;
					textMessage.getText().delete(start, end);
				} else {
					textMessage.getText().delete(selection - 1, selection);
				}
			}
		}
	};

	private class GetDataTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// No background work; the task only defers onPostExecute, which runs on the main
			// thread.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Loads the older page from the database, or fetches it when none is stored, and then
			// ends the pull-to-refresh state.
			resfreshList(tid, true);
			msgListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
