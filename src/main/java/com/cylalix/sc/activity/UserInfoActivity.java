/*
 * Shows and edits the logged-in user's profile: avatar, nickname, community, gender, birthday,
 * password and social-account bindings, plus logout. onCreate first fills the screen from the
 * local database row, then asks UserSDK for fresh data. UserSDK replies through myhandler, whose
 * message codes update the views and the shared user field. Edits start from one click listener,
 * either through dialogs that call UserSDK or by launching activities whose results return in
 * onActivityResult. Changed nickname and avatar URL collect as extras in an Intent kept as the
 * back button's tag, which is returned when the screen closes.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.ChangeBirthDialog;
import com.cylalix.sc.customview.ChangeGenderDialog;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.customview.NickNameCustomDialog;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.FileUtil;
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

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class UserInfoActivity extends BaseActivity {

	/**
	 * Request code for CityActivity; a result of 108 carries the chosen community name and id back
	 * to onActivityResult.
	 */
	public static final int REQUESTCODE_SELECT_COMMUNITY = 1;

	private ImageButton btnUserInfoBack;
	private RelativeLayout rlMyPicture;
	private RelativeLayout rlMyNickname;
	private RelativeLayout rlMyCommunity;
	private RelativeLayout mUserBirthday;
	private RelativeLayout mUserGender;
	private RelativeLayout rlLogout;
	private RelativeLayout mEditPwd;
	private RelativeLayout rlToggleBind;
	private TextView tv_community_name;
	private TextView tv_gender;
	private TextView tv_birthday;
	private ImageView ivMyPicture;
	private TextView txtNickname;
	/**
	 * Kept as a field so the positive listener, created inside the click handler, can dismiss the
	 * same dialog instance.
	 */
	private NickNameCustomDialog dialog;
	/**
	 * Passed to CityActivity as the current selection; initparam turns a null id into "", and a
	 * 108 result replaces it.
	 */
	private String community_id;
	/**
	 * Loaded from the local database in initUserInfo and replaced by each 104 reply; the birthday
	 * picker reads its birthday, and a 153 reply updates it.
	 */
	private UserModel user;

	@Override
	protected void initPageName() {
		mPageName = "UserInfoActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		btnUserInfoBack = (ImageButton) findViewById(R.id.btnUserInfoBack);
		rlMyNickname = (RelativeLayout) findViewById(R.id.rlMyNickname);
		rlMyCommunity = (RelativeLayout) findViewById(R.id.rlMyCommunity);
		rlMyPicture = (RelativeLayout) findViewById(R.id.rlMyPicture);
		mUserBirthday = (RelativeLayout) findViewById(R.id.user_birthday);
		mUserGender = (RelativeLayout) findViewById(R.id.user_gender);
		rlLogout = (RelativeLayout) findViewById(R.id.rlLogout);
		ivMyPicture = (ImageView) findViewById(R.id.ivMyPicture);
		txtNickname = (TextView) findViewById(R.id.txtNickname);
		tv_community_name = (TextView) findViewById(R.id.tv_community_name);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		mEditPwd = (RelativeLayout) findViewById(R.id.edit_pwd);
		rlToggleBind = (RelativeLayout) findViewById(R.id.rlToggleBind);

		// Both rows start hidden and are shown below only when the stored phone number is
		// non-empty.
		mEditPwd.setVisibility(View.GONE);
		rlToggleBind.setVisibility(View.GONE);

		initUserInfo();
		btnUserInfoBack.setOnClickListener(listener);
		rlMyPicture.setOnClickListener(listener);
		ivMyPicture.setOnClickListener(listener);
		rlMyNickname.setOnClickListener(listener);
		rlMyCommunity.setOnClickListener(listener);
		mUserBirthday.setOnClickListener(listener);
		mUserGender.setOnClickListener(listener);
		rlLogout.setOnClickListener(listener);

		// Only accounts with a phone number get the password and binding rows and their click
		// listeners; for other accounts these rows never react to taps.
		if (Account.getPhone(this).length() > 0) {
			mEditPwd.setVisibility(View.VISIBLE);
			rlToggleBind.setVisibility(View.VISIBLE);
			mEditPwd.setOnClickListener(listener);
			rlToggleBind.setOnClickListener(listener);
		}
	}

	private void initUserInfo() {
		// The avatar URL is the host plus "/avatar/" plus the user id; case 131 and the preview
		// build the same string, so cache eviction there matches what is shown here.
		imageLoader.displayImage(Config.getUrlHost() + "/avatar/"
				+ Account.getUser_Id(UserInfoActivity.this), ivMyPicture,
				defaultOptions);
		String userid = Account.getUser_Id(this);
		// Showing the cached row first keeps the screen filled while the network request runs;
		// with no row, user stays null until a 104 reply arrives.
		user = MyDBManager.getInstance(this).getMyInfo(userid);
		if (user != null) {
			initparam(user);
		}

		// Without a network only a toast is shown and the local data stays; otherwise getMyInfo
		// answers asynchronously through myhandler as message 104.
		if (!NetUtil.checkNet(this)) {
			Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_LONG)
					.show();
		} else {
			new UserSDK(this, myhandler).getMyInfo();
		}

	}

	private void initparam(UserModel user) {
		// A null id becomes "" so CityActivity always receives a non-null extra.
		community_id = user.getCommunity_id() == null ? "" : user
				.getCommunity_id();
		tv_community_name.setText((!RuleUtil.isNullOrEmpty(user.getCommunity()) ? user.getCommunity()
				: "未设置"));
		txtNickname.setText(user.getNickname());
		// Gender 1 shows 男 and 2 shows 女; any other value leaves the label as the layout set it.
		if (user.getGender() == 1 || user.getGender() == 2) {
			tv_gender.setText(user.getGender() == 1 ? "男" : "女");
		}
		if (user.getBirthday() != null && !"".equals(user.getBirthday())) {
			tv_birthday.setText(user.getBirthday());
		}
		// The bind flags travel as an Intent stored in rlToggleBind's tag; each flag is true when
		// the matching account id is non-empty. The click handler reads this tag, and a 101 result
		// from the binding screen replaces it.
		Intent intent = new Intent();
		intent.putExtra("weixin", user.getWeixin().length() > 0);
		intent.putExtra("qq", user.getQq().length() > 0);
		intent.putExtra("weibo", user.getWeibo().length() > 0);
		rlToggleBind.setTag(intent);
	}

	// 记录返回上一页面时要带回的值
	private void setTagInBackButton(String key, String val) {
		// The Intent is created on the first change and reused afterwards, so a nickname change
		// followed by an avatar change both come back; a repeated key overwrites the earlier
		// value.
		Object obj = btnUserInfoBack.getTag();
		if (obj == null) {
			obj = new Intent();
		} else {
			obj = (Intent) obj;
		}
		((Intent) obj).putExtra(key, val);
		btnUserInfoBack.setTag(obj);
	}

	private void back() {
		// Result code 50 is set only if at least one change was recorded; otherwise the activity
		// finishes without setting a result.
		if (btnUserInfoBack.getTag() != null) {
			setResult(50, (Intent) btnUserInfoBack.getTag());
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 makes a held back key act once, and routing it through back()
		// returns the recorded changes just as the on-screen button does.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// A fresh profile replaces user and refreshes every label; a null payload is
				// ignored, so the local data stays on screen.
				case 104:
					if (msg.obj != null) {
						UserModel myInfo = (UserModel) msg.obj;
						user = myInfo;
						initparam(myInfo);
					}
					break;
				// After a successful upload the avatar URL itself is unchanged, so its memory and
				// disk cache entries must be evicted first, or the old image would be shown again.
				// The temporary folder holding compressed and cropped copies is then emptied.
				case 131:
					String url = Config.getUrlHost() + "/avatar/"
							+ Account.getUser_Id(UserInfoActivity.this);
					MemoryCacheUtils.removeFromCache(url,
							imageLoader.getMemoryCache());
					DiskCacheUtils.removeFromCache(url,
							imageLoader.getDiskCache());
					imageLoader.displayImage(url, ivMyPicture, defaultOptions);
					setTagInBackButton("pic", url);
					String tempDir = Environment
							.getExternalStorageDirectory()
							+ "/scomm/avatar/temp/";
					FileUtil.clearDirectory(new File(tempDir));
					shutLoading();
					break;
				case 132:
					Toast.makeText(UserInfoActivity.this, "上传失败", Toast.LENGTH_LONG).show();
					shutLoading();
					break;
				// A null payload means the rename failed; otherwise the payload is the new
				// nickname, shown and recorded for the caller.
				case 140:
					if (msg.obj == null) {
						Toast.makeText(UserInfoActivity.this, "修改昵称失败", Toast.LENGTH_SHORT).show();

					} else {
						String nickname = msg.obj.toString();
						txtNickname.setText(nickname);
						setTagInBackButton("nickname", nickname);
					}
					shutLoading();
					break;
				// The reply carries the gender string sent: "false" shows 男 and any other non-null
				// value shows 女.
				case 152:
					shutLoading();
					if (msg.obj != null) {
						String gender = (String) msg.obj;

						tv_gender.setText(("false".equals(gender) ? "男" : "女"));
					} else
						Toast.makeText(UserInfoActivity.this, "设置性别失败",
								Toast.LENGTH_SHORT).show();
					break;
				// Updating user as well makes the next birthday picker open on the new date.
				case 153:
					shutLoading();
					if (msg.obj != null) {
						String birthday = (String) msg.obj;
						tv_birthday.setText(birthday);
						user.setBirthday(birthday);

					} else
						Toast.makeText(UserInfoActivity.this, "设置生日失败",
								Toast.LENGTH_SHORT).show();
					break;
				// Codes 2 and 3 let UserSDK show and hide the loading indicator around its own
				// requests.
				case 2:
					showLoading();
					break;
				case 3:
					shutLoading();
					break;
				}
			}
		}
	};

	View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btnUserInfoBack:
				UserInfoActivity.this.back();
				break;
			case R.id.rlMyPicture:
				// The picker is limited to one picture; its result under request 80 starts the
				// chain 80, then crop as 82, then upload.
				Intent intent = new Intent(UserInfoActivity.this,
						SelectPictureActivity.class);
				intent.putExtra("intent_max_num", 1);
				startActivityForResult(intent, 80);
				break;
			case R.id.ivMyPicture:
				// ImgViewPagerActivity takes a list of string pairs; here the single pair holds
				// the same avatar URL twice, opened at index 0.
				ArrayList<String[]> al = new ArrayList<String[]>();
				String[] strarry = new String[2];
				strarry[0] = Config.getUrlHost()
						+ "/avatar/"
						+ Account.getUser_Id(UserInfoActivity.this);
				strarry[1] = Config.getUrlHost()
						+ "/avatar/"
						+ Account.getUser_Id(UserInfoActivity.this);
				al.add(strarry);
				Intent intent2 = new Intent(UserInfoActivity.this,
						ImgViewPagerActivity.class);
				intent2.putExtra("al", al);
				intent2.putExtra("index", 0);
				startActivity(intent2);
				break;
			// 修改昵称
			case R.id.rlMyNickname:
				dialog = new NickNameCustomDialog(UserInfoActivity.this);
				final EditText editText = dialog.getEditText();
				editText.setText(txtNickname.getText());

				dialog.setTitle("修改昵称");
				dialog.setOnPositiveListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 判断是否做了修改的网络访问
						String oldnickname = txtNickname.getText().toString();
						String newnickname = editText.getText().toString();
						// 允许中文、兼容汉字、字母、数字和下划线，长度1到15
						String all = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D\\w]{1,15}$";
						Pattern pattern = Pattern.compile(all);
						boolean tf = pattern.matcher(newnickname).matches();
						if (!tf) {
							Toast.makeText(UserInfoActivity.this, "请按要求更改昵称", Toast.LENGTH_LONG)
									.show();
						} else {
							// The comparison ignores case, so changing "Tom" to "tom" closes the
							// dialog without a request. A valid name always closes it; an invalid
							// one leaves it open with a toast.
							if (newnickname.length() > 0
									&& !oldnickname.toLowerCase().equals(
											newnickname.toLowerCase())) {
								new UserSDK(UserInfoActivity.this, myhandler)
										.setMyNickname(newnickname);
							}
							dialog.dismiss();
						}
					}
				});
				dialog.setOnNegativeListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
				break;
			case R.id.user_gender:
				ChangeGenderDialog mChangeGenderDialog = new ChangeGenderDialog(
						UserInfoActivity.this, tv_gender.getText().toString());
				Window gWin = mChangeGenderDialog.getWindow();
				gWin.setGravity(Gravity.BOTTOM);
				gWin.setWindowAnimations(R.style.dialogWindowAnim2);
				gWin.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams glp = gWin.getAttributes();
				glp.width = WindowManager.LayoutParams.MATCH_PARENT;
				glp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				gWin.setAttributes(glp);
				mChangeGenderDialog.setOnGenderListener(new ChangeGenderDialog.OnGenderListener() {
					// The chosen gender string is sent unchanged on a background thread; the reply
					// arrives as message 152.
					public void onClick(final String gender) {
						UserInfoActivity.this.showLoading();
						new Thread(new Runnable() {

							public void run() {

								// 设置用户性别
								UserSDK userSDK = new UserSDK(
										UserInfoActivity.this, myhandler);
								// false : 男 true：女

								userSDK.setMyGender(gender);

							}
						}).start();
					}
				});
				mChangeGenderDialog.show();
				break;
			case R.id.user_birthday:
				// An empty birthday opens the picker on today; otherwise it is parsed as
				// yyyy-MM-dd, and a parse failure also leaves today's date. Calendar months start
				// at 0, hence the +1: "1990-03-07" gives 1990, 3, 7.
				Calendar cal = Calendar.getInstance();
				if (user.getBirthday() == null
						|| "".equals(user.getBirthday())) {
					cal = Calendar.getInstance();
				} else {
					SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
					try {
						Date date = sf.parse(user.getBirthday());
						cal.setTime(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}
				final int birthYear = cal.get(Calendar.YEAR);
				final int birthMonth = cal.get(Calendar.MONTH) + 1;
				final int birthDay = cal.get(Calendar.DAY_OF_MONTH);

				final ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(
						UserInfoActivity.this);
				mChangeBirthDialog.setDate(birthYear, birthMonth, birthDay);
				Window window = mChangeBirthDialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				window.setWindowAnimations(R.style.dialogWindowAnim2);
				window.getDecorView().setPadding(0, 0, 0, 0);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
				mChangeBirthDialog.show();
				mChangeBirthDialog
						.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {
							public void onClick(final String year,
									final String month, final String day) {

								UserInfoActivity.this.showLoading();
								new Thread(new Runnable() {

									public void run() {

										// 设置用户生日
										UserSDK userSDK = new UserSDK(
												UserInfoActivity.this,
												myhandler);
										

										// The dialog's year, month and day strings are joined with
										// hyphens as given; the reply arrives as message 153.
										userSDK.setMyBirth(year + "-"
												+ month + "-" + day);

									}
								}).start();

							}
						});
				break;
			case R.id.rlMyCommunity:
				Intent intent_community = new Intent(UserInfoActivity.this,
						CityActivity.class);
				intent_community.putExtra("community_id", community_id);
				startActivityForResult(intent_community,
						REQUESTCODE_SELECT_COMMUNITY);
				break;
			case R.id.rlToggleBind:
				// The tag comes from initparam or from a 101 result; a missing flag reads as
				// false.
				Intent bindFlags = (Intent) v.getTag();
				Intent intent_bind = new Intent(UserInfoActivity.this,
						UserToggleBindActivity.class);
				intent_bind.putExtra("weixin",
						bindFlags.getBooleanExtra("weixin", false));
				intent_bind.putExtra("qq", bindFlags.getBooleanExtra("qq", false));
				intent_bind.putExtra("weibo",
						bindFlags.getBooleanExtra("weibo", false));
				// Request code 2 has no case of its own, so its result lands in the default branch
				// of onActivityResult.
				startActivityForResult(intent_bind, 2);
				break;
			case R.id.edit_pwd:
				startActivity(new Intent(UserInfoActivity.this,
						EditPwdActivity.class));
				break;
			case R.id.rlLogout:
				final MyAlertDialog rlDialog = new MyAlertDialog(
						UserInfoActivity.this, "确定要退出当前账号？", "系统提示");
				rlDialog.setOnPositiveListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Because of the else-if chain, only the first bound platform found is
						// deauthorized, checked in the order WeChat, QQ, Weibo. If there is no
						// local row for the user, no platform is deauthorized, and the login is
						// cleared all the same.
						UserModel um = MyDBManager.getInstance(
								UserInfoActivity.this).getMyInfo(
								Account.getUser_Id(UserInfoActivity.this));
						if (um != null) {
							if (!RuleUtil.isNullOrEmpty(um.getWeixin())) {
								ssoLogout(SHARE_MEDIA.WEIXIN);
							} else if (!RuleUtil.isNullOrEmpty(um.getQq())) {
								ssoLogout(SHARE_MEDIA.QQ);
							} else if (!RuleUtil.isNullOrEmpty(um.getWeibo())) {
								ssoLogout(SHARE_MEDIA.SINA);
							}
						}
						// Logout removes session cookies, clears the stored login, and resets the
						// push-registration flag and check-in date, then returns result 9 to the
						// caller.
						removeAllCookie();
						new Account()
								.clearLogin(UserInfoActivity.this);

						Config.isGetuiPushRegister = false;
						Config.checkIn_Date = "";
						setResult(9);
						finish();
						rlDialog.dismiss();
					}
				});
				// 取消按钮
				rlDialog.setOnNegativeListener(new View.OnClickListener() {
					public void onClick(View view) {
						rlDialog.dismiss();
					}
				});
				rlDialog.setCanceledOnTouchOutside(false);
				rlDialog.show();
				break;
			}

		}
	};

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUESTCODE_SELECT_COMMUNITY:
			// Result 108 carries "community" for display and "community_id", which is kept for the
			// next CityActivity launch.
			if (resultCode == 108) {
				Bundle bundle = data.getExtras();
				String strResult = bundle.getString("community");
				community_id = bundle.getString("community_id");
				tv_community_name.setText(strResult);
			}
			break;
		case 80:
			// A cancelled or empty selection ends the chain without an upload.
			if (resultCode != RESULT_OK) {
				return;
			}
			ArrayList<String> selectedPicture = (ArrayList<String>) data
					.getSerializableExtra("intent_selected_picture");
			if (selectedPicture == null || selectedPicture.size() == 0) {
				return;
			}
			// 压缩图片
			String imgurl = FileUtil.compressImage(selectedPicture.get(0));
			// 剪切图片，传压缩的路径

			Intent intent = new Intent(UserInfoActivity.this,
					UserPictureClipActivity.class);
			intent.putExtra("imgurl", imgurl);
			startActivityForResult(intent, 82);

			break;
		case 82:
			// Result 81 with a non-empty path starts the upload; success arrives as message 131
			// and failure as 132.
			if (resultCode == 81 && data != null) {
				String clipImageUrl = data.getStringExtra("imgurl");
				if (!RuleUtil.isNullOrEmpty(clipImageUrl)) {
					File file = new File(clipImageUrl);
					new UserSDK(UserInfoActivity.this, myhandler)
							.uploadUserPicture(file);
				}
			}
			break;
		default:
			// Any other request code, including 2 from the binding screen, replaces the bind flags
			// when it returns result 101 with data.
			if (resultCode == 101) {
				if (data != null) {
					rlToggleBind.setTag(data);
				}
			}
			break;
		}
	}

	/**
	 * Social SDK controller that ssoLogout uses to revoke the stored platform authorization.
	 */
	UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.login");

	/**
	 * Deletion runs asynchronously; logout goes on to clear cookies and login without waiting for
	 * onComplete.
	 */
	private void ssoLogout(final SHARE_MEDIA share_media) {
		// 删除授权。
		mController.deleteOauth(this, share_media,
				new SocializeListeners.SocializeClientListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(int status, SocializeEntity entity) {
						if (status == 200) {
							String s = "解除" + share_media.toString() + "平台授权成功";
						} else {
							String s = "解除" + share_media.toString() + "平台授权失败["
									+ status + "]";
						}
					}
				});
	}

	private void removeAllCookie() {
		// CookieSyncManager is created first, as older Android WebView cookie handling requires;
		// removeSessionCookie then deletes only cookies without an expiry, so persistent ones
		// stay.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
	}

	/**
	 * Age is the year difference minus one when this year's birthday has not yet come. With a
	 * 30-year difference, now month 5 day 10 and birth month 5 day 12 give 29, birth month 4 gives
	 * 30, and birth month 6 gives 29. A birthday later than the current time throws
	 * IllegalArgumentException.
	 */
	public int getAgeByBirthday(Date birthday) {
		Calendar cal = Calendar.getInstance();
		if (cal.getTime().before(birthday)) {
			throw new IllegalArgumentException(
					"The birthDay is before Now.It's unbelievable!");
		}
		int yearNow = cal.get(Calendar.YEAR); // 当前年份
		int monthNow = cal.get(Calendar.MONTH) + 1; // 当前月份，月份从0开始
		int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); // 当前日期

		cal.setTime(birthday);
		int yearBirth = cal.get(Calendar.YEAR); // 出生年份
		int monthBirth = cal.get(Calendar.MONTH) + 1; // 出生月份
		int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH); // 出生日期

		int age = yearNow - yearBirth;
		if (monthNow <= monthBirth) {
			if (monthNow == monthBirth) {
				if (dayOfMonthNow < dayOfMonthBirth) {
					age--;
				}
			} else {
				age--;
			}
		}
		return age;
	}
}
