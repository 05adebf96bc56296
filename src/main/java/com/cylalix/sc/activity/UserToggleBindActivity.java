/*
 * Shows whether the account is bound to WeChat, QQ and Weibo, and lets the user change it,
 * starting from flags passed in by the calling screen and returning the updated flags when the
 * user leaves. Turning a toggle off unbinds that platform directly through UserSDK.toggleBinding
 * with empty credentials. Turning one on first runs Umeng OAuth for that platform, then calls
 * toggleBinding with the openid or uid and access token it returns. Binding results are handled as
 * message 145 on myhandler, the same message sendToggelBindFailure builds when authorisation fails
 * locally. On success that handler updates the stored flag and status text; on failure it sets the
 * toggle back.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.StatusCode;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;

public class UserToggleBindActivity extends BaseActivity
{
  private ImageButton btnUserogglebindBack;
	private ToggleButton tbtnWeiXin;
	private ToggleButton tbtnQQ;
	private ToggleButton tbtnWeibo;
	private TextView txtBindWeiXinStatus;
	private TextView txtQQBindStatus;
	private TextView txtWeiboBindStatus;
	private RelativeLayout rlBindQQ;
	private RelativeLayout rlBindWeibo;
  /**
   * Last confirmed binding state for each platform. The checked-change listener compares the new
   * toggle state with these flags, and a failed request sets the toggle back to them.
   */
  private Boolean bindWeiXin=false;
	private Boolean bindQQ=false;
	private Boolean bindWeibo=false;
	/**
	 * Carries the current flags back to the caller under the keys "weixin", "qq" and "weibo".
	 * onCreate seeds it and toggleFinished overwrites one key after each successful change.
	 */
	private Intent intent_back = new Intent();

	@Override
	protected void initPageName() {
		mPageName = "UserToggleBindActivity";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usertogglebind);

		btnUserogglebindBack = (ImageButton) this.findViewById(R.id.btnUserogglebindBack);
		tbtnWeiXin=(ToggleButton)findViewById(R.id.tbtnWeiXin);
		tbtnQQ=(ToggleButton)findViewById(R.id.tbtnQQ);
		tbtnWeibo=(ToggleButton)findViewById(R.id.tbtnWeibo);
		txtBindWeiXinStatus=(TextView)findViewById(R.id.txtBindWeiXinStatus);
		txtQQBindStatus=(TextView)findViewById(R.id.txtQQBindStatus);
		txtWeiboBindStatus=(TextView)findViewById(R.id.txtWeiboBindStatus);
		rlBindQQ=(RelativeLayout)this.findViewById(R.id.rlBindQQ);
		// The same check guards registration of the QQ handler in addSsoPlatform, so the QQ row is
		// hidden exactly when no QQ handler is added.
		if (RuleUtil.isNullOrEmpty("YOUR_QQ_APP_ID")) { 
			rlBindQQ.setVisibility(View.GONE);
		}
		rlBindWeibo=(RelativeLayout)this.findViewById(R.id.rlBindWeibo);

		// Missing extras default to false. Copying them into intent_back at once means pressing
		// back before any change returns the flags unchanged.
		Intent intent=getIntent();
		bindWeiXin=intent.getBooleanExtra("weixin", false);
		bindQQ=intent.getBooleanExtra("qq", false);
		bindWeibo=intent.getBooleanExtra("weibo", false);
		
		intent_back.putExtra("weixin", bindWeiXin);
		intent_back.putExtra("qq", bindQQ);
		intent_back.putExtra("weibo", bindWeibo);
		tbtnWeiXin.setChecked(bindWeiXin);
		txtBindWeiXinStatus.setText(bindWeiXin?"已绑定":"未绑定");
		tbtnQQ.setChecked(bindQQ);
		txtQQBindStatus.setText(bindQQ?"已绑定":"未绑定");
		tbtnWeibo.setChecked(bindWeibo);
		txtWeiboBindStatus.setText(bindWeibo?"已绑定":"未绑定");

		// Listeners are attached only after the initial setChecked calls, so seeding the toggles
		// from the intent does not start any bind or unbind request.
		btnUserogglebindBack.setOnClickListener(listener);
		tbtnWeiXin.setOnCheckedChangeListener(checkedChangeListener);
		tbtnQQ.setOnCheckedChangeListener(checkedChangeListener);
		tbtnWeibo.setOnCheckedChangeListener(checkedChangeListener);
		
		addSsoPlatform();
	}
	
	/**
	 * Created when the field is initialised, before onCreate runs. addSsoPlatform, ssoLogin,
	 * getPlatformInfoForSina and onActivityResult all use this one controller.
	 */
	UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	
	private void addSsoPlatform() {
		String appId = "";
		String appSecret = "";
		UMWXHandler wxHandler;
		// 添加微信免登陆平台, 参数1为当前Activity, 参数2为开发者在微信开放平台上申请的appId
		appId = "YOUR_WX_APP_ID";
		appSecret = "YOUR_WX_APP_SECRET";

		wxHandler = new UMWXHandler(UserToggleBindActivity.this, appId, appSecret); // 添加微信平台
		wxHandler.addToSocialSDK();

		if (!RuleUtil.isNullOrEmpty("YOUR_QQ_APP_ID")) {
			appId = "YOUR_QQ_APP_ID";
			appSecret = "YOUR_QQ_APP_KEY";
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(UserToggleBindActivity.this, appId, appSecret); // 添加QQ平台
			qqSsoHandler.addToSocialSDK();
		}

		// onActivityResult finds this Sina handler again by request code, so Weibo authorisation
		// can deliver its result.
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}
	
  /**
   * Runs on the thread that created the activity, so the status texts and toggles can be changed
   * here directly.
   */
  private Handler myhandler =new Handler(){
		public void handleMessage(Message msg)   
    {
			if(!Thread.currentThread().isInterrupted())
			{
			  switch(msg.what)
			  {
			     //切换绑定的结果
					 case 145:
						Intent localIntent = (Intent) msg.obj;
						String lt=localIntent.getStringExtra("lt");
						String openid=localIntent.getStringExtra("openid");
						//成功
		        if (msg.arg1==1)
		        {
		        	// On success a non-empty openid is taken to mean the platform is now bound,
		        	// and an empty one to mean it is unbound.
		        	if (openid.length()>0)
		        		toggleFinished(lt,true);
		        	else
    				  toggleFinished(lt,false);
					}
					else
					{
						//错误提示
						Toast.makeText(UserToggleBindActivity.this,"处理失败", Toast.LENGTH_SHORT).show();
						// The flag was not changed, so setting the toggle back restores the last
						// confirmed state. This fires the checked-change listener again, but the
						// toggle now matches the flag, so no new request starts.
						if (lt.compareTo("weixin")==0)
			       		tbtnWeiXin.setChecked(bindWeiXin);
 			        else if (lt.compareTo("qq")==0)
			       		tbtnQQ.setChecked(bindQQ);
 			        else if (lt.compareTo("weibo")==0)
			       		tbtnWeibo.setChecked(bindWeibo);
	     		}
	     		// Closes the loading indicator for both success and failure, which makes this
	     		// handler the single place that ends a showLoading started by the listener.
	     		shutLoading();
	     		break;
        }
			}
    }
	};

	CompoundButton.OnCheckedChangeListener checkedChangeListener=new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// With no network a toast is shown and the toggle goes back to the stored flag (inside
			// this listener setChecked does not call it again).
			if(!NetUtil.checkNet(UserToggleBindActivity.this)){
				Toast.makeText(UserToggleBindActivity.this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT).show();
				buttonView.setChecked(buttonView == tbtnWeiXin ? bindWeiXin : buttonView == tbtnQQ ? bindQQ : bindWeibo);
			}else{
				//按钮点击
				int id=buttonView.getId();
				// Toggles are told apart by view id. Each case only acts when the new state
				// differs from the stored flag.
				switch (id) {
				case R.id.tbtnWeiXin:
					if (isChecked!=bindWeiXin)
					{
						showLoading();
						//已经绑定则必是取消绑定
						if (!isChecked && bindWeiXin)
						{
				  			new UserSDK(UserToggleBindActivity.this,myhandler).
				  			         toggleBinding("weixin", "", "");
				  			
						}
						//未绑定则必是授权新绑定
						else if (isChecked && !bindWeiXin)
						{
							ssoLogin(SHARE_MEDIA.WEIXIN);
						}
					}
					break;
				case R.id.tbtnQQ:
					if (isChecked!=bindQQ)
					{
						showLoading();
						if (!isChecked && bindQQ)
						{
				  			new UserSDK(UserToggleBindActivity.this,myhandler).
				  			         toggleBinding("qq", "", "");
				  			
						}
						else if (isChecked && !bindQQ)
						{
							ssoLogin(SHARE_MEDIA.QQ);
						}
					}
					break;
				case R.id.tbtnWeibo:
					if (isChecked!=bindWeibo)
					{
						showLoading();
						if (!isChecked && bindWeibo)
						{
				  			new UserSDK(UserToggleBindActivity.this,myhandler).
				  			         toggleBinding("weibo", "", "");
						}
						else if (isChecked && !bindWeibo)
						{
							ssoLogin(SHARE_MEDIA.SINA);
						}
					}
					break;
				}
			}
			
		}
		
	};
	
	/**
	 * lt selects the platform, for example "qq" with true sets bindQQ and shows the bound text.
	 * The extra is written into intent_back even if lt matches none of the three names, but then
	 * no flag or label changes.
	 */
	private void toggleFinished(String lt, Boolean bound)
	{
		intent_back.putExtra(lt, bound);
		
		if (lt.compareTo("weixin")==0)
		{
			bindWeiXin=bound;
			txtBindWeiXinStatus.setText(bindWeiXin?"已绑定":"未绑定");
		}
		else if (lt.compareTo("qq")==0)
		{
			bindQQ=bound;
			txtQQBindStatus.setText(bindQQ?"已绑定":"未绑定");
		}
		else if (lt.compareTo("weibo")==0)
		{
			bindWeibo=bound;
			txtWeiboBindStatus.setText(bindWeibo?"已绑定":"未绑定");
		}
		
	}
	
	View.OnClickListener listener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			switch (id)
			{
				case R.id.btnUserogglebindBack:
					back();
					break;
				default:
					break;
			}
		}
	};

	private void back()
	{
		// Uses the fixed result code 101, with intent_back holding the latest flags.
		setResult(101, intent_back);
		this.finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;
		// Only the first back-key event goes through back(), so the result is set before
		// finishing. Repeats and other keys go to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			back();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * showLoading is called here again when authorisation starts. The loading indicator is closed
	 * only when myhandler receives message 145.
	 */
	protected void ssoLogin(SHARE_MEDIA share_media) {
		mController.doOauthVerify(UserToggleBindActivity.this, share_media, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
				showLoading();
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				Toast.makeText(UserToggleBindActivity.this, "授权错误", Toast.LENGTH_SHORT).show();
				sendToggelBindFailure(platform);
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// Weibo needs a second call to fetch the uid and token. For WeChat and QQ the
				// openid and access_token are read directly from the returned bundle.
				if (platform == SHARE_MEDIA.SINA && value != null && !RuleUtil.isNullOrEmpty(value.getString("uid"))) {
					getPlatformInfoForSina();
				} else if (platform == SHARE_MEDIA.WEIXIN && value != null) {
					String lt="weixin";
  			      String openid=value.get("openid").toString();
    			  String at=value.get("access_token").toString();
    			  new UserSDK(UserToggleBindActivity.this,myhandler).
    			         toggleBinding(lt, openid, at);
				} else if (platform == SHARE_MEDIA.QQ && value != null) {
					String lt="qq";
					String openid=value.get("openid").toString();
	    			String at=value.get("access_token").toString();
	    			new UserSDK(UserToggleBindActivity.this,myhandler).
	    			         toggleBinding(lt, openid, at);
				} else {
					// This is also reached for Weibo when the bundle is null or has no uid, and it
					// reports failure so the toggle is set back.
					Toast.makeText(UserToggleBindActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
					sendToggelBindFailure(platform);
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(UserToggleBindActivity.this, "授权取消", Toast.LENGTH_SHORT).show();
				sendToggelBindFailure(platform);
			}
		});
	}
	
	/**
	 * Builds message 145 with arg1 0 and an empty openid, the fields myhandler reads on its
	 * failure path. The platform is mapped to the same lt names used elsewhere: WEIXIN to
	 * "weixin", QQ to "qq", SINA to "weibo".
	 */
	public void sendToggelBindFailure(SHARE_MEDIA platform)
	{
		Message msg=myhandler.obtainMessage();
		msg.what=145;
		msg.arg1=0;
		
		Intent localIntent = new Intent();
		if (platform == SHARE_MEDIA.WEIXIN)
			localIntent.putExtra("lt","weixin");
		else if (platform == SHARE_MEDIA.QQ)
			localIntent.putExtra("lt","qq");
		else if (platform == SHARE_MEDIA.SINA)
			localIntent.putExtra("lt","weibo");
		
		localIntent.putExtra("openid","");
		msg.obj=localIntent;
	  myhandler.sendMessage(msg);
	}
	
	private void getPlatformInfoForSina() {
		mController.getPlatformInfo(UserToggleBindActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Only status 200 with a non-null map is treated as success. Its uid is then
				// passed as the openid for the "weibo" binding.
				if (status == 200 && info != null) {
				  String lt="weibo";
	  			String openid=info.get("uid").toString();
	    		String at=info.get("access_token").toString();
	    			 
	    		new UserSDK(UserToggleBindActivity.this,myhandler).
				           toggleBinding(lt, openid, at);
				} else {
					Toast.makeText(UserToggleBindActivity.this, "授权登录失败", Toast.LENGTH_SHORT).show();
					sendToggelBindFailure(SHARE_MEDIA.SINA);
				}

			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the activity result to the SSO handler registered for this request code, so the
		// auth listener given to doOauthVerify can receive the outcome. Codes with no handler are
		// ignored.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
