/*
 * Shows the confirmation step for a third-party account: the greeting names the platform given by
 * the lt extra and shows the nick name in color. The user can enter directly, which saves the
 * user_id as the logged-in account, or open BindPhoneActivity with lt, openid and at to bind a
 * phone. Either path ends with result 8, which UserLoginActivity treats as a finished login.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.sdk.Account;

public class UserLoginReadyActivity extends BaseActivity {

	private ImageButton btnUserLoginReadyBack;
	private Button btnLoginOK;
	private TextView txtUserCall;
	private Button btnToBindAccount;
	private Intent openIntent;

	@Override
	protected void initPageName() {
		mPageName = "UserLoginReadyActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userloginready);

		btnUserLoginReadyBack = (ImageButton) findViewById(R.id.btnUserLoginReadyBack);
		btnLoginOK = (Button) findViewById(R.id.btnLoginOK);
		txtUserCall = (TextView) findViewById(R.id.txtUserCall);
		btnToBindAccount = (Button) findViewById(R.id.btnToBindAccount);

		openIntent = getIntent();
		// An lt other than weixin, qq or weibo leaves the prefix empty and accountOk false, so the
		// enter and bind buttons get no listener and only back works.
		boolean accountOk = true;
		String lt = openIntent.getStringExtra("lt");
		String strtext = "";
		if (lt.equals("weixin")) {
			strtext = "亲爱的微信用户：";
			btnLoginOK.setText("微信号直接接入");
		} else if (lt.equals("qq")) {
			strtext = "亲爱的QQ用户：";
			btnLoginOK.setText("QQ号直接接入");
		} else if (lt.equals("weibo")) {
			strtext = "亲爱的新浪微博用户：";
			btnLoginOK.setText("新浪微博号直接接入");
		} else {
			accountOk = false;
		}
		SpannableString ss = new SpannableString(strtext
				+ openIntent.getStringExtra("nick_name"));
		// The span starts where the prefix ends, so only the nick name is colored; with the empty
		// prefix of an unknown lt the whole text is colored.
		ss.setSpan(new ForegroundColorSpan(0xff1b7eb7), strtext.length(),
				ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtUserCall.setText(ss);

		if (accountOk) {
			btnLoginOK.setOnClickListener(listener);
			btnToBindAccount.setOnClickListener(listener);
		}

		btnUserLoginReadyBack.setOnClickListener(listener);
	}

	private void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			switch (id) {
			case R.id.btnUserLoginReadyBack:
				back();
				break;
			case R.id.btnToBindAccount:
				Intent intent = new Intent(UserLoginReadyActivity.this,
						BindPhoneActivity.class);
				intent.putExtra("lt", openIntent.getStringExtra("lt"));
				intent.putExtra("openid", openIntent.getStringExtra("openid"));
				intent.putExtra("at", openIntent.getStringExtra("at"));
				startActivityForResult(intent, 1);
				break;
			case R.id.btnLoginOK:
				Account account = new Account();
				// Saves the account with the user id and an empty second argument, then reports
				// result 8 without any phone binding.
				account.saveLogin(UserLoginReadyActivity.this,
						openIntent.getStringExtra("user_id"), "");
				setResult(8);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result 8 from BindPhoneActivity is passed up and closes this screen; any other
		// result keeps it open.
		switch (resultCode) {
		case 8:
			setResult(8);
			finish();
			break;
		default:
			break;
		}
	}
}
