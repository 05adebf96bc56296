/*
 * Runs the sign-in screen: phone number and password login, SMS or voice check-code requests with
 * a 60-second countdown, and third-party login through WeChat, QQ and Sina Weibo using the Umeng
 * social SDK. Each path ends in a UserSDK call whose reply is handled by myhandler. Message 1
 * closes the loading indicator and then finishes the login, opens UserLoginReadyActivity for a
 * third-party account that needs confirming, or shows an error. Message 4 starts the Timer whose
 * task posts message 5 each second to drive the countdown kept in the send button's tag. Result
 * code 8, set here or returned through onActivityResult, means the login succeeded.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.ClearEditTextView;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.service.StartIntentService;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.StatusCode;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class UserLoginActivity extends BaseActivity {

	private ImageButton btnUserLoginBack;
	private Button btnUserLoginSubmit;
	private Button btnSendCheckCode;
	private ClearEditTextView txtUserName;
	private ClearEditTextView txtUserPwd;
	private LinearLayout llVoiceMessage;
	private ImageButton btnWeChat;
	private ImageButton btnQQ;
	private ImageButton btnSina;

	/**
	 * Umeng service obtained by a descriptor string; addSsoPlatform configures it, and ssoLogin,
	 * ssoLogout, getPlatformInfoForSina and onActivityResult all go through this same instance.
	 */
	UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");

	/**
	 * Countdown timer, created on a successful check-code request and cancelled and nulled when
	 * the count reaches zero or the activity is destroyed.
	 */
	private Timer mTimer;
	/**
	 * Handler created while the activity is constructed, so it runs its messages on that thread;
	 * the timer task and the UserSDK calls post to it, and msg.what picks the branch.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				final int what = msg.what;
				switch (what) {
				case 1:
					shutLoading();
					// arg1 carries the login outcome: 1 success, 2 a third-party account that
					// still needs confirming, 3 a disabled account, anything else a failed login.
					if (msg.arg1 == 1) {
						doLoginSuccess();
					} else if (msg.arg1 == 2) {
						// For outcome 2 the message object is an Intent whose user_id, nick_name,
						// lt, openid and at extras are copied to the confirmation screen; that
						// screen's result returns through onActivityResult.
						Intent userIntent = (Intent) msg.obj;
						Intent intent = new Intent(UserLoginActivity.this,
								UserLoginReadyActivity.class);
						intent.putExtra("user_id",
								userIntent.getStringExtra("user_id"));
						intent.putExtra("nick_name",
								userIntent.getStringExtra("nick_name"));
						intent.putExtra("lt", userIntent.getStringExtra("lt"));
						intent.putExtra("openid",
								userIntent.getStringExtra("openid"));
						intent.putExtra("at", userIntent.getStringExtra("at"));
						startActivityForResult(intent, 1);
					} else if (msg.arg1 == 3) {
						Toast.makeText(UserLoginActivity.this, "该账号已经被禁用！",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(UserLoginActivity.this,
								"登录失败，请检查用户名和密码！", Toast.LENGTH_SHORT).show();
					}
					break;
				case 4:
					// Message 4 answers a check-code request, and only arg1 equal to 1 starts the
					// countdown; either way the loading indicator is closed below.
					if (msg.arg1 != 1) {
						Toast.makeText(UserLoginActivity.this, "获取验证码失败",
								Toast.LENGTH_SHORT).show();
					} else {
						if (mTimer == null) {
							mTimer = new Timer();
						}
						// The tag holds the seconds left for message 5 and also decides, in
						// onClick, whether the next request is by message or by call.
						btnSendCheckCode.setTag(60);
						btnSendCheckCode.setText("60");
						btnSendCheckCode.setEnabled(false);
						llVoiceMessage.setVisibility(View.VISIBLE);
						// With delay 0 and period 1000 the first tick comes almost at once, so the
						// shown 60 is soon replaced by 59 and the count then drops by one each
						// second.
						mTimer.schedule(new TimerTask() {

							@Override
							public void run() {
								myhandler.sendEmptyMessage(5);
							}
						}, 0, 1000);
					}
					shutLoading();
					break;
				case 5:
					// 倒计时，每秒一次
					int t = (Integer) btnSendCheckCode.getTag();
					// Trace: from tag 60 each tick decrements and shows t with the seconds suffix,
					// reaching 0 after 60 ticks; the next tick finds 0, re-enables the button with
					// the voice label and stops the timer, leaving the tag at 0.
					if (t > 0) {
						t--;
						btnSendCheckCode.setTag(t);
						btnSendCheckCode.setText(String.valueOf(t) + "秒");
					} else {
						btnSendCheckCode.setText("语音获取");
						btnSendCheckCode.setEnabled(true);
						if (mTimer != null) {
							mTimer.cancel();
							mTimer.purge();
							mTimer = null;
						}
					}
					break;
				default:
					break;
				}
			}
		};
	};

	@Override
	protected void initPageName() {
		mPageName = "UserLoginActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userlogin);

		btnUserLoginBack = (ImageButton) findViewById(R.id.btnUserLoginBack);
		btnUserLoginSubmit = (Button) findViewById(R.id.btnUserLoginSubmit);
		btnSendCheckCode = (Button) findViewById(R.id.btnSendCheckCode);
		llVoiceMessage = (LinearLayout) findViewById(R.id.llVoiceMessage);
		btnWeChat = (ImageButton) findViewById(R.id.btnWeChat);
		btnQQ = (ImageButton) findViewById(R.id.btnQQ);
		btnSina = (ImageButton) findViewById(R.id.btnSina);

		txtUserName = (ClearEditTextView) findViewById(R.id.txtUserName);
		txtUserPwd = (ClearEditTextView) findViewById(R.id.txtUserPwd);

		btnUserLoginBack.setOnClickListener(listener);
		btnUserLoginSubmit.setOnClickListener(listener);
		btnSendCheckCode.setOnClickListener(listener);
		btnWeChat.setOnClickListener(listener);
		btnQQ.setOnClickListener(listener);
		btnSina.setOnClickListener(listener);

		/**
		 * 设置QQ是否支持第三方登录
		 */
		if (RuleUtil.isNullOrEmpty("YOUR_QQ_APP_ID")) {
			// The QQ button is hidden under the same test that makes addSsoPlatform skip the QQ
			// handler, so the button shows only when that handler is registered.
			btnQQ.setVisibility(View.GONE);
		}

		// Registers the WeChat handler, the QQ handler when allowed, and the Sina SSO handler
		// before any button can reach ssoLogin.
		addSsoPlatform();
	}

	/**
	 * 添加各大平台的SSO功能
	 */
	private void addSsoPlatform() {
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WX_APP_ID",
				"YOUR_WX_APP_SECRET");
		wxHandler.setRefreshTokenAvailable(false);
		wxHandler.addToSocialSDK();

		// 添加QQ平台,当QQ appId不为空时设置QQ第三方登录
		if (!RuleUtil.isNullOrEmpty("YOUR_QQ_APP_ID")) {
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,
					"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
			qqSsoHandler.addToSocialSDK();
		}

		// 设置新浪SSO,用于登录时候的授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}

	private void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key finishes the screen; repeated key events fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * One listener serves all six buttons and dispatches on the view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			switch (id) {
			case R.id.btnUserLoginBack:
				back();
				break;
			case R.id.btnSendCheckCode:
				// Without a network no request is made and the no-network message from StatusCode
				// is shown instead.
				if (!NetUtil.checkNet(UserLoginActivity.this)) {
					Toast.makeText(UserLoginActivity.this,
							StatusCode.getMsg(StatusCode.NoNetWork),
							Toast.LENGTH_SHORT).show();
				} else {
					String mobile = txtUserName.getText().toString().trim();
					if (!RuleUtil.isPhoneNumbe(mobile)) {
						Toast.makeText(UserLoginActivity.this, "请输入正确的手机号",
								Toast.LENGTH_SHORT).show();
					} else {
						showLoading();
						// The tag is null before any code was sent, so the first request is msg;
						// it is 0 only after a countdown has run out, so the request after that
						// uses call, matching the voice label set by message 5.
						Object o = btnSendCheckCode.getTag();
						String type = "msg";
						if (o != null) {
							if (((Integer) o).intValue() == 0) {
								type = "call";
							}
						}
						// A new UserSDK is made per request with myhandler, whose message 4 branch
						// handles the check-code reply.
						UserSDK api = new UserSDK(UserLoginActivity.this,
								myhandler);
						api.sendCheckCode(mobile, type);
					}
				}
				break;
			case R.id.btnUserLoginSubmit:
				if (NetUtil.checkNet(UserLoginActivity.this)) {
					String mobile = txtUserName.getText().toString().trim();
					String userpwd = txtUserPwd.getText().toString().trim();
					// Both fields are trimmed first; empty input, a number failing isPhoneNumbe or
					// a password failing isPwdString each stop with a toast before any loading
					// indicator or request.
					if (RuleUtil.isNullOrEmpty(mobile)
							|| RuleUtil.isNullOrEmpty(userpwd)) {
						Toast.makeText(UserLoginActivity.this, "不能为空",
								Toast.LENGTH_SHORT).show();
					} else {
						if (!RuleUtil.isPhoneNumbe(mobile)) {
							Toast.makeText(UserLoginActivity.this,
									"请输入正确的手机号", Toast.LENGTH_SHORT).show();
						} else if (!RuleUtil.isPwdString(userpwd)) {
							Toast.makeText(UserLoginActivity.this, "密码只能为字母或数字",
									Toast.LENGTH_SHORT).show();
						} else {
							showLoading();
							UserSDK api = new UserSDK(UserLoginActivity.this,
									myhandler);
							// The outcome is handled by message 1 of myhandler.
							api.userLogin(mobile, userpwd);
						}
					}
				} else {
					Toast.makeText(UserLoginActivity.this,
							StatusCode.getMsg(StatusCode.NoNetWork),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btnWeChat:
				// Loading is closed by case 1 of the handler once UserSDK reports back, or by
				// onError, onCancel or a failed authorization.
				showLoading();
				ssoLogin(SHARE_MEDIA.WEIXIN);
				break;
			case R.id.btnQQ:
				showLoading();
				ssoLogin(SHARE_MEDIA.QQ);
				break;
			case R.id.btnSina:
				showLoading();
				ssoLogin(SHARE_MEDIA.SINA);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Second step of Sina login, run after authorization returned a uid: fetch the platform user
	 * info and log in with type weibo, its uid as openid and its access_token.
	 */
	private void getPlatformInfoForSina() {
		mController.getPlatformInfo(this, SHARE_MEDIA.SINA,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(int status, Map<String, Object> info) {
						// Only status 200 with a non-null map leads to a login request; otherwise
						// the loading indicator is closed here because no login reply will follow.
						if (status == 200 && info != null) {
							final String lt = "weibo";
							String openid = info.get("uid").toString();
							String at = info.get("access_token").toString();
							UserSDK api = new UserSDK(UserLoginActivity.this,
									myhandler);
							api.userLogin(lt, openid, at);
						} else {
							Toast.makeText(UserLoginActivity.this, "授权登录失败",
									Toast.LENGTH_SHORT).show();
							shutLoading();
						}
					}
				});
	}

	// 添加授权回调
	protected void ssoLogin(final SHARE_MEDIA share_media) {
		// Starts authorization on the chosen platform; a flow that returns through
		// onActivityResult is passed to the registered SSO handler there so this listener is
		// called.
		mController.doOauthVerify(this, share_media, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
				showLoading();
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				// An authorization error also revokes any stored authorization for that platform,
				// and ssoLogout shows its own toast with the outcome.
				ssoLogout(platform);
				Toast.makeText(UserLoginActivity.this, "授权错误",
						Toast.LENGTH_SHORT).show();
				shutLoading();
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// Sina needs a non-empty uid and a further info request; WeChat and QQ log in
				// directly with openid and access_token from the bundle, tagged weixin or qq, the
				// lt values UserLoginReadyActivity uses to pick its greeting.
				if ((platform == SHARE_MEDIA.SINA) && (value != null)
						&& (!RuleUtil.isNullOrEmpty(value.getString("uid")))) {
					getPlatformInfoForSina();
				} else if (platform == SHARE_MEDIA.WEIXIN && value != null) {
					final String lt = "weixin";
					String openid = value.get("openid").toString();
					String at = value.get("access_token").toString();
					UserSDK api = new UserSDK(UserLoginActivity.this, myhandler);
					api.userLogin(lt, openid, at);
				} else if (platform == SHARE_MEDIA.QQ && value != null) {
					final String lt = "qq";
					String openid = value.get("openid").toString();
					String at = value.get("access_token").toString();
					UserSDK api = new UserSDK(UserLoginActivity.this, myhandler);
					api.userLogin(lt, openid, at);
				} else {
					Toast.makeText(UserLoginActivity.this, "授权失败", Toast.LENGTH_SHORT)
							.show();
					shutLoading();
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(UserLoginActivity.this, "授权取消",
						Toast.LENGTH_SHORT).show();
				shutLoading();
			}
		});
	}

	/**
	 * 移除授权
	 */
	private void ssoLogout(final SHARE_MEDIA share_media) {
		// The toast names the platform and, when the status is not 200, adds the status code in
		// brackets.
		mController.deleteOauth(this, share_media, new SocializeListeners.SocializeClientListener() {
			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(int status, SocializeEntity entity) {
				String showText = "解除" + share_media.toString() + "平台授权成功";
				if (status != 200) {
					showText = "解除" + share_media.toString() + "平台授权失败[" + status
							+ "]";
				}
				Toast.makeText(UserLoginActivity.this, showText,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Reached from message 1 with arg1 equal to 1 and from result 8 in onActivityResult.
	 */
	private void doLoginSuccess() {
		// 登录成功，启动服务接收消息
		startService(new Intent(UserLoginActivity.this,
				StartIntentService.class));

		// 清空原有的头像缓存
		String url = Config.getUrlHost() + "/avatar/"
				+ Account.getUser_Id(this);
		// Evicts the avatar URL, the host plus the avatar path plus the current user id, from both
		// caches of imageLoader so the avatar is fetched again instead of being shown from cache.
		MemoryCacheUtils
				.removeFromCache(url, imageLoader.getMemoryCache());
		DiskCacheUtils
				.removeFromCache(url, imageLoader.getDiskCache());

		// Result 8 tells the caller the login succeeded, the same code UserLoginReadyActivity
		// returns.
		setResult(8);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The countdown must not tick on into a finished screen.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the SSO handler registered for this request code so an
		// authorization started in ssoLogin can complete; codes without a handler skip this.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// Result 8 arrives from UserLoginReadyActivity, which also passes on BindPhoneActivity's
		// 8, and completes the login here.
		switch (resultCode) {
		case 8:
			doLoginSuccess();
			break;
		}
	}
}
