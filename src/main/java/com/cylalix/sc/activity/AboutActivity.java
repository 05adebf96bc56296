/*
 * Shows the app name with its version and that version's update notes, and closes when the back
 * button is tapped. The version name comes from CommunitySDK and is also the key used to look up
 * the update notes through Account. The notes are reflowed to show one word per line.
 */
package com.cylalix.sc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.CommunitySDK;
import com.cylalix.sc.util.RuleUtil;

/**
 * @ClassName: AboutActivity
 * @Description: 关于我们activity
 */
public class AboutActivity extends BaseActivity {
	private TextView txtVersionTitle;
	private ImageButton btnAboutBack;
	private TextView txtVersion_Content;
	private String appVersionName;

	@Override
	protected void initPageName() {
		// 配置该界面的名称，在页面统计时用到
		mPageName = "AboutActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		txtVersionTitle = (TextView) findViewById(R.id.txtVersionTitle);
		btnAboutBack = (ImageButton) findViewById(R.id.btnAboutBack);
		txtVersion_Content = (TextView) findViewById(R.id.txtversion_content);
		// Built with a null handler because it is used here only to read the version name, which
		// it returns directly.
		CommunitySDK sdk = new CommunitySDK(this, null);
		appVersionName=sdk.getAppVersionName();
		// The name and the version are joined with no separator between them.
		txtVersionTitle.setText(getString(R.string.app_name)+appVersionName);
		String updateInfo=Account.getUpdateInfo(this,appVersionName);
		String text="";
		// Null or empty notes leave the content text empty. Otherwise each single space becomes a
		// line break, so "a b c" shows as three lines, and two adjacent spaces give an empty line.
		if(!RuleUtil.isNullOrEmpty(updateInfo)){
		 String[] updateInfo_array=updateInfo.split(" ");
		    for (int i=0;i<updateInfo_array.length;i++) {
		    	if(i==0){
		    		text=text+updateInfo_array[i];
		    	}else{
		    		text=text+"\n"+updateInfo_array[i];
		    	}
			}
		}
		txtVersion_Content.setText(text);
		btnAboutBack.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.btnAboutBack:
				finish();
				break;
			default:
				break;
			}
		}
	};
}
