package com.cylalix.sc.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseFragment;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.CircleImageView;
import com.cylalix.sc.customview.FragmentPage4Pop;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.SettingDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.ShareEntity;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.share.UmengShare;
import com.cylalix.sc.util.RuleUtil;
import com.tencent.stat.StatService;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;

public class FragmentPage4 extends BaseFragment implements MainActivity.OnMainListener {

	private static final String TAG = "FragmentPage4";

	private RelativeLayout setting; // 设置
	private RelativeLayout rlSuggest; // 反馈建议
	private TextView rlSuggest_tv;

	// 我的信息
	private CircleImageView myicon;
	private TextView myAccount;
	private LinearLayout myShop;
	private RelativeLayout myOrder;
	private RelativeLayout myCar;
	private RelativeLayout myCollect;
	private RelativeLayout myAddress;
	private LinearLayout myMessage;
	private LinearLayout myPoint;
	private LinearLayout mPointAndMessage;
	private TextView mBottomLine;
	private RelativeLayout myHomePage;
	private TextView myMessageCircle;
	private ImageView myPointCircle;
	private RelativeLayout myShare;
	private MainActivity mainActivity;

	// 反馈
	private Conversation mComversation;
	private long mLastGetSug = 0; // 上次获取反馈的时间
	private final static int GET_SUGGEST_TIME = 10 * 60 * 1000;
	private long mLastGetPoint = 0; // 上次获取积分变化的时间

	// 积分宝所需字段
	private String location_cb_url = ""; // 地理位置回调

	private LocationClient mLocationClient;
	private double lat = 0;
	private double lon = 0;

	private int mNotMessageCount = 0;

	private int mNotSuggestCount = 0;

