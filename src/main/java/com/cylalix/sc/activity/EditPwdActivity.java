/*
 * Lets the user change their password. On confirm, the three fields are checked in a fixed order;
 * the first failing check focuses its field and shows a centered toast. Once all checks pass,
 * UserSDK.editPwd receives the old and new password along with mHandler. The handler treats code 0
 * as success and closes the screen; any other code keeps it open.
 */
package com.cylalix.sc.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.customview.ClearEditTextView;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.RuleUtil;

public class EditPwdActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "EditPwdActivity";

	private ImageButton btnUserInfoBack;
	
	private ClearEditTextView mOldPwd;
	private ClearEditTextView mNewPwdOne;
	private ClearEditTextView mNewPwdTwo;
	
	private Button mAffirmPwd;
	
	private static final int EDIT_PWD_SUCCESS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editpwd);
		initView();
	}
	
	private void initView() {
		btnUserInfoBack = (ImageButton) this
				.findViewById(R.id.btnUserInfoBack);
		btnUserInfoBack.setOnClickListener(this);
		
		mOldPwd = (ClearEditTextView) this.findViewById(R.id.old_pwd);
		mNewPwdOne = (ClearEditTextView) this.findViewById(R.id.new_pwd_one);
		mNewPwdTwo = (ClearEditTextView) this.findViewById(R.id.new_pwd_two);
		
		mAffirmPwd = (Button) this.findViewById(R.id.btn_affirm_pwd);
		mAffirmPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnUserInfoBack: // 返回
			finish();
			break;
			
		case R.id.btn_affirm_pwd: // 确认
			String op = mOldPwd.getText().toString();
			String np = mNewPwdOne.getText().toString();
			String np_two = mNewPwdTwo.getText().toString();
			
			// Emptiness is checked for all three fields before format. So a blank field reports
			// "empty" even if another field has invalid characters.
			if (RuleUtil.isNullOrEmpty(op)) {
				requestFocusOn(mOldPwd);
				showToast("原密码不能为空");
			} else if (RuleUtil.isNullOrEmpty(np)) {
				requestFocusOn(mNewPwdOne);
				showToast("请输入新密码");
			} else if (RuleUtil.isNullOrEmpty(np_two)) {
				requestFocusOn(mNewPwdTwo);
				showToast("请再次输入新密码");
			} else if (!(RuleUtil.isPwdString(op))) {
				requestFocusOn(mOldPwd);
				showToast("密码只能为字母或数字");
			} else if (!(RuleUtil.isPwdString(np))) {
				requestFocusOn(mNewPwdOne);
				showToast("密码只能为字母或数字");
			} else if (!(RuleUtil.isPwdString(np_two))) {
				requestFocusOn(mNewPwdTwo);
				showToast("密码只能为字母或数字");
			} else if (!(np.equals(np_two))) {
				requestFocusOn(mNewPwdTwo);
				showToast("两次密码输入不一致");
			} else {
				UserSDK userSdk = new UserSDK(this, mHandler);
				// Only the first new entry is sent, since the check above made both equal.
				userSdk.editPwd(op, np);
			}
			break;
			
			default:
			break;
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Success closes the screen; failures keep the typed values so the user can correct
			// them.
			case EDIT_PWD_SUCCESS:
				showToast("修改成功");
				finish();
				break;
				// 原密码错误code:5
			case 5:
				requestFocusOn(mOldPwd);
				showToast("原密码错误");
				break;
			// Any code other than 0 and 5 gets the generic failure toast.
			default:
				showToast("修改失败");
				break;
			}
		};
	};
	
	public void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		// Centered so the message sits over the form rather than near the keyboard.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public void requestFocusOn(EditText et) {
		// requestFocus has no effect on a view that isn't focusable, so both flags are set first.
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();
	}

	@Override
	protected void initPageName() {
		mPageName = TAG;
	}
}
