/*
 * Settings screen with a back button, an app-update check, an about link and a sound switch.
 * Clicking update, when NetUtil reports a network, shows loading and hands myhandler to
 * CommunitySDK.checkUpdate. The handler's case 100 hides loading and either starts UpdateManager
 * or toasts that the app is current. The sound switch keeps its state in Account under
 * "soundChecked".
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.model.AppVersionModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.CommunitySDK;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.StatusCode;
import com.cylalix.sc.util.SystemUtil;
import com.cylalix.sc.util.UpdateManager;
import com.kyleduo.switchbutton.SwitchButton;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton mBack;
	private TextView txtVersionNumber;
	private RelativeLayout mAppUpdate;
	private RelativeLayout mAppAbout;
	private SwitchButton mSoundSweitchBtn;
	Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 100:
				shutLoading();
				// An update is offered only when a version model is attached and arg1 is 1; any
				// other reply shows the up-to-date toast.
				if ((msg.obj != null) && (msg.arg1 == 1)) {
					UpdateManager um = new UpdateManager(SettingActivity.this,
							(AppVersionModel) msg.obj);
					um.checkUpdateInfo();
				} else {
					Toast.makeText(getApplicationContext(), "已经是最新版本了",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		init();
	}

	private void init() {
		mBack = (ImageButton) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		txtVersionNumber = (TextView) findViewById(R.id.txtVersionNumber);
		txtVersionNumber.setText(SystemUtil.getAppVersionName(this));
		mAppUpdate = (RelativeLayout) findViewById(R.id.app_update);
		mAppUpdate.setOnClickListener(this);
		mAppAbout = (RelativeLayout) findViewById(R.id.app_about);
		mAppAbout.setOnClickListener(this);
		mSoundSweitchBtn = (SwitchButton) findViewById(R.id.sound_switch_btn);

		String _soundChecked = Account.getString(this, "soundChecked");
		// The switch reads as on exactly when the stored string is empty, matching the save rule
		// in the listener below.
		mSoundSweitchBtn.setChecked("".equals(_soundChecked));

		mSoundSweitchBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// On is stored as an empty string and off as "false", so the load check
						// above restores the same position.
						if (isChecked) {
							Account.saveString(SettingActivity.this,
									"soundChecked", "");
						} else {
							Account.saveString(SettingActivity.this,
									"soundChecked", isChecked + "");
						}
					}
				});
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back:
			this.finish();
			break;

		case R.id.app_update:
			// Without a network the check is not started and no loading indicator is shown.
			if (!NetUtil.checkNet(this)) {
				Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT)
						.show();
			} else {
				showLoading();
				new CommunitySDK(this, myhandler).checkUpdate();
			}
			break;

		case R.id.app_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		default:
			break;

		}
	}

	protected void initPageName() {
		mPageName = "SettingActivity";
	}
}