	private boolean mUmengIsSecond = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_4, container, false);
		setting = (RelativeLayout) view.findViewById(R.id.setting);
		rlSuggest = (RelativeLayout) view.findViewById(R.id.rlSuggest);
		myicon = (CircleImageView) view.findViewById(R.id.myicon);
		myAccount = (TextView) view.findViewById(R.id.myAccount);
		myShop = (LinearLayout) view.findViewById(R.id.myshop);
		myOrder = (RelativeLayout) view.findViewById(R.id.myorder);
		myCar = (RelativeLayout) view.findViewById(R.id.mycar);
		myCollect = (RelativeLayout) view.findViewById(R.id.mycollect);
		myAddress = (RelativeLayout) view.findViewById(R.id.myaddress);
		myPoint = (LinearLayout) view.findViewById(R.id.mypoint);
		mPointAndMessage = (LinearLayout) view
				.findViewById(R.id.point_message);
		mBottomLine = (TextView) view.findViewById(R.id.my_bottom_line);
		myHomePage = (RelativeLayout) view.findViewById(R.id.my_homepage);
		myMessage = (LinearLayout) view.findViewById(R.id.my_message);
		myMessageCircle = (TextView) view.findViewById(R.id.message_circle);
		myPointCircle = (ImageView) view.findViewById(R.id.point_circle);
		myShare = (RelativeLayout) view.findViewById(R.id.myshare);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initSuggest();
		initData();
		mLocationClient = new LocationClient(mainActivity);
		mLocationClient
				.registerLocationListener(new Fragment4LocationListener());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式：高精度
		option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
		option.setScanSpan(5000);// 设置发起定位请求的间隔
		option.setIsNeedAddress(false);// 不需要地址信息
		mLocationClient.setLocOption(option);
		mLocationClient.start();

	}

	private void initData() {

		myicon.setOnClickListener(listener);
		setting.setOnClickListener(listener);
		rlSuggest.setOnClickListener(listener);
		myOrder.setOnClickListener(listener);
		myCar.setOnClickListener(listener);
		myCollect.setOnClickListener(listener);
		myAddress.setOnClickListener(listener);
		myPoint.setOnClickListener(listener);
		myShare.setOnClickListener(listener);
		myHomePage.setOnClickListener(listener);
		myMessage.setOnClickListener(listener);

		if (Account.isLogin(mainActivity)) {
			myicon.setTag(true);
			String userid = Account.getUser_Id(mainActivity);
			imageLoader.displayImage(Config.getUrlHost() + "/avatar/"
					+ userid, myicon, defaultOptions);
			UserModel user = MyDBManager.getInstance(mainActivity)
					.getMyInfo(userid);
			if (user != null) {
				myAccount.setText(user.getNickname());
			} else {// 用内部接口查询数据
				new UserSDK(mainActivity, myhandler).getMyInfo();
			}

			rlSuggest.setVisibility(View.VISIBLE);
			myShare.setVisibility(View.VISIBLE);
			myShop.setVisibility(View.VISIBLE);
			mPointAndMessage.setVisibility(View.VISIBLE);
			mBottomLine.setVisibility(View.VISIBLE);
			mainActivity.transfermsg(2);
			mainActivity.transfermsg(4);
			showMyCircle(userid);
		} else {
			mainActivity.transfermsg(10);
			rlSuggest.setVisibility(View.GONE);
			myShare.setVisibility(View.GONE);
			myShop.setVisibility(View.GONE);
			mPointAndMessage.setVisibility(View.GONE);
			mBottomLine.setVisibility(View.GONE);
			myicon.setTag(null);
			myicon.setImageResource(R.drawable.default_image);
			myAccount.setText("点击头像登录");
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.myicon:// 头像
				if (Account.isLogin(mainActivity)) {
					Intent intent = new Intent(mainActivity,
							UserInfoActivity.class);
					startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(mainActivity,
							UserLoginActivity.class);
					startActivityForResult(intent, 1);
				}
				break;
			case R.id.my_message://消息中心
				Intent _my_message_intent = new Intent(mainActivity,PrivateMessageActivity.class);
				startActivityForResult(_my_message_intent, 1);
				break;
			case R.id.mypoint:
				
				if (myPoint.getTag() != null) {
					SettingDBManager
							.getInstance(getActivity())
							.saveSetting("point_time",
									myPoint.getTag().toString());
				}
				myPointCircle.setVisibility(View.GONE);
				Intent intent_myapoint = new Intent(mainActivity,
						MessageWebActivity.class);
				intent_myapoint.putExtra("url", "http://pointmall.portal.example" + "/point/record"+"?"+"timestemp="+(System.currentTimeMillis()));
				intent_myapoint.putExtra("pid", "0");
				startActivity(intent_myapoint);
				break;
			case R.id.my_homepage:
				//我的个人主页
				StringBuffer _my_homepage_url = new StringBuffer();
				_my_homepage_url.append("http://sns.portal.example");
				_my_homepage_url.append("/member/");
				_my_homepage_url.append(Account.getUser_Id(mainActivity));
				_my_homepage_url.append("?owner=1&userid=");
				_my_homepage_url.append(Account.getUser_Id(mainActivity));
				Intent _my_homepage_intent = new Intent(mainActivity,
						MessageWebActivity.class);
				_my_homepage_intent.putExtra("url", _my_homepage_url.toString());
				_my_homepage_intent.putExtra("pid", "0");
				startActivityForResult(_my_homepage_intent, 1);
				break;
			case R.id.myorder:// 我的订单
				Intent intent_myorder = new Intent(mainActivity,
						MessageWebActivity.class);
				intent_myorder.putExtra("url", "http://ecommerce.portal.example/index.php?app=buyer_order&m=1");
				intent_myorder.putExtra("pid", "0");
				startActivity(intent_myorder);
				break;
			case R.id.mycar:// 我的购物车
				Intent intent_mycar = new Intent(mainActivity,
						MessageWebActivity.class);
				intent_mycar.putExtra("url", "http://ecommerce.portal.example/index.php?app=cart&m=1");
				intent_mycar.putExtra("pid", "0");
				startActivity(intent_mycar);
				break;
			case R.id.mycollect:// 我的收藏
				Intent intent_mycollect = new Intent(mainActivity,
						MessageWebActivity.class);
				intent_mycollect.putExtra("url", "http://ecommerce.portal.example/index.php?app=my_favorite&m=1");
				intent_mycollect.putExtra("pid", "0");
				startActivity(intent_mycollect);
				break;
			case R.id.myaddress:// 地址管理
				Intent intent_myaddress = new Intent(mainActivity,
						MessageWebActivity.class);
				intent_myaddress.putExtra("url", "http://ecommerce.portal.example/index.php?app=my_address&m=1");
				intent_myaddress.putExtra("pid", "0");
				startActivity(intent_myaddress);
				break;
			case R.id.myshare:
				UmengShare.getInstance(mainActivity).init();
				ShareEntity shareEntity = new ShareEntity();
				shareEntity.setTitle(mainActivity.getResources().getString(
						R.string.my_share_title));
				shareEntity.setContent(mainActivity.getResources().getString(
						R.string.my_share_content));
				shareEntity.setLink(Config.getUrlHost() + "/invite?appid=YOUR_APP_ID");
				new UmengShare(mainActivity).postShare(shareEntity);
				break;
			case R.id.rlSuggest:
				// 清除反馈气泡

				if (rlSuggest_tv.getVisibility() == View.VISIBLE) {
					Account.saveString(mainActivity, "SuggestNumber", "");
					mNotSuggestCount = 0;
				}
				rlSuggest_tv.setVisibility(View.GONE);
				if (mNotMessageCount == 0) {
					mainActivity.transfermsg(10);
				}

				Intent intent = new Intent();
				intent.setClass(mainActivity, CustomActivity.class);
				startActivityForResult(intent, 1);
				break;
			case R.id.setting:
				Intent intent_setting = new Intent(mainActivity, SettingActivity.class);
				startActivity(intent_setting);
				break;
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 8:
			initData();
			mainActivity.setSnsUnReadCount();
			mainActivity.transfermsg(11);
			break;
		case 9:
			initData();
			mainActivity.setSnsUnReadCount();
			break;
		case 50:
			String pic = data.getStringExtra("pic");
			if (!RuleUtil.isNullOrEmpty(pic)) {
				imageLoader.displayImage(pic, myicon, defaultOptions);
			}
			String nickname = data.getStringExtra("nickname");
			if (!RuleUtil.isNullOrEmpty(nickname)) {
				myAccount.setText(nickname);
			}
			break;
		case 100:
			String _uid = Account.getUser_Id(mainActivity);
			UserDBManager.getInstance(mainActivity)
					.getUnReadCountTotal(_uid);

			showMyCircle(_uid);
			break;
		case 120:
			String _uiddone = Account.getUser_Id(mainActivity);
			showMyCircle(_uiddone);
			break;
		case 122:
			mainActivity.transfermsg(5);
			break;
		case 123:
			mainActivity.transfermsg(7);
			break;
		case 124:
			mainActivity.transfermsg(6);
			break;
		default:
			break;

		}

		if (Account.isLogin(mainActivity)) {
			String _uid = Account.getUser_Id(mainActivity);

			showMyCircle(_uid);
		}
	}

	@Override
	public void onMainAction(String action) {
		if (action.compareTo("click") == 0
				|| action.compareTo("net") == 0
				|| action.compareTo("logout") == 0
				|| action.compareTo("freeze") == 0) {
			// 显示登陆引导
			if (Account.isLogin(mainActivity)) {
				if ("".equals(Account.getString(mainActivity,
						"fragment4_isfirst"))) {
					Account.saveString(mainActivity,
							"fragment4_isfirst", "false");
					FragmentPage4Pop pop = new FragmentPage4Pop(mainActivity);
					ViewGroup vg = (ViewGroup) mainActivity
							.findViewById(R.id.main_layout);
					pop.showAtLocation(vg.getChildAt(0), Gravity.BOTTOM, 0, 0);
				}
			}

			MobclickAgent.onPageStart("FragmentPage4"); // 手动统计页面
			if (!mUmengIsSecond) {
				mUmengIsSecond = true;
			}

			if (Account.isLogin(mainActivity) && myicon.getTag() == null) {
				initData();
				return;
			} else if (!Account.isLogin(mainActivity) && myicon.getTag() != null) {
				initData();
			}

		} else if (action.compareTo("umeng") == 0) {
			MobclickAgent.onPageEnd("FragmentPage4"); // 手动统计页面
		} else if (action.compareTo("message") == 0) {
			// 显示我的气泡
			String _uid = Account.getUser_Id(mainActivity);
			showMyCircle(_uid);

		}

		// 获取反馈消息
		if (Account.isLogin(mainActivity)) {
			String _uid = Account.getUser_Id(mainActivity);
			showMyCircle(_uid);
			getSuggest();
			checkPointChanged(); // 积分宝
		}

	}

	private void initSuggest() {
		rlSuggest_tv = (TextView) getView().findViewById(R.id.rlSuggest_tv);
		FeedbackAgent mAgent = new FeedbackAgent(mainActivity);
		mComversation = mAgent.getDefaultConversation();
	}

	/**
	 * 获取后台反馈信息
	 */
	private void getSuggest() {
		long nowTime = System.currentTimeMillis();
		if (nowTime - mLastGetSug > GET_SUGGEST_TIME) {
			mLastGetSug = nowTime;
		} else {
			return;
		}

		mComversation.sync(new SyncListener() {
			@Override
			public void onSendUserReply(List<Reply> replyList) {
			}

			@Override
			public void onReceiveDevReply(List<Reply> replyList) {
				int number = getmNotSuggestCount();
				// 刷新未读反馈气泡
				number += replyList.size();
				Account.saveString(mainActivity, "SuggestNumber", number + "");
				if (number > 0) {
					// 显示未读消息气泡
					mNotSuggestCount = number;
					rlSuggest_tv.setText(number + "");
					rlSuggest_tv.setVisibility(View.VISIBLE);
					if (Account.isLogin(mainActivity)) {
						mainActivity
								.transfermsg(
										9,
										mNotMessageCount + mNotSuggestCount);
					}
				}

				if (replyList.size() > 0) {
					String content = "";
					if (replyList.size() == 1) {
						content = replyList.get(0).content;
					} else if (replyList.size() > 1) {
						content = "有 " + replyList.size() + " 条新回复";
					} else {
						return;
					}
					showDevReplyNotification("您收到了新的反馈", content);
				}

			}
		});
	}

	/**
	 * 积分宝通知
	 */
	private void checkPointChanged() {
		long nowTime = System.currentTimeMillis();
		if (nowTime - mLastGetPoint > 10 * 1000) {
			mLastGetPoint = nowTime;
		} else {
			return;
		}
		new UserSDK(mainActivity, myhandler).getRecentPointTime(Account
				.getUser_Id(mainActivity));
	}

	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Thread th = Thread.currentThread();
			if (!th.isInterrupted()) {
				switch (msg.what) {
				case 104: // 收到我的信息

					if (msg.obj != null) {
						UserModel user = (UserModel) msg.obj;
						myAccount.setText(user.getNickname());
					}
					break;
				case 143:
					myPointCircle.setVisibility(View.VISIBLE);
					myPoint.setTag(msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (mUmengIsSecond) {
			if (mainActivity.curFragmentPage == 4) {
				MobclickAgent.onPageStart("FragmentPage4"); // 手动统计页面
				TCAgent.onPageStart(mainActivity, "FragmentPage4");
				StatService.trackBeginPage(mainActivity, "FragmentPage4");
			}
		}
		if (Account.isLogin(mainActivity)) {
			String _uid = Account.getUser_Id(mainActivity);
			showMyCircle(_uid);
		}
		getSuggest();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mUmengIsSecond) {
			if (mainActivity.curFragmentPage == 4) {
				MobclickAgent.onPageEnd("FragmentPage4"); // 手动统计页面
				TCAgent.onPageEnd(mainActivity, "FragmentPage4");
				StatService.trackEndPage(mainActivity, "FragmentPage4");
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onActivityCreated starts a new client for each new view
		mLocationClient.stop();
	}

	public void showMyCircle(String userid) {
		mNotSuggestCount = getmNotSuggestCount();
		mNotMessageCount = ProviderDBManager.getInstance(mainActivity)
				.getSpecialProviderUnReadCount(userid,
						10);
		if (mNotMessageCount > 0) {
			myMessageCircle.setText(mNotMessageCount + "");
			myMessageCircle.setVisibility(View.VISIBLE);
			mainActivity.transfermsg(9,
					mNotMessageCount + mNotSuggestCount);
		} else {
			myMessageCircle.setVisibility(View.GONE);
			myMessageCircle.setText("");
		}

		if (mNotSuggestCount > 0) {
			rlSuggest_tv.setVisibility(View.VISIBLE);
			mainActivity.transfermsg(9,
					mNotMessageCount + mNotSuggestCount);
		} else {
			rlSuggest_tv.setVisibility(View.GONE);
		}

		if (mNotMessageCount == 0 && mNotSuggestCount == 0) {
			mainActivity.transfermsg(10);
		}

	}

	/**
	 * 获取保存在本地的未读反馈数目
	 */
	private int getmNotSuggestCount() {
		int number = 0;
		String SuggestNumber = Account.getString(mainActivity, "SuggestNumber");
		if (SuggestNumber != null && !"".equals(SuggestNumber)) {
			number = Integer.parseInt(SuggestNumber);
		}
		return number;
	}

	private void showDevReplyNotification(String title, String content) {
		// 通知栏。
		NotificationManager notificationManager = (NotificationManager) mainActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 新建Intent，点击通知后打开反馈页面
		Intent intentToLaunch = new Intent(mainActivity, CustomActivity.class);
		intentToLaunch.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// 用 UptimeMills 作为 requestCode，使每个 PendingIntent 都不一样。
		int requestCode = (int) SystemClock.uptimeMillis();

		// FLAG_UPDATE_CURRENT 使 PendingIntent 包含的 Intent 中的 extra 为最新的。
		PendingIntent contentIntent = PendingIntent.getActivity(mainActivity,
				requestCode, intentToLaunch,
				PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			// 获取appinstall的icon
			int icon;
			PackageManager packageManager = mainActivity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					mainActivity.getPackageName(), 0);
			icon = packageInfo.applicationInfo.icon;

			Notification notification = new NotificationCompat.Builder(
					mainActivity).setSmallIcon(icon)
					.setContentTitle(title)
					.setTicker(title + ":" + content)
					.setContentText(content)
					.setAutoCancel(true)
					.setContentIntent(contentIntent).build();

			notificationManager.notify(0, notification);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	public class Fragment4LocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				lat = location.getLatitude();
				lon = location.getLongitude();
				mLocationClient.stop();
				if (lat != 0 && lon != 0) {
					Account.saveLocation(mainActivity, lat, lon);
				}
			}
		}
	}

}
