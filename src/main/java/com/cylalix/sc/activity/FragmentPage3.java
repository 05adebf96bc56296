/*
 * Shows the community feed in a pull-to-refresh WebView and bridges that page to native features.
 * The feed URL is built from the user id and the stored coordinates. The page asks for native work
 * by navigating to custom-scheme URLs, which MyWebViewClient intercepts: upload images, toast,
 * locate, preview images, share, private message and login. Results go back through
 * invokeJavascript, which calls a callback name remembered in jsparams. MainActivity drives
 * reloads through onMainAction and updateSns, while mLoginStatus tracks the login state last
 * rendered so the feed reloads only when that state flips. Background uploads, user lookups and
 * shares report back to the main thread through myhandler.
 */
package com.cylalix.sc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseFragment;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.FragmentPage3Pop;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.ShareEntity;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.share.UmengShare;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.SystemUtil;
import com.tencent.stat.StatService;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class FragmentPage3 extends BaseFragment implements MainActivity.OnMainListener, MainActivity.OnAddSnsListener,OnClickListener{
	/**
	 * Request code shared by the publish, login and comments screens; results for it are handled
	 * in onActivityResult and updateSns.
	 */
	public static final int SNS_ADD_REQUEST = 1;
	/**
	 * Result code a child screen returns after a successful post, carrying "sid" and "cb" extras.
	 */
	public static final int SNS_ADD_RESULT = 20;
	private static final String TAG = "FragmentPage3";
	/**
	 * Request code for the picture picker opened by the page's upload_image request.
	 */
	private static final int REQUEST_PICK = 80;
	private MainActivity mainActivity;
	private TextView txtTab3Title_tip;
	private LocationClient mLocationClient;
	/**
	 * Base host for the first load; the show_images handler overwrites it, so afterwards it holds
	 * the host of the last previewed image type.
	 */
	private String mainurl = "http://sns.portal.example";
	private WebView mWebView;
	private PullToRefreshWebView mPullRefreshWebView;
	private LoadingLayoutProxy llProxy;
	/**
	 * 1000*60*5 = 300000 ms, the minimum gap between timed reloads in onMainAction.
	 */
	private static final long REFRESH_TIME = 1000*60*5;//导航页面刷新间隔	
	/**
	 * Starts at 0, so the first timed check while logged in always passes and reloads.
	 */
	private long lasttime;
	private ProgressBar mProgressBar;
	private ImageButton mRightBtn;
	private TextView txtTab3Title;
	private RelativeLayout rlTab3Title;
	private MyAlertDialog dialog;
	/**
	 * Callback names and upload action sent by the page, keyed upload_image_action,
	 * upload_image_cb, location_cb_url and ihjshare_cb; each new request overwrites its key, so
	 * only the latest callback of each kind is kept.
	 */
	private Map<String,String> jsparams = new HashMap<String,String>();// JS参数
	private String location_cb_url = "";
	/**
	 * The URL actually loaded first; pull-to-refresh returns here when the WebView is showing the
	 * local error page.
	 */
	private String main_url;
	/**
	 * Created with the fragment on the main thread; the refresh worker posts back through it
	 * because the WebView may only be touched on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * 1 means the feed was last rendered logged out, 2 means logged in.
	 */
	private int mLoginStatus = 1;
	private String mLoginBack = "";//登陆后返回页面
	/**
	 * Stays false until the first "login" action, and gates the analytics calls in onResume and
	 * onPause until this tab has been shown once.
	 */
	private boolean mUmengIsSecond = false;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity; any other activity fails this cast.
		mainActivity = (MainActivity)activity;
	}

	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
		// Only looks up views here; wiring is deferred to onActivityCreated, where mainActivity is
		// already set.
		View view = inflater.inflate(R.layout.fragment_3, container, false);
        rlTab3Title = (RelativeLayout) view.findViewById(R.id.rlTab3Title);
        txtTab3Title = (TextView) view.findViewById(R.id.txtTab3Title);
        txtTab3Title_tip = (TextView) view.findViewById(R.id.txtTab3Title_tip);
        mPullRefreshWebView = (PullToRefreshWebView)view.findViewById(R.id.webView_f3);
        mProgressBar = (ProgressBar) view.findViewById(R.id.discover_progress_f3);
        mRightBtn = (ImageButton) view.findViewById(R.id.btnTab3TitleRight);
        return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // initView must run first because it sets mWebView, which setWebViewParam configures. The
        // location listener is registered before any page can send get_location.
        initView();
        showTitleTip();
		setWebViewParam();
		mLocationClient = new LocationClient(mainActivity);
		mLocationClient.registerLocationListener(new Fragment3LocationListener());
		setmPullRefreshWebView();
	}

	/**
	 * 设置下拉刷新
	 */
	private void setmPullRefreshWebView() {
		mPullRefreshWebView.setMode(Mode.PULL_FROM_START);// 只允许顶部下拉
		mPullRefreshWebView.setOnRefreshListener(new OnRefreshListener<WebView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<WebView> refreshView) {
				// Sleeps 500 ms off the main thread so the refresh header stays visible, then
				// posts the reload back to the main thread.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A file: URL means the error page is showing, so reloading it
								// would only show the error again. The feed URL is loaded instead,
								// and an empty URL means nothing has loaded yet.
								if(!RuleUtil.isNullOrEmpty(mWebView.getUrl())){
									if(mWebView.getUrl().startsWith("file:"))
										mWebView.loadUrl(main_url);
									else
										mWebView.reload();
								}else{//加载错误页面
									mWebView.loadUrl(" file:///android_asset/error.html ");
								}
								// Always runs, so the refresh header collapses whichever branch
								// was taken.
								mPullRefreshWebView.onRefreshComplete();
							}
						});
					}
				}.start();
			}
		});
		mPullRefreshWebView.setScrollingWhileRefreshingEnabled(false);//下拉刷新时禁止滑动
		// 刷新提示文字
        llProxy = (LoadingLayoutProxy) mPullRefreshWebView.getLoadingLayoutProxy();  
        llProxy.setPullLabel("下拉可刷新");  
        llProxy.setReleaseLabel("松开后刷新");  
        llProxy.setRefreshingLabel("正在刷新...");
	}


	private void initView() {
		mWebView = mPullRefreshWebView.getRefreshableView();
		mRightBtn.setOnClickListener(this);
		rlTab3Title.setOnClickListener(this);
		if(Account.isLogin(mainActivity))
			mLoginStatus = 2;
		
	}
	/**
	 * webview参数设置
	 */
	private void setWebViewParam() {
		String url = mainurl;
		// Example: user id 42 and stored location {"31.2","121.5"} give
		// base?uid=42&lat=31.2&lon=121.5; getLocation must return at least two elements.
		url = url+"?uid="+Account.getUser_Id(mainActivity);
		String[] xy_location = Account.getLocation(mainActivity);
		url = url+"&lat="+xy_location[0]+"&lon="+xy_location[1];
		mWebView.setWebChromeClient(webChromeClient);  
		mWebView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = mWebView.getSettings(); 
		webSettings.setJavaScriptEnabled(true);  
		webSettings.setSaveFormData(false); 
		// Appends Config.user_Agent plus the app version to the agent string, except when the URL
		// contains the other portal host named here.
		if(url!=null && !url.contains("http://ecommerce.portal.example"))
			webSettings.setUserAgentString(webSettings.getUserAgentString()+" "+Config.user_Agent+SystemUtil.getAppVersionName(mainActivity));
		webSettings.setDomStorageEnabled(true);
		// Allows an 8 MB (8*1024*1024 bytes) application cache, stored in the app's cache
		// directory.
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		String appCacheDir = mainActivity.getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCacheDir);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Downloads are handed to an external app through ACTION_VIEW; only http and https URLs
		// are passed on, and anything else is ignored.
		mWebView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if(url!=null && (url.startsWith("http://") || url.startsWith("https://"))){
					mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
				}
			}
		});
		main_url = url;
		mWebView.loadUrl(url);  
	}
	/**
	 * Drives the progress bar only; the title callback just defers to the default.
	 */
	WebChromeClient webChromeClient = new WebChromeClient() {  
        @Override  
        public void onReceivedTitle(WebView view, String title) {  
            super.onReceivedTitle(view, title);  
        }  
          
        @Override  
        public void onProgressChanged(WebView view, int newProgress) {  
        	// Any progress update shows the bar. At 100 the bar is hidden and reset to 0, so the
        	// next load starts from empty.
        	if (mProgressBar.getVisibility() == View.GONE) {  
        		mProgressBar.setVisibility(View.VISIBLE);  
        	}  
        	if (newProgress == 100) {  
        		mProgressBar.setVisibility(View.GONE);  
        		mProgressBar.setProgress(0);  
        	} else  
        		mProgressBar.setProgress(newProgress);  
        }  
    };
	/**
	 * Last fix received by Fragment3LocationListener.
	 */
	private double lat = 0;
	private double lon = 0;
	@Override
	public void updateSns(Intent intent) {
		if(null!=intent){
			Bundle bundle = intent.getExtras();
			if(bundle!=null){
				String sid = bundle.getString("sid");
				String cb = bundle.getString("cb");
				if(null==sid||"".equals(sid))
					return;
				invokeJavascript(cb, new String[] { sid },false);
			}
		}
	}
	@Override
	public void onMainAction(String action) {
		// Rebuilt on every call so the uid and location are current.
		String url = "http://sns.portal.example";
		url = url+"?uid="+Account.getUser_Id(mainActivity);
		String[] xy_location = Account.getLocation(mainActivity);
		url = url+"&lat="+xy_location[0]+"&lon="+xy_location[1];
		// "net" is ignored entirely; compareTo()==0 is used as string equality, so action must not
		// be null.
		if(action.compareTo("net")!=0){
			if(action.compareTo("login")==0){
				// The popup shows once: "fragment3_isfirst" is saved as "false" and is no longer
				// empty on later calls.
				if(Account.isLogin(mainActivity)&&"".equals(Account.getString(mainActivity, "fragment3_isfirst"))){
					Account.saveString(mainActivity, "fragment3_isfirst", "false");
					FragmentPage3Pop pop = new FragmentPage3Pop(mainActivity);
					ViewGroup mailLayout = (ViewGroup)mainActivity.findViewById(R.id.main_layout);
					pop.showAtLocation(mailLayout.getChildAt(0), Gravity.TOP, 0, 0); 
				}
				// Page tracking starts on each login action; setting mUmengIsSecond lets onResume
				// and onPause take over afterwards.
				MobclickAgent.onPageStart(TAG);
				if(!mUmengIsSecond)
					mUmengIsSecond = true;
				// Three cases. A logout since the last render reloads as a guest, and a new login
				// reloads with the uid. An unchanged login reloads only after 300000 ms since
				// lasttime; with lasttime 0 the first such call reloads, and another call within
				// five minutes does nothing.
				if(!Account.isLogin(mainActivity) && mLoginStatus==2){//退出登陆页面，更改webview
					mLoginStatus = 1;
					mWebView.loadUrl(url);
				}else if(Account.isLogin(mainActivity) && mLoginStatus==1){//正常登陆，更改webview
					mLoginStatus = 2;
					mWebView.loadUrl(url);	
				}else if(Account.isLogin(mainActivity) && System.currentTimeMillis() - lasttime > REFRESH_TIME ){//已登录且超过刷新间隔，重新加载
					lasttime = System.currentTimeMillis();
					mWebView.reload();
				}
			}else if(action.compareTo("message")==0){//私信
				mWebView.loadUrl(url);
			}else if((action.compareTo("logout")==0) || (action.compareTo("freeze")==0)){//注销
				mLoginStatus = 1;
				mWebView.loadUrl(url);
			}else if(action.compareTo("refresh")==0){//Web主动发消息提醒刷新WebView
				mLoginStatus = 2;
				mWebView.loadUrl(url);	
			}else if(action.compareTo("showtitletip")==0){
				if(null!=txtTab3Title_tip){
					showTitleTip();
				}
			}else if(action.compareTo("share_success")==0){//分享成功回调
				// Passes "1" and the user id to the callback saved by the last ihjshare request;
				// skipped when there is no user id.
				String user_id = Account.getUser_Id(mainActivity);
				if(!RuleUtil.isNullOrEmpty(user_id))
					invokeJavascript(jsparams.get("ihjshare_cb"), new String[] {"1",user_id},false);
			}else if("umeng".equals(action)){
				MobclickAgent.onPageEnd(TAG);
			}
		}
	}
	/**
	 * 监听点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlTab3Title:
			// The title bar clears the unread count for provider 500, hides the tip and refreshes
			// MainActivity's badge, then opens the comments page. Nothing happens without a user
			// id.
			String user_id = Account.getUser_Id(mainActivity);
			if(!RuleUtil.isNullOrEmpty(user_id)){
				//Tips
				int unreadcount = ProviderDBManager.getInstance(mainActivity).getSpecialProviderUnReadCount(user_id,500);
				if(unreadcount>0){
					ProviderDBManager.getInstance(mainActivity).clearProviderUnreadcount(user_id, 500);
					txtTab3Title_tip.setVisibility(View.GONE);
					mainActivity.setSnsUnReadCount();
				}
				String[] xy_location = Account.getLocation(mainActivity);
				String url = "http://sns.portal.example/members/comments";
				url = url+"?uid="+user_id;
				url = url+"&lat="+xy_location[0]+"&lon="+xy_location[1];
				Intent on_blank_intent = new Intent(mainActivity,MessageWebActivity.class);
				on_blank_intent.putExtra("title", "发现");
				on_blank_intent.putExtra("url", url);
				on_blank_intent.putExtra("pid", "0");
				// Started from the activity, so the result goes to MainActivity's onActivityResult
				// rather than directly to this fragment.
				mainActivity.startActivityForResult(on_blank_intent, SNS_ADD_REQUEST);
				
			}
			break;
		case R.id.btnTab3TitleRight://发帖
			// The post button asks for login first. Both screens are started from the fragment
			// with SNS_ADD_REQUEST, so their results come back here.
			if(!Account.isLogin(mainActivity)){
				Intent intentlogin = new Intent(mainActivity, UserLoginActivity.class);
				startActivityForResult(intentlogin, SNS_ADD_REQUEST);
				
			}else{
				Intent sns_publish_intent = new Intent(mainActivity, MessageWebActivity.class);
				sns_publish_intent.putExtra("title", "");
				sns_publish_intent.putExtra("url", "http://sns.portal.example/story/publish");
				startActivityForResult(sns_publish_intent, SNS_ADD_REQUEST);
			}
			break;
		}
	}
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 122–125 take precedence over the request code. Example: requestCode 1 with
		// resultCode 124 reaches case 124 and calls transfermsg(6), and 123 falls to default.
		// Requests 1 (with result 20), 83 and 80 dispatch on their request code.
		switch (resultCode >= 122 && resultCode <= 125 ? resultCode : requestCode) {
		case SNS_ADD_REQUEST:
			if (resultCode == SNS_ADD_RESULT) {
				// 发送成功后刷新列表
				if (null != data) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String sid = bundle.getString("sid");
						String cb = bundle.getString("cb");
						if(null==sid||"".equals(sid))
							return;
						invokeJavascript(cb, new String[] { sid },false);
					}
				}
			}
			break;
		// Reply to the ihjlogin request. The feed reloads only for result 8, when the user is now
		// logged in and the page was rendered logged out.
		case 83://登录返回
			if(resultCode == 8 && Account.isLogin(mainActivity) && mLoginStatus==1){
				mLoginStatus = 2;
				String url = "http://sns.portal.example";
				url = url+"?uid="+Account.getUser_Id(mainActivity);
				String[] xy_location = Account.getLocation(mainActivity);
				url = url+"&lat="+xy_location[0]+"&lon="+xy_location[1];
				mWebView.loadUrl(url);	
			}
			break;
		case REQUEST_PICK:
			if(resultCode == mainActivity.RESULT_OK){
				// data is assumed non-null whenever the picker returns RESULT_OK.
				ArrayList<String> ph = (ArrayList<String>)data.getSerializableExtra("intent_selected_picture");
				if(ph!=null && ph.size()!=0){//上传选中图片
					ArrayList<File> filearr = new ArrayList<File>();
					for(int i=0 ;i<ph.size(); i++){
						// Each picked path goes through FileUtil.rotatePictureByExif, and the
						// returned path is what gets uploaded.
						filearr.add(new File(FileUtil.rotatePictureByExif(ph.get(i))));
					}
					// Uploads to the action the page supplied; outcomes arrive in myhandler as
					// message 131 (success) or 132 (failure).
					new FileUtil(myhandler).uploadFiles(jsparams.get("upload_image_action"),filearr);
					
				}
			}
			break;
		case 122:
			mainActivity.transfermsg(5);
			break;
		case 124:
			mainActivity.transfermsg(6);
			break;
		case 125:
			mainActivity.transfermsg(8);
			break;
		default:
			break;
		}
	}
	/**
	 * Builds a javascript: URL calling methodName. Each argument is wrapped in single quotes
	 * unless isObj is true, in which case arguments are inserted raw. Example: ("cb", {"7","x"},
	 * false) gives javascript:cb('7','x').
	 */
	public void invokeJavascript(String methodName, String[] params,boolean isObj) {
		String sco = "'";
		if(isObj)
			sco = "";
		String jscommand = "javascript:" + methodName + "(" + sco;
		if (params.length == 0) {
			jscommand += ")";
		} else {
			for (int i = 0; i < params.length; i++) {
				if (i == params.length - 1) {
					jscommand += params[i] + sco + ")";
				} else {
					jscommand += params[i] + sco + "," + sco;
				}
			}
		}
		mWebView.loadUrl(jscommand);
	}
	/**
	 * Returns "" when decoding fails, so callers test for empty.
	 */
	public String urlDecoder(String redirect) {
	    try
	    {
		   return URLDecoder.decode(redirect , "UTF-8");
	    }
	    catch (UnsupportedEncodingException e)
	    {
		   e.printStackTrace();
	    }
	    return "";
	}
	/**
	 * 显示标题Tips
	 */
	public void showTitleTip() {
		String user_id = Account.getUser_Id(mainActivity);
		if(!RuleUtil.isNullOrEmpty(user_id)){
			//Tips
			int unreadcount = ProviderDBManager.getInstance(mainActivity).getSpecialProviderUnReadCount(user_id,500);
			if(unreadcount>0 && Account.isLogin(mainActivity)){
				String tiptext = unreadcount>99?"...":String.valueOf(unreadcount);
				txtTab3Title_tip.setText(tiptext);
				txtTab3Title_tip.setVisibility(View.VISIBLE);
				return;
			}
		}
		txtTab3Title_tip.setText("");
		txtTab3Title_tip.setVisibility(View.GONE);
	}
	
	
	private class MyWebViewClient extends WebViewClient{
		/**注入bridge.js文件*/
	    private String loadBridge()
	    {
	       return FileUtil.readFileInString(mainActivity.getResources()
	    		   .openRawResource(R.raw.bridge),"UTF-8");
	    }
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Overrided URL:" + url);
			Log.d(TAG, "GetURL : "+view.getUrl());
	        Log.d(TAG, "Original  URL:" + view.getOriginalUrl());
	        // Custom-scheme URLs are native requests, dispatched on a keyword in the URL. Every
	        // path returns true, so the WebView never navigates by itself.
	        if(url.startsWith("ihjics")){//Web调用本地方法
				if(url.contains("upload_image")){//上传图片
					String durl = urlDecoder(url);
					if(RuleUtil.isNullOrEmpty(durl))
						return true;
					// The action is the text between "action=" and the separator before "cb=".
					// Example: "…upload_image?action=/up&cb=done" gives action "/up" and callback
					// "done".
					String jsaction = durl.substring(durl.indexOf("action=")+7, durl.indexOf("cb=")-1);
					String jscb = durl.substring(durl.indexOf("cb=")+3);
					jsparams.put("upload_image_action", jsaction);//存储js方法action
					jsparams.put("upload_image_cb", jscb);//存储js回调方法cb
					Intent intent = new Intent(mainActivity,SelectPictureActivity.class);
					startActivityForResult(intent, REQUEST_PICK);
				}else if(url.contains("show_toast")){//消息提示
					// Everything after "text=" is URL-decoded and shown as a centred short toast.
					String text = url.substring(url.indexOf("text=")+5);
					try {
						text = URLDecoder.decode(text, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					Toast toast = Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else if(url.contains("get_location")){//获取定位
					// The callback name is everything after the last "=". The client then starts
					// in high-accuracy mode with bd09ll coordinates and a 5000 ms scan; the
					// listener stops it after the first fix, so the page gets one answer.
					location_cb_url = url.substring(url.lastIndexOf("=")+1);
					jsparams.put("location_cb_url", location_cb_url);
					LocationClientOption option = new LocationClientOption();
					// 设置定位模式:高精度
					option.setLocationMode(LocationMode.Hight_Accuracy);
					// 设置坐标类型：百度经纬度
					option.setCoorType("bd09ll");
					// 时间间隔：5000ms  
					option.setScanSpan(5000);
					// 不含地址信息
					option.setIsNeedAddress(false);

					mLocationClient.setLocOption(option);
					mLocationClient.start();
				}else if(url.contains("show_images")){//图片预览
					// Expects the order o=…&i=…&t=…. An unrecognised type keeps the previous
					// mainurl.
					String type_url = url.substring(url.indexOf("t=")+2);
					if("sns".equals(type_url))
						mainurl = "http://sns.portal.example";
					else if("sechand".equals(type_url))
						mainurl = "http://sechand.portal.example";
					else if("park".equals(type_url))
						mainurl = "http://park.portal.example";
					else if("activity".equals(type_url))
						mainurl = "http://activity.portal.example";
					
					// Each entry is a two-element array; both slots always get the same URL.
					ArrayList<String[]> al = new  ArrayList<String[]>();
					// Example: "…show_images?o=a.jpg,b.jpg&i=1&t=sns" gives ids a.jpg and b.jpg,
					// each becoming host/media/<id>?source=1, and preview index 1.
					String str = url.substring(url.indexOf("o=")+2, url.indexOf("&i"));
					if(str.contains(",")){//多张图片
						String[] st = str.split(",");
						String[] strarr;
						for(int i=0;i<st.length;i++){
							strarr = new String[2];
							strarr[0] = mainurl + "/media/"+st[i] +"?source=1";
							strarr[1] = mainurl + "/media/"+st[i] +"?source=1";
							al.add(strarr);
						}
					}else{
						String[] strarry = new String[2];
						strarry[0] = mainurl + "/media/"+str+"?source=1";
						strarry[1] = mainurl + "/media/"+str+"?source=1";
						al.add(strarry);
					}
					String index = url.substring(url.indexOf("&i=")+3, url.indexOf("&t="));
					Intent intent = new Intent(mainActivity,ImgViewPagerActivity.class);
					intent.putExtra("al", al);
					intent.putExtra("index", Integer.parseInt(index));
					mainActivity.startActivity(intent);
				}else if(url.contains("ihjshare")){
					//ihjshare?link=本地网址&title=标题&des=描述&imageurl=图片网址&cb=回调方法
		            String s = URLDecoder.decode(url);
		            ShareEntity shareEntity = new ShareEntity();
		            String str1 = s.substring(s.indexOf("cb="));
		            int index = str1.indexOf("&");
		            String jscb;
		            if(index != -1)
		            	jscb = str1.substring(str1.indexOf("cb=")+3,index);
		            else
		            	jscb = str1.substring(str1.indexOf("cb=")+3);
		            jsparams.put("ihjshare_cb", jscb);
		            
		            if(s.contains("title=")){
		            	str1 = s.substring(s.indexOf("title="));
		            	index = str1.indexOf("&");
		            	String title = "";
		            	// index 6 means "&" directly follows "title=", an empty value, so the
		            	// fixed default title is used instead.
		            	if(index!=6){
		            		if(index != -1)
		            			title = str1.substring(6,str1.indexOf("&"));
		            		else
		            			title = str1.substring(6);
		            	}else{
		            		title = "1号院，社区有事就找他";
		            	}
		            	shareEntity.setTitle(title);
		            }
		            
		            if(s.contains("imageurl=")){
		            	str1 = s.substring(s.indexOf("imageurl="));
		            	index = str1.indexOf("&");
		            	String imageurl = "";
		            	// An empty imageurl stays empty. A relative one gets Config.getUrlHost()
		            	// prepended, with "/" added when missing: "img/1.png" becomes host +
		            	// "/img/1.png".
		            	if(index!=9){
		            		if(index != -1)
		            			imageurl = str1.substring(9,str1.indexOf("&"));
		            		else
		            			imageurl = str1.substring(9);
		            		if(!imageurl.startsWith("http://") && !imageurl.startsWith("https://") ){
		            			if(imageurl.startsWith("/"))
		            				imageurl = Config.getUrlHost()+imageurl;
		            			else
		            				imageurl = Config.getUrlHost()+"/"+imageurl;
		            		}
		            	}
		            	shareEntity.setImageUrl(imageurl);
		            }
		            
		            if(s.contains("des=")){
		            	str1 = s.substring(s.indexOf("des="));
		            	index = str1.indexOf("&");
		            	String content = "";
		            	// An empty des, with "&" at index 4, falls back to the same default text
		            	// as the title.
		            	if(index!=4){
		            		if(index != -1)
		            			content = str1.substring(4,str1.indexOf("&"));
		            		else
		            			content = str1.substring(4);
		            	}else{
		            		content = "1号院，社区有事就找他";
		            	}
		            	shareEntity.setContent(content);
		            }
		            
		            if(s.contains("link=")){
		            	str1 = s.substring(s.indexOf("link="));
		            	index = str1.indexOf("&");
		            	String link = "";
		            	// Same rule as imageurl: "story/9" becomes host + "/story/9", and an empty
		            	// link stays empty.
		            	if(index!=5){
		            		if(index != -1){
		            			link = str1.substring(5,str1.indexOf("&"));
		            		}
		            		else{
		            			link = str1.substring(5);
		            		}
		            		if(!link.startsWith("http://") && !link.startsWith("https://") ){
		            			if(link.startsWith("/"))
		            				link = Config.getUrlHost()+link;
		            			else
		            				link = Config.getUrlHost()+"/"+link;
		            		}
		            	}
		            	shareEntity.setLink(link);
		            }
		            //调用分享
					Message msg = new Message();
					// The share itself runs later, in myhandler case 150, after this callback has
					// returned.
					msg.what = 150;
					msg.obj = shareEntity;
					myhandler.sendMessage(msg);
				}else if(url.contains("ihjmessage")){
					//ihjmessage?uid=用户id
					String privateurl = URLDecoder.decode(url);
					String targetId = "";
					if(privateurl.contains("uid="))
						targetId = privateurl.substring(privateurl.indexOf("uid=")+4);
					String user_id = Account.getUser_Id(mainActivity);
					if(user_id.toLowerCase().compareTo(targetId.toLowerCase())==0){
						Toast.makeText(mainActivity, "sorry,不能给自己发私信", Toast.LENGTH_SHORT).show();
					}else{
						// A cached user record opens the chat directly. Otherwise UserSDK fetches
						// the user, and the reply arrives in myhandler as 105 or 106.
						UserModel um = UserDBManager.getInstance(mainActivity).getUserInfo(user_id, targetId);
						if(null!=um){
							Intent intent = new Intent(mainActivity,ProviderMessageActivity.class);
							intent.putExtra("targetId",targetId);
							FragmentPage3.this.startActivity(intent);
						}else{
							new UserSDK(mainActivity,myhandler).getUserInfoExt(targetId);
						}
							
						
					}
				}else if(url.contains("ihjlogin")){
					// Keeps the text after the last "=" as the return page, then starts login with
					// request code 83, handled in onActivityResult.
					mLoginBack = url.substring(url.lastIndexOf("=")+1);//记录登陆后的返回页面
					Intent intent = new Intent(mainActivity,UserLoginActivity.class);
					startActivityForResult(intent, 83);
				}
	        }else if(url.startsWith("tel")){
	        	final String finalUrl = url;
	        	// The prompt shows the URL after "tel:", i.e. from index 4 onwards.
	        	dialog = new MyAlertDialog(mainActivity, "是否拨打 "+url.substring(4)+" 电话？");
				dialog.setOnPositiveListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Strips parentheses and hyphens before dialing: "tel:(010)-123" becomes
						// "tel:010123".
						String number = finalUrl;
						if(number.indexOf("(")>-1)
							number = number.replace("(", "");
						if(number.indexOf(")")>-1)
							number = number.replace(")", "");
						if(number.indexOf("-")>-1)
							number = number.replace("-", "");
						Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse(number));
						mainActivity.startActivity(intent);
					}
				});
				dialog.setOnNegativeListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
	        }else{
	        	// Other links open in MessageWebActivity with request code 1, equal to
	        	// SNS_ADD_REQUEST, so a post made there can report back.
	        	Intent on_blank_intent = new Intent(mainActivity,MessageWebActivity.class);
				on_blank_intent.putExtra("title", "");
				on_blank_intent.putExtra("url", url);
				on_blank_intent.putExtra("pid", "0");
				FragmentPage3.this.startActivityForResult(on_blank_intent, 1);
	        }
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// Injected after every finished load, the local error page included.
			String script = loadBridge();
	        view.loadUrl("javascript:" + script);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Shows the bundled error page; pull-to-refresh then sees its file: URL and loads
			// main_url again.
			view.loadUrl(" file:///android_asset/error.html ");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page tracking for the three analytics services runs only while tab 3 is current and
		// after the first login action.
		if(mUmengIsSecond && MainActivity.curFragmentPage==3){
			MobclickAgent.onPageStart(TAG);
			TCAgent.onPageStart(mainActivity, TAG);
			StatService.trackBeginPage(mainActivity, TAG);
		}
		// Picks up a login completed on another screen while this one was paused, reloading the
		// feed with the uid.
		if(Account.isLogin(mainActivity)&&mLoginStatus==1){//登录
			mLoginStatus = 2;
			String url = "http://sns.portal.example";
			url = url+"?uid="+Account.getUser_Id(mainActivity);
			String[] xy_location = Account.getLocation(mainActivity);
			url = url+"&lat="+xy_location[0]+"&lon="+xy_location[1];
			mWebView.loadUrl(url);	
		}
		//顶部导航
		mainActivity.setSnsUnReadCount();
	}
	@Override
    public void onPause() {
        super.onPause();
        if(mUmengIsSecond && MainActivity.curFragmentPage==3){
        	MobclickAgent.onPageEnd(TAG);
    		TCAgent.onPageEnd(mainActivity, TAG);
    		StatService.trackEndPage(mainActivity, TAG);
    	}
	}
	//=================================定位查询===================================================
	public class Fragment3LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			lat = location.getLatitude();
			lon = location.getLongitude();
			StringBuffer sb = new StringBuffer(256);
			sb.append("{");
			sb.append("lat:");
			sb.append(lat);
			sb.append(",lon:");
			sb.append(lon);
			sb.append("}");
			mLocationClient.stop();
			invokeJavascript(jsparams.get("location_cb_url"), new String[] {sb.toString()},false);
			//更新系统本地存储坐标信息
			if(lat!=0 && lon!=0)
				Account.saveLocation(mainActivity, lat, lon);
		}
	}
	/**
	 * Main-thread receiver for background results. Uploads send 2 (started), 131 (success,
	 * filename in obj) and 132 (failure); user lookups send 105/106 with the target id or null;
	 * shares send 150.
	 */
	Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 132: {	//上传图片失败
				Toast.makeText(mainActivity, "上传失败", Toast.LENGTH_LONG).show();
				// Closes the loading indicator opened by message 2.
				shutLoading();
				break;
			}
			case 131: { //上传图片成功
				String filenameString = msg.obj.toString();	
				invokeJavascript(jsparams.get("upload_image_cb"), new String[] { filenameString },false);
				Toast.makeText(mainActivity, "上传成功", Toast.LENGTH_LONG).show();
				shutLoading();
				break;
			}
			case 2:
				showLoading();
				break;
			case 106:
			case 105:
				// A null obj means the user lookup failed.
				if(null!=msg.obj){
					Intent intent = new Intent(mainActivity,ProviderMessageActivity.class);
					intent.putExtra("targetId",(String)msg.obj);
					FragmentPage3.this.startActivity(intent);
				}	
				else
					Toast.makeText(mainActivity, "Sorry,获取用户信息失败", Toast.LENGTH_SHORT).show();
				break;
			case 150: { //分享
				// The shared UmengShare instance is initialised first, then a new instance posts
				// the share.
				UmengShare umengshare = UmengShare.getInstance(mainActivity);
				umengshare.init();
				ShareEntity sharemodel = (ShareEntity)msg.obj;
				umengshare = new UmengShare(mainActivity);
				umengshare.postShare(sharemodel);
				break;
			}
			default:
				break;
			}
		}
	};
}
