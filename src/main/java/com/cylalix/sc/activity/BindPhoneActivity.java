/*
 * Lets a user link a phone-number account to a third-party login by entering a phone number and
 * password. The bind button validates the input, then sends the credentials with the lt, openid
 * and at extras from the launching intent to UserSDK.userLogin. The result comes back through
 * myhandler. On success the screen sets result code 8 and closes so the caller can act on it.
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
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.customview.ClearEditTextView;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.StatusCode;

public class BindPhoneActivity extends BaseActivity {

	private ImageButton btnBindPhoneBack;
	private ClearEditTextView txtUserNameBind;
	private ClearEditTextView txtUserPwdBind;  // 密码
	private Button btnBindPhone;// 绑定
	/**
	 * Kept from onCreate so the click handler can read the third-party login extras at bind time.
	 */
	private Intent openIntent;

	@Override
	protected void initPageName() {
		// 配置该界面的名称，在页面统计时用到
		mPageName = "BindPhoneActivity";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindphone);
		btnBindPhoneBack = (ImageButton) findViewById(R.id.btnBindPhoneBack);
		txtUserNameBind = (ClearEditTextView) findViewById(R.id.txtUserNameBind);
		txtUserPwdBind = (ClearEditTextView) findViewById(R.id.txtUserPwdBind);
		btnBindPhone = (Button) findViewById(R.id.btnBindPhone);
		openIntent = getIntent();
		btnBindPhoneBack.setOnClickListener(listener);
		btnBindPhone.setOnClickListener(listener);
	}

	/**
	 * @Fields listener 点击事件监听器
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			// 点击绑定用户后退按钮时调用
			case R.id.btnBindPhoneBack:
				back();
				break;
			// 点击绑定用户时调用
			case R.id.btnBindPhone:
				// The checks run in this order: network, empty fields, phone format, password
				// characters. The first one that fails shows a toast and stops without sending any
				// request.
				if(!NetUtil.checkNet(BindPhoneActivity.this))
				{
					Toast.makeText(BindPhoneActivity.this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT).show();
					return;
				}
				String phone = txtUserNameBind.getText().toString().trim();
				String pwd = txtUserPwdBind.getText().toString().trim(); // 密码
				if (RuleUtil.isNullOrEmpty(phone) || RuleUtil.isNullOrEmpty(pwd)) {
					Toast.makeText(BindPhoneActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if (!RuleUtil.isPhoneNumbe(phone)) {
					Toast.makeText(BindPhoneActivity.this, "请输入正确的手机号",Toast.LENGTH_SHORT).show();
					break;
				}
				if (!RuleUtil.isPwdString(pwd)) {
					Toast.makeText(BindPhoneActivity.this, "密码只能为字母或数字",Toast.LENGTH_SHORT).show();
					break;
				}
				// The loading indicator stays up until myhandler receives a message with what
				// equal to 1, which is the only case that calls shutLoading.
				showLoading();
				// 获取到来的intent
				String lt = openIntent.getStringExtra("lt");
				String openid = openIntent.getStringExtra("openid");
				String at = openIntent.getStringExtra("at");
				// Any of lt, openid or at is null if the launching intent lacked that extra, and
				// it is forwarded as it is.
				new UserSDK(BindPhoneActivity.this, myhandler).userLogin(phone, pwd, lt, openid,at); // 请求绑定账号接口,phone 是账号，pwd 是密码
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 
	 * @Fields myhandler
	 *         Handler，本地处理用户登录或者，用户绑定一键参数的结果，
	 *         msg.arg1=1成功；msg.arg1=2绑定失败，该账号被绑定；其他 登录失败
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					shutLoading();
					// Result code 8 tells the starting activity that binding succeeded. On arg1
					// equal to 2, or any other value, the screen stays open so the user can retry.
					if (msg.arg1 == 1) {
						setResult(8);
						finish();
					} else if (msg.arg1 == 2) {
						Toast.makeText(BindPhoneActivity.this, "该账号已经被绑定，请更换其他账号！",Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(BindPhoneActivity.this, "登录失败，请检查用户名和密码！",Toast.LENGTH_SHORT).show();
					}

					break;

				default:
					break;
				}
			}
		}
	};

	private void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event closes the screen. Auto-repeated events, with a repeat
		// count above 0, go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
