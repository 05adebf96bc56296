/*
 * Hosts a web page in a WebView and bridges it to native screens. The page asks for native
 * features by navigating to "ihjics" command URLs; shouldOverrideUrlLoading intercepts these,
 * stores the callback names in jsparams and starts a picker, an upload, a location fix, a payment
 * or another activity. Results come back through onActivityResult, myhandler, the location
 * listener or the payment broadcast receiver, and are passed to the page with invokeJavascript.
 * Own-site pages are loaded through getExpandUrl, which appends uid, pid and coordinates. Every
 * followed link is recorded in loadHistoryUrls, and onKeyDown uses that list to decide between
 * stepping back and closing. Several commands close the screen with result codes that the caller
 * reads.
 */
package com.cylalix.sc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.BounceScrollView;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.customview.PullToRefreshLayout;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.imageedit.editimage.EditImageActivity;
import com.cylalix.sc.imageedit.editimage.FileUtils;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.ShareEntity;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.share.CustomShareBoard;
import com.cylalix.sc.share.UmengShare;
import com.cylalix.sc.util.DateTimePickDialogUtil;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.SystemUtil;
import com.cylalix.sc.wxpay.WxPay;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the share board listener so that a finished share can be reported to the callback
 * that the last ihjshare command stored.
 */
public class MessageWebActivity extends BaseActivity implements CustomShareBoard.OnCustomShareBoardListener {

	private static final String TAG = "MessageWebActivity";
	private MessageReceiver receiver;
	private WebView webView1;
	private TextView txtSupportMessage;
	private TextView txtWebTitle;
	private ImageButton btnWebSet;
	private ImageButton btnWebClose;
	private ArrayList<String> txtWebTitleList;
	/**
	 * Callback names and pending action URLs, keyed by feature (upload_image_cb, paymentCallback,
	 * qrCodeBack and so on). A new request overwrites the previous entry, so only the latest
	 * request of each kind is answered. A missing key yields null, and invokeJavascript then drops
	 * the call.
	 */
	private Map<String,String> jsparams = new HashMap<String,String>();
	private ProgressBar mProgressBar;
	/**
	 * URLs in load order: the raw start URL, then every http link routed through
	 * shouldOverrideUrlLoading. onKeyDown removes the last entry and inspects the second-to-last
	 * one.
	 */
	private ArrayList<String> loadHistoryUrls = new ArrayList<String>();
	/**
	 * Host shown in the support line. It is filled by the first getExpandUrl call that passes URL
	 * validation and is not changed afterwards.
	 */
	private String domainname = "";
	/**
	 * The start URL with its query string removed; isOwnSite compares hosts against it.
	 */
	private String firstpage = "";
	/**
	 * Set only by the show_images command from its t= value. Once set, any link outside it makes
	 * the close button visible.
	 */
	private String mainurl = "";
	private String ptitle= "";
	private String pid = "";
	private String url = "";
	/**
	 * Callback name from the last ihjlogin command, answered after login finishes or at once if
	 * the user is already logged in.
	 */
	private String mLoginBack = "";
	private String uid = "";
	/**
	 * Callback name from the last select_time command; DataTimeCallBack sends the chosen time to
	 * it.
	 */
	private String timecb = ""; //日期选择器callback
	private String location_cb_url = ""; //获取定位callback
	private BounceScrollView bvMessageWeb;
	private SwipeRefreshLayout swipe_container;
	private PullToRefreshLayout ptrl;
	private MyAlertDialog dialog;
	private LocationClient mLocationClient;
	/**
	 * Reads the user id from Account on first use and caches it. While the stored id is still
	 * empty (for example before login), every call reads it again.
	 */
	public String getUid() {
		if(RuleUtil.isNullOrEmpty(uid)){
			uid = Account.getUser_Id(this);
		}
		return uid;
	}

	@Override
	protected void initPageName() {
		mPageName = "MessageWebActivity";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messageweb);

		swipe_container= (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The listener is registered here, but the client only starts when a page sends
		// get_location; the listener stops it again after the first fix.
		mLocationClient= new LocationClient(this);
		mLocationClient.registerLocationListener(new msgWebLocationListener());
		
		txtSupportMessage = (TextView)findViewById(R.id.txtSupportMessage);
		txtWebTitle = (TextView)findViewById(R.id.txtWebTitle);
		webView1 = (WebView)findViewById(R.id.webView1);
		btnWebSet =  (ImageButton)findViewById(R.id.btnWebSet);
		btnWebClose = (ImageButton)findViewById(R.id.btnWebClose);

		btnWebClose.setOnClickListener(listener);	
		btnWebSet.setOnClickListener(listener);
		mProgressBar = (ProgressBar) findViewById(R.id.discover_progress);	
		txtWebTitleList = new ArrayList<String>();
		Intent intent = getIntent();
		// A missing title extra becomes an empty string, so ptitle is never null when it is used
		// later as the fallback title.
		ptitle = intent.getStringExtra("title")==null?"":intent.getStringExtra("title");
		//初始化页面供应商ID
		pid = intent.getStringExtra("pid");
		// The url extra must be present, because the next line calls indexOf on it before any null
		// check.
		url = intent.getStringExtra("url");
		if(url.indexOf("/members/comments")>-1 && Account.isLogin(this)){
			//用户进入圈子登陆状态清除供应商消息提醒
			ProviderDBManager.getInstance(this).clearProviderUnreadcount(Account.getUser_Id(this), 500);
		}
		//设置title文字
		if (!RuleUtil.isNullOrEmpty(ptitle))txtWebTitle.setText(ptitle);
		//判断是否需要显示供应商设置按钮
		if (!RuleUtil.isNullOrEmpty(pid)) {
			// The settings button is shown only when pid matches a provider stored for this user.
			// The model is attached as the button's tag so the click handler can forward it.
			ProviderModel pm = ProviderDBManager.getInstance(this).findProviderInfo(getUid(), pid);
			if(pm != null){
				btnWebSet.setTag(pm);
				btnWebSet.setVisibility(View.VISIBLE);
			}
		}
		//获取站点第一页
		if (!RuleUtil.isNullOrEmpty(url)){
			// Keeps the part before the first '?'; for example ".../list?page=2" becomes
			// ".../list".
			if(url.indexOf("?")>-1) {
				firstpage = url.substring(0,url.indexOf("?"));
			}else {
				firstpage = url;
			}
		}
		webView1.setWebChromeClient(webChromeClient);
		webView1.setWebViewClient(new MyWebViewClient());
		// Exposes getTitle to page scripts as window.local_obj; onPageFinished calls it after
		// every load.
		webView1.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

		WebSettings settings = webView1.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSaveFormData(false);

		// Adds the app marker and app version to the user agent, except when the start URL is on
		// the e-commerce host checked here.
		if (null != url && !url.contains("http://ecommerce.portal.example")){
			//所有入口进入电商网站终端都没有添加ua特征标识
			settings.setUserAgentString(settings.getUserAgentString()+" "+  Config.user_Agent + SystemUtil.getAppVersionName(this));
		}

		// 设置支持DOM
		settings.setDomStorageEnabled(true);

		// 设置缓存
		settings.setAppCacheMaxSize(1024 * 1024 * 8);
		// The application cache is capped at 1024*1024*8 bytes (8 MB) and stored in the app's
		// cache directory.
		String appCacheDir = this.getApplicationContext()
				.getCacheDir().getAbsolutePath();
		settings.setAppCachePath(appCacheDir);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// Downloads are not handled in place. An http or https download is handed to whatever app
		// handles ACTION_VIEW, and any other scheme is ignored.
		webView1.setDownloadListener(new DownloadListener(){

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (null != url && (url.startsWith("http://") ||
						url.startsWith("https://"))) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}
			}
			
		});

		// Payment results arrive as local broadcasts with the action WXPayEntry. MessageReceiver
		// passes them to the stored paymentCallback, and onDestroy unregisters the receiver.
		IntentFilter filter = new IntentFilter(
				"WXPayEntry");
		receiver = new MessageReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		//网页访问history
		loadHistoryUrls.add(url);
		// History stores the raw start URL while the WebView loads the expanded one, so later
		// substring checks on history entries never see the appended uid, pid, lat and lon.
		webView1.loadUrl(getExpandUrl(url));

		//刷新页面
		swipe_container.setOnRefreshListener(onRefreshListener);
	}

	/**
	 * Returns the bundled error page when the part before '?' fails RuleUtil.isValidUrl. Otherwise
	 * it adds each of uid, pid, lat and lon whose key is not already in the string. Example:
	 * ".../p" with uid 7, pid 3 and a stored location of 30 and 120 becomes
	 * ".../p?uid=7&pid=3&lat=30&lon=120".
	 */
	public String getExpandUrl(String url){
		String strResult = null;

		//判断是否有效url,不是返回错误页地址

		if(! RuleUtil.isValidUrl(url.indexOf("?")>-1?url.substring(0,url.indexOf("?")):url)){
			strResult = "file:///android_asset/error.html";
			return strResult;
		}
		strResult = url;

		if(RuleUtil.isNullOrEmpty(domainname)){
			//获取url的域名部分
			String tempurl = url.substring(url.indexOf("//") + 2);
			if(tempurl.indexOf("/")>-1)tempurl = tempurl.substring(0,tempurl.indexOf("/"));
			domainname = tempurl;
			txtSupportMessage.setText("网页由 " + domainname + " 提供");
		}

		//url加入uid，pid参数
		if(url.indexOf("?")>-1) {
			strResult += "&";
		}else {
			strResult += "?";
		}

		if(strResult.contains("uid=") == false){
			strResult += "uid=" + getUid();
		}

		if(strResult.contains("pid=") == false){
			strResult += "&pid=" + pid;
		}

		//url加入地理位置参数
		String[] myLocation = Account.getLocation(this);
		if(strResult.contains("lat=") == false){
			strResult += "&lat="+myLocation[0];
		}

		if(strResult.contains("lon=") == false){
			strResult += "&lon="+myLocation[1];
		}
		return strResult;
	}
  
	/**
	 * The settings button opens provider details with request code 1. onActivityResult treats that
	 * code in its default branch, which only reacts to result code 20. The close button simply
	 * finishes.
	 */
	View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int id =v.getId();
			switch(id){
				case R.id.btnWebSet:
					Intent intent = new Intent(MessageWebActivity.this, ProviderDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("pm", (ProviderModel) btnWebSet.getTag());
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
					break;
				case R.id.btnWebClose:finish();break;
				default:break;
			}
		}
	};

	/**
	 * Sends "1" and the user id to the ihjshare_cb callback. Nothing is sent when no user id is
	 * stored.
	 */
	@Override
	public void onCustomShareAction() {
		//调用share成功callback
		String user_id = Account.getUser_Id(this);
		if(!RuleUtil.isNullOrEmpty(user_id)){
			invokeJavascript(jsparams.get("ihjshare_cb"),new String[]{"1",user_id},false);
		}
	}

	WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		
			// A title containing a dot is rejected in favour of ptitle. onPageFinished and
			// getTitle apply the same dot rule.
			if(!RuleUtil.isNullOrEmpty(title) && !title.contains(".")) txtWebTitle.setText(title);
			else txtWebTitle.setText(ptitle);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar becomes visible on the first progress event of a load. At 100 it is hidden
			// and reset to 0 so the next load starts empty, and a running pull-to-refresh spinner
			// is stopped.
			if(mProgressBar.getVisibility() == View.GONE) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			
			if(newProgress == 100) {				
				mProgressBar.setVisibility(View.GONE);
				//设置进度为0 ，清除已加载进度
				mProgressBar.setProgress(0);
				if (swipe_container.isRefreshing()){
					swipe_container.setRefreshing(false);
				}
			} else {
				mProgressBar.setProgress(newProgress);
			}
		}
	};
	
	/**
	 * Runs on the main thread. It is handed to FileUtil and UserSDK, whose replies arrive here,
	 * and the ihjshare branch posts code 150 to it itself. Codes 2 and 3 show and hide the loading
	 * indicator.
	 */
	Handler myhandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 2: 
					showLoading(); 
					break;
				case 3:
					shutLoading();
					break;
				case 132:
					Toast.makeText(MessageWebActivity.this, "上传失败", Toast.LENGTH_LONG).show();
					shutLoading();
					break;
				case 131:
					//上传图片返回文件名称
					String filenameString = msg.obj.toString();
					String jsaction = jsparams.get("upload_image_action");
					// When the upload action URL contains the returned file name, that URL is
					// evicted from the image loader's memory and disk caches, so the page gets the
					// new picture instead of a cached copy.
					if (jsaction.contains(filenameString)){
						MemoryCacheUtils.removeFromCache(jsaction, imageLoader.getMemoryCache());
						DiskCacheUtils.removeFromCache(jsaction, imageLoader.getDiskCache());
					}
					// The page callback receives the uploaded file name as a single quoted string
					// argument.
					invokeJavascript(jsparams.get("upload_image_cb"), new String[]{filenameString},false);
					Toast.makeText(MessageWebActivity.this, "上传成功", Toast.LENGTH_LONG).show();
					shutLoading();
					break;
				case 150://分享
					// Initialises the shared share helper before a new instance posts the
					// ShareEntity built in the ihjshare branch.
					UmengShare.getInstance(MessageWebActivity.this).init();
					ShareEntity shareEntity = (ShareEntity)msg.obj;
					UmengShare umengShare = new UmengShare(MessageWebActivity.this);
					umengShare.postShare(shareEntity);
					break;
				case 106:
				case 105:
					// obj carries the target id for the conversation screen; a null obj means the
					// lookup failed, and only a toast is shown.
					if(msg.obj != null){
						Intent intent = new Intent(MessageWebActivity.this, ProviderMessageActivity.class);
						intent.putExtra("targetId",(String)msg.obj);
						startActivity(intent);
					}else {
						Toast.makeText(MessageWebActivity.this, "Sorry,获取用户信息失败", Toast.LENGTH_SHORT).show();
					}
					break;
				default:break;
			}
		}
	};
	/**
	 * Last coordinates received by the location listener; they stay 0 until a fix arrives.
	 */
	private double lat=0;
	private double lon=0;
	
	public class msgWebLocationListener implements BDLocationListener {
		
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Builds a literal such as {lat:30.5,lon:120.1}. The client is stopped before the
			// callback so the 5000 ms scanning ends after one fix. The literal reaches
			// location_cb_url as a quoted string, not as an object, because isObj is false. The
			// fix is saved only when both values are non-zero.
			if (location != null){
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
				invokeJavascript(jsparams.get("location_cb_url"),
						new String[]{sb.toString()},false);	
				//保存用户地理位置信息
				if(lat != 0 && lon != 0) Account.saveLocation(MessageWebActivity.this, lat, lon);
			}
		}
	}

	/**
	 * 下拉刷新，刷新当前页面
	 */
	SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// On a file: page, such as the error page, the raw start URL is reloaded; otherwise
			// the current URL, which already carries its expanded parameters, is loaded again.
			if(!RuleUtil.isNullOrEmpty(webView1.getUrl()) && webView1.getUrl().startsWith("file:")){
				webView1.loadUrl(url);
			}else {
				webView1.loadUrl(webView1.getUrl());
			}
		}
	};

	private class MyWebViewClient extends WebViewClient{

		/**
		 * Reads the bridge script from res/raw on every call; onPageFinished injects it after each
		 * load.
		 */
		private String loadBridge() {
			return FileUtil.readFileInString(getResources()
					.openRawResource(R.raw.bridge),"UTF-8");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "Overrided URL:" + url);
			Log.d(TAG, "GetURL : " + view.getUrl());
			Log.d(TAG, "Original  URL:" + view.getOriginalUrl());

			// Any navigation turns pull-to-refresh back on, undoing a set_refresh_enable=false
			// sent by the previous page.
			if(swipe_container.isEnabled() == false) {
				swipe_container.setEnabled(true);
			}

			//处理ihjics协议命令
			if (url.startsWith("ihjics")) {
				if(url.contains("set_avatar")){
					//设置头像：选择图片后跳转剪裁
					String durl = urlDecoder(url);
					if(!RuleUtil.isNullOrEmpty(durl)){
						String jsaction = durl.substring(durl.indexOf("url=")+4,durl.indexOf("cb=")-1);
						String jscb  = durl.substring(durl.indexOf("cb=")+3);
						jsparams.put("upload_image_action", jsaction);
						jsparams.put("upload_image_cb", jscb);
						Intent intent = new Intent(MessageWebActivity.this, SelectPictureActivity.class);
						intent.putExtra("intent_max_num", 1);
						// Request 87 lets the user pick one image, which onActivityResult sends to
						// the crop screen under request 82; the cropped file is then uploaded.
						startActivityForResult(intent, 87);
					}
				}else if(url.contains("upload_image")){
					//上传图片功能
					String durl = urlDecoder(url);
					if(!RuleUtil.isNullOrEmpty(durl)){
						// The keys must come in the order type, action, cb, because each value is
						// cut one character before the next key. For example,
						// "type=cut&action=/up&cb=f" gives type "cut", action "/up" and callback
						// "f". type is read only when the URL contains "type".
						String jsaction = durl.substring(durl.indexOf("action=")+7,durl.indexOf("cb=")-1);
						String jscb  = durl.substring(durl.indexOf("cb=")+3);
						String type = "";
						if(url.contains("type")) type = durl.substring(durl.indexOf("type=")+5,durl.indexOf("action=")-1);

						jsparams.put("upload_image_action", jsaction);
						jsparams.put("upload_image_cb", jscb);
						//type=cut表示选择完成跳转到剪裁页面
						if (("cut").equals(type)){
							Intent intent = new Intent(MessageWebActivity.this, SelectPictureActivity.class);
							intent.putExtra("intent_max_num", 1);
							startActivityForResult(intent , 85);
						}else{
							Intent intent = new Intent(MessageWebActivity.this, SelectPictureActivity.class);
							startActivityForResult(intent , 80);
						}
					}
				}else if(url.contains("upload_edit_image")){
					//上传图片页面编辑功能
					String durl = urlDecoder(url);
					if(!RuleUtil.isNullOrEmpty(durl)){
						String jsaction = durl.substring(durl.indexOf("action=")+7,durl.indexOf("cb=")-1);
						String jscb  = durl.substring(durl.indexOf("cb=")+3);
						jsparams.put("upload_image_action", jsaction);
						jsparams.put("upload_image_cb", jscb);
						Intent intent = new Intent(MessageWebActivity.this, SelectPictureActivity.class);
						intent.putExtra("intent_max_num", 1);
						// Request 84 picks one image, then EditImageActivity edits it under
						// request 9, and the result is uploaded.
						startActivityForResult(intent , 84);
					}
				}else if(url.startsWith("ihjics://show_toast")) {
					//ihjics://show_toast?text=---text=后面需要URLEncoder编码
					doIHJICSCommand("show_toast",url);
				}else if(url.startsWith("ihjics://set_refresh_enable")) {
					String durl = urlDecoder(url);
					// The value is everything after enabled=. Anything other than exactly "true"
					// or "false" leaves the refresh setting unchanged.
					String enabled= durl.substring(durl.indexOf("enabled=")+8);
					if(enabled.equals("false")){
						if(swipe_container.isEnabled()){
							swipe_container.setEnabled(false);
						}
					}else if(enabled.equals("true")){
						swipe_container.setEnabled(true);
					}
				}else if(url.contains("get_location")){
					//获取定位当前地点坐标并且回调(只给本站和社区站点)
					if(!isOwnSite(view.getUrl())) return true;
					// The callback is the text after the last '=', so it must be the final
					// parameter.
					location_cb_url = url.substring(url.lastIndexOf("=")+1);
					jsparams.put("location_cb_url", location_cb_url);
					LocationClientOption option = new LocationClientOption();
					// High-accuracy mode, bd09ll coordinate type, a scan every 5000 ms and no
					// address lookup. The listener stops the client after the first fix.
					option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
					option.setCoorType("bd09ll");
					option.setScanSpan(5000);
					option.setIsNeedAddress(false);
					mLocationClient.setLocOption(option);
					mLocationClient.start();
				}else if(url.startsWith("ihjics://show_loading")){
					//ihjics://show_loading?text=ddd----text=后面需要URLEncoder编码
					doIHJICSCommand("show_loading",url);
				}else if(url.startsWith("ihjics://hide_loading")){
					doIHJICSCommand("hide_loading",url);
				}else if(url.contains("show_images")){
					//查看图片功能 传参方式
					//t==>类型，站点
					//o==>图片
					//i==>当前第几张图片
					//prefix==>图片前缀，用于将o=s,m,l拼接为完整的url
					String type_url = url.substring(url.indexOf("t=")+2);
					if("sns".equals(type_url)){
						mainurl = "http://sns.portal.example";
					}else if("sechand".equals(type_url)){
						mainurl = "http://sechand.portal.example";
					}else if("activity".equals(type_url)){
						mainurl = "http://activity.portal.example";
					}else if("park".equals(type_url)){
						mainurl = "http://park.portal.example";
					}

					ArrayList<String[]> al = new ArrayList<String[]>();
					String ids = url.substring(url.indexOf("o=")+2,url.indexOf("&i"));
					//获取图片前缀
					String prefix = "";
					if(url.indexOf("&prefix=") > -1) prefix = url.substring(url.indexOf("&prefix=")+8);
					// Each id becomes a pair of identical URLs: prefix+id when the prefix starts
					// with "http:", otherwise mainurl + "/media/" + id + "?source=1". A single id
					// without a comma produces one pair.
					if(ids.contains(",")){
						String[] st = ids.split(",");
						for(int i=0; i < st.length;i++){
							String[] strarr =new String[2];
							//图片存在前缀
							if(prefix.length() > 0 && prefix.startsWith("http:")){
								strarr[0] = prefix + st[i];
								strarr[1] = prefix + st[i];
							}else {
								strarr[0] = mainurl+"/media/"+st[i]+"?source=1";
								strarr[1] = mainurl+"/media/"+st[i]+"?source=1";
							}
							al.add(strarr);
						}
					}else{
						String[] strarry = new String[2];
						//图片存在前缀
						if(prefix.length() > 0 && prefix.startsWith("http:")){
							strarry[0] = prefix + ids;
							strarry[1] = prefix + ids;
						}else {
							strarry[0] = mainurl+"/media/"+ids+"?source=1";
							strarry[1] = mainurl+"/media/"+ids+"?source=1";
						}
						al.add(strarry);
					}
					String index = "";
					//有图片前缀
					if(url.indexOf("&prefix=") > -1){
						index = url.substring(url.indexOf("&i=")+3,url.indexOf("&prefix="));
					}else{
						index = url.substring(url.indexOf("&i=")+3,url.indexOf("&t="));
					}
					Intent intent = new Intent(MessageWebActivity.this,ImgViewPagerActivity.class);
					intent.putExtra("al",al);
					// The index text must be a plain integer; it selects the image that the pager
					// opens first.
					intent.putExtra("index", Integer.parseInt(index));
					startActivity(intent);
				}else if(url.contains("ihjshare")){
					// Uses the one-argument decode, which applies the platform default charset,
					// unlike urlDecoder, which uses UTF-8.
					String s = URLDecoder.decode(url);

					// The callback runs from cb= to the next '&', or to the end when cb is the
					// last parameter.
					String jscbtemp = s.substring(s.indexOf("cb="));
					int  index = jscbtemp.indexOf("&");
					String jscb = "";
					//cb为最后一个参数时取到结尾
					if(index == -1){ jscb = jscbtemp.substring(jscbtemp.indexOf("cb=")+3);}
					else {jscb  = jscbtemp.substring(jscbtemp.indexOf("cb=")+3,index);}

					jsparams.put("ihjshare_cb", jscb);

					ShareEntity shareEntity = new ShareEntity();
					String temp ="";
					// Each field runs from its key to the next '&' or to the end. When the '&'
					// sits right after the key (index 6 for "title=", 4 for "des="), the fixed
					// default text is used; an empty imageurl or link stays empty. Relative image
					// and link paths get Config.getUrlHost() in front, with a '/' added when
					// missing, so "img/a.png" becomes host + "/img/a.png".
					if(s.contains("title=")){
						temp = s.substring(s.indexOf("title="));
						index = temp.indexOf("&");
						String title = "";
						if(index == 6) {
							title = "1号院，社区有事就找他";
						}else{
							if(index == -1) {title = temp.substring(6);}
							else {title = temp.substring(6,temp.indexOf("&"));}
						}
						shareEntity.setTitle(title);
					}
					if(s.contains("imageurl=")){
						temp = s.substring(s.indexOf("imageurl="));
						index = temp.indexOf("&");
						String imageurl = "";
						if(index != 9) {
							if(index == -1) {imageurl = temp.substring(9);}
							else { imageurl = temp.substring(9,temp.indexOf("&"));}
							if(!imageurl.startsWith("http://") && !imageurl.startsWith("https://")){
								if(imageurl.startsWith("/")){ imageurl = Config.getUrlHost() + imageurl;}
								else {imageurl = Config.getUrlHost() + "/" + imageurl;}
							}
						}
						shareEntity.setImageUrl(imageurl);
					}
					if(s.contains("des=")){
						temp = s.substring(s.indexOf("des="));
						index = temp.indexOf("&");
						String content = "";
						if(index == 4) {
							content = "1号院，社区有事就找他";
						}else{
							if(index == -1) {content = temp.substring(4);}
							else {content = temp.substring(4,temp.indexOf("&"));}
						}
						shareEntity.setContent(content);
					}
					if(s.contains("link=")){
						temp = s.substring(s.indexOf("link="));
						index = temp.indexOf("&");
						String link = "";
						if(index != 5) {
							if(index == -1) {link = temp.substring(5);}
							else {link = temp.substring(5,temp.indexOf("&"));}
							if(!(link.startsWith("http://")||link.startsWith("https://"))){
								if(link.startsWith("/")){  link = Config.getUrlHost() + link;}
								else {link = Config.getUrlHost() + "/" + link;}
							}
						}
						shareEntity.setLink(link);
					}

					// The entity goes to myhandler case 150, which performs the share; the outcome
					// reaches the page through onCustomShareAction.
					Message msg = new Message();
					msg.what = 150;
					msg.obj = shareEntity;
					myhandler.sendMessage(msg);

				}else if(url.contains("payment?")){
					//微信支付接口
					String durl = urlDecoder(url);
					if(!RuleUtil.isNullOrEmpty(durl)){
						String orderId = durl.substring(durl.indexOf("orderId=")+8, durl.indexOf("&total"));
						String total = durl.substring(durl.indexOf("total=")+6, durl.indexOf("&body"));
						String body = durl.substring(durl.indexOf("body=")+5, durl.indexOf("&notify"));
						String notify = durl.substring(durl.indexOf("notify=")+7,durl.indexOf("&cb"));
						String cb = durl.substring(durl.indexOf("cb=")+3);
						jsparams.put("paymentCallback", cb);
						new WxPay(MessageWebActivity.this,orderId,total,body,notify).callPay();
					}
				}else if(url.contains("ihjmessage")){
					// targetId is everything after uid=, so uid must be the last parameter;
					// without it targetId stays empty.
					String privateurl = URLDecoder.decode(url);
					//私信功能 targetId==>官方客服 ， 其他供应商 ， 用户uid
					String targetId = "";
					//uid==>参数为用户uid
					if(privateurl.contains("uid=")){
						targetId = privateurl.substring(privateurl.indexOf("uid=")+4);
					}

					String user_id = Account.getUser_Id(MessageWebActivity.this);
					// A case-insensitive comparison stops the user from messaging themselves.
					if (user_id.toLowerCase().compareTo(targetId.toLowerCase())==0){
						Toast.makeText(MessageWebActivity.this,"sorry,不能给自己发私信",Toast.LENGTH_SHORT).show();
					}else{
						// When the target user is cached locally, the conversation opens at once.
						// Otherwise UserSDK fetches the user and replies through myhandler, which
						// then opens the conversation.
						if (UserDBManager.getInstance(MessageWebActivity.this).getUserInfo(user_id,targetId) != null){
							Intent intent = new Intent(MessageWebActivity.this, ProviderMessageActivity.class);
							intent.putExtra("targetId", targetId);
							startActivity(intent);
						}else{
							new UserSDK(MessageWebActivity.this,myhandler).getUserInfoExt(targetId);
						}
					}
				}else if(url.contains("ihjlogin")){
					// The callback is the text after the last '='. If the user is not logged in,
					// the login screen opens under request 83, whose result calls back in any case
					// with "uid" and the current id.
					mLoginBack = url.substring(url.lastIndexOf("=")+1);
					if (Account.isLogin(MessageWebActivity.this) == false){
						Intent intent = new Intent(MessageWebActivity.this, UserLoginActivity.class);
						startActivityForResult(intent, 83);
					}else{
						invokeJavascript(mLoginBack, new String[]{"uid",Account.getUser_Id(MessageWebActivity.this)}, false);
					}
				}else if(url.contains("select_time")){
					// The callback is everything after the first "c="; DataTimeCallBack forwards
					// the chosen time to it.
					timecb = url.substring(url.indexOf("c=")+2);
					DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
							MessageWebActivity.this, "");
					dateTimePicKDialog.dateTimePicKDialog(new DataTimeCallBack());
				}else if(url.contains("select_district")){
					//选择地点跳转参数?cb=****&provinceNo=**&cityNo=**&areaNo=**
					String district_cb = url.substring(url.indexOf("cb=")+3);
					jsparams.put("district_cb",district_cb);
					Intent district_intent = new Intent(MessageWebActivity.this, DistrictActivity.class);
					startActivityForResult(district_intent,86);
				}else if(url.contains("index_home")) {
					// The index_* commands either close this screen with a result code or open a
					// native screen; see openHome and the methods that follow.
					openHome();
				}else if(url.contains("index_service")){
					openService(url);
				}else if(url.contains("index_sns")) {
					openSns(url);
				}else if(url.contains("index_my")) {
					openMy();
				}else if(url.contains("index_message")) {
					openMessage();
				}else if(url.contains("ihjscan")){
					zxingScan(url);
				}else if(url.contains("user_center")){

					///user_center?param=值&action=值&c=回调
					//param==>(选填)页面说明
					//action===>(必填)用户中心功能链接说明
					//action=setting ==>(选填)跳转到setting界面
					//c==>回调
					if(url.contains("action=setting")){
						Intent intent_setting = new Intent(MessageWebActivity.this,SettingActivity.class);
						startActivity(intent_setting);
					}else{
						if (Account.isLogin(MessageWebActivity.this)){
							openUserCenter(url);
						}
					}
				}

			} else if(url.startsWith("tel")){				
				final String finalUrl = url;				
				// The dialog shows the URL minus its first four characters ("tel:"). On confirm,
				// parentheses and dashes are removed from the whole URL, so "tel:(12)-34" becomes
				// "tel:1234", which is used as the ACTION_CALL data.
				dialog = new MyAlertDialog(MessageWebActivity.this,"是否拨打 " + url.substring(4) + " 电话？");
				dialog.setOnPositiveListener(new View.OnClickListener(){
					public void onClick(View view) {						
						String number= finalUrl;
						if(number.indexOf("(")> -1)number=number.replace("(","");
						if(number.indexOf(")")> -1)number=number.replace(")","");
						if(number.indexOf("-")> -1)number=number.replace("-","");
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
						startActivity(intent);
					}
				});
				
			    dialog.setOnNegativeListener(new View.OnClickListener() { 
	        	    public void onClick(View view) {
	        	    	dialog.dismiss();
	        	     }
	        	});
			    
			    dialog.setCanceledOnTouchOutside(false);
			    dialog.show();
			//支持在app内部进行页面返回
			}else if((url.contains("go?back") && url.indexOf("http://sns.portal.example")>-1)){
				//go?back表示返回赋值sid,c到指定页面	
				String sid = getParam(url, "sid");
				String cb = getParam(url,"cb");
				Intent addIntent = new Intent();
				Bundle bundle=new Bundle();
				bundle.putString("sid", sid);
				bundle.putString("cb", cb);
				addIntent.putExtras(bundle);
				setResult(20,addIntent);
				finish();
			}else{
				//如果mainurl存在且url不在mainurl下，显示关闭按钮
				if(!RuleUtil.isNullOrEmpty(mainurl) && !url.startsWith(mainurl)) {
					btnWebClose.setVisibility(View.VISIBLE);
				}
				// Every followed link is recorded before loading, which onKeyDown relies on when
				// it steps back.
				loadHistoryUrls.add(url);	
				//系统跳转到对应页面，不经过重构(支付宝跳转、站外页面)
				if (url.toLowerCase().startsWith("http://wappaygw.alipay.com") || 
					url.toLowerCase().startsWith("http://statistic.stats-dev.example") ||
					url.toLowerCase().startsWith("http://statistic.stats-prod.example") ||
					url.toLowerCase().startsWith("https://www.alipay.com/cooperate/gateway.do") || 
					url.toLowerCase().startsWith("https://wappaygw.alipay.com") || 
					url.toLowerCase().startsWith("https://wapcashier.alipay.com") ||
					url.toLowerCase().startsWith("https://ynuf.alipay.com") || 
					url.contains("alipay.com") || url.toLowerCase().startsWith("http://ecommerce.portal.example") || !isOwnSite(url)) {
					view.loadUrl(url);
				}else {
					view.loadUrl(getExpandUrl(url));           
				}
	        }
			return true;  //页面在本地加载
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Applies the same dot rule as onReceivedTitle to the finished page's title.
			String fishTitle  = view.getTitle();
			if(fishTitle != null &&! "".equals(fishTitle.trim()) && !fishTitle.contains(".")){
				txtWebTitle.setText(fishTitle);
			}else{
				txtWebTitle.setText(ptitle);
			}

			//给每个页面加载html连接桥
			view.loadUrl("javascript:window.local_obj.getTitle(document.getElementsByTagName('title')[0].innerHTML);");
			String script = loadBridge();
			view.loadUrl("javascript:" + script);
			super.onPageFinished(view, url);

			// Stops the pull-to-refresh spinner in case the progress callback has not already
			// stopped it.
			if(swipe_container.isRefreshing()){
				swipe_container.setRefreshing(false);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A failed load is replaced by the bundled error page. onRefresh and onKeyDown treat
			// file: pages specially.
			super.onReceivedError(view, errorCode, description, failingUrl);
			//链接错误重定向到错误页面
			view.loadUrl(" file:///android_asset/error.html ");
		}
	}
	
	//返回键进行页面回退
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = false;
		if(webView1!=null && webView1.getUrl()!=null && webView1.getUrl().startsWith("file:///")){
			finish();
			result = true;
		}else if(keyCode  == KeyEvent.KEYCODE_BACK && webView1.canGoBack()){
			//判断webView返回key用户进入指定页面点击返回按键直接关闭当前页面
			if(loadHistoryUrls.size() > 2 && loadHistoryUrls.get(loadHistoryUrls.size()-2).contains("/oauth/authorise")) {
					finish();
					result =  true;
			} else {
				//历史访问URL列表删除最后一个
				if(loadHistoryUrls.size()>0) loadHistoryUrls.remove(loadHistoryUrls.size()-1);
				webView1.goBack();
				result = true;
			}
		}else if(keyCode  == KeyEvent.KEYCODE_BACK){
			finish();			
			result = true;
		}
		return result;
	}

	/**
	 * doIHJICSCommand
	 * @param commandType
	 */
	public  void doIHJICSCommand(String commandType,String url){
		// text is everything after text= and is decoded as UTF-8. show_loading with no text passes
		// an empty string, show_toast with empty text shows nothing, and toasts are centred. An
		// unknown command type does nothing.
		switch(commandType){
		case "show_loading":
			String showLoadingText = "";
			if(url.indexOf("text=") > -1){
				  showLoadingText = url.substring(url.indexOf("text=")+5);
				  showLoadingText  = urlDecoder(showLoadingText);
			}
			showLoading(showLoadingText);
			break;
		case "hide_loading":
			shutLoading();
			break;
		case "show_toast":
			if(url.indexOf("text=") > -1){
				String showtext = url.substring(url.indexOf("text=")+5);
				showtext  = urlDecoder(showtext);
				if(!RuleUtil.isNullOrEmpty(showtext)){
					Toast t =  Toast.makeText(MessageWebActivity.this, showtext, Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			}
			break;
		}
	}

	/**
	 * 执行javascript中的方法
	 * @param methodName
	 * @param params
	 */
	public void invokeJavascript(String methodName,String[] params,boolean isObj) {
		// Names that fail isCallbackName, including null from an empty jsparams entry, are dropped
		// with a log line. When isObj is false, each argument is single-quoted after escaping
		// backslashes and quotes. For example, name "cb" with {"1","it's"} gives
		// javascript:cb('1','it\'s'). When isObj is true, arguments are inserted bare and must
		// already be valid expressions. No arguments gives javascript:cb().
		if(!isCallbackName(methodName)){
			Log.d(TAG, "Ignored callback name:" + methodName);
			return;
		}
		String constchar = "'";
		if(isObj) constchar = "";
		String jscommand = "javascript:"+methodName+"(" + constchar;
		if (params.length == 0){
			jscommand = "javascript:"+methodName+"()";
		}else{
			for (int i = 0; i < params.length; i++) {
				String param = params[i];
				if(!isObj && param != null){
					//转义反斜杠和引号，防止参数注入脚本
					param = param.replace("\\", "\\\\").replace("'", "\\'");
				}
				if(i == params.length - 1){
					jscommand += (param+ constchar + ")");
				}else{
					jscommand += (param+ constchar + ","+constchar);
				}
			}
		}		
		webView1.loadUrl(jscommand);
	}

	/**
	 * 回调名称只能是javascript标识符(可用.连接)
	 * @param name
	 */
	static boolean isCallbackName(String name) {
		// Accepts dotted identifiers such as "app.done" or "$cb". It rejects null, the empty
		// string, spaces, brackets and a leading digit such as "1x".
		return name != null
				&& name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
	}
	
	/**
	 * 是否本站(首页域名)或社区站点(*.portal.example)：只有这些页面带上用户id和位置
	 * @param link
	 */
	private boolean isOwnSite(String link) {
		// String.valueOf turns null into the text "null", which parses with no host, so a null
		// link counts as foreign. The host must equal firstpage's host exactly or end with the
		// community domain suffix.
		String host = Uri.parse(String.valueOf(link)).getHost();
		return host != null && (host.equals(Uri.parse(firstpage).getHost()) || host.endsWith(".portal.example"));
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch(requestCode){
			case 80:
				if (resultCode == RESULT_OK && data != null){
					ArrayList<String> selectedPicture  = (ArrayList<String>) data.getSerializableExtra("intent_selected_picture");
					if(selectedPicture != null && selectedPicture.size() != 0){
					   ArrayList<File> files = new ArrayList<File>();
					   for(int i = 0; i < selectedPicture.size();i++){
						   // Each picked image is compressed before upload. The upload reports
						   // back through myhandler, which calls upload_image_cb.
						   String _url = FileUtil.compressImage(selectedPicture.get(i));
						   files.add(new File(_url));
					   }
					   new FileUtil(myhandler).uploadFiles(jsparams.get("upload_image_action"),files);
					}
				}
				break;
			case 82:
				//图片剪裁回调
				if (resultCode == 81 && data != null){
					//剪裁后的图片url
					String clipImageUrl = data.getStringExtra("imgurl");
					ArrayList<File> files = new ArrayList<File>();
					String _url = FileUtil.compressImage(clipImageUrl);
					files.add(new File(_url));
					String upload_image_action = jsparams.get("upload_image_action");
					if(!RuleUtil.isNullOrEmpty(upload_image_action)){
						new FileUtil(myhandler).uploadFiles(upload_image_action,files);
					}
				}
				break;
			case 83:
				invokeJavascript(mLoginBack, new String[]{"uid",Account.getUser_Id(MessageWebActivity.this)}, false);
				break;
			case 84:
				//上传图片页面编辑功能
				if(resultCode == RESULT_OK){
					ArrayList<String> selectedPicture  = (ArrayList<String>) data.getSerializableExtra("intent_selected_picture");
					String clipImageUrl = selectedPicture.get(0);
					Intent it =new Intent(this,EditImageActivity.class);
					it.putExtra("file_path", clipImageUrl);
					// The edited output goes to a new empty file whose name includes the current
					// time in milliseconds, so each edit gets its own file.
					it.putExtra("extra_output", FileUtils.getEmptyFile("tietu" + System.currentTimeMillis() + ".jpg").getAbsolutePath());
					startActivityForResult(it,9);
				}
				break;
			case 85:
				//上传图片前剪裁图片
				//SelectPictureActivity==>选择图片
				//UserPictureClipActivity==>图片裁剪
				if (resultCode == RESULT_OK){
					ArrayList<String> selectedPicture  = (ArrayList<String>) data.getSerializableExtra("intent_selected_picture");
					if(selectedPicture != null && selectedPicture.size() != 0){
						String clipImageUrl = selectedPicture.get(0);
						Intent intent = new Intent(MessageWebActivity.this,UserPictureClipActivity.class);
						intent.putExtra("imgurl",clipImageUrl);
						intent.putExtra("horizontalPadding",0);
						//计算图片的高度
						DisplayMetrics metric = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metric);
						int width = metric.widthPixels;
						// The crop height is 9/16 of the screen width. A 1080-pixel-wide screen
						// gives 9720/16 = 607 with integer division.
						intent.putExtra("mHeight", width*9/16);
						startActivityForResult(intent, 82);
					}
				}				
				break;
								
			case 87:
				//设置头像：选择图片后跳转剪裁
				if (resultCode == RESULT_OK){
					ArrayList<String> selectedPicture  = (ArrayList<String>) data.getSerializableExtra("intent_selected_picture");
					if(selectedPicture != null && selectedPicture.size() != 0){
						String imgurl = selectedPicture.get(0);
						Intent intent = new Intent(MessageWebActivity.this,UserPictureClipActivity.class);
						intent.putExtra("imgurl",imgurl);
						startActivityForResult(intent, 82);
					}
				}
				break;
			case 86 ://回调选择地点收货人县级地址
				// The district picker signals success with result code 121 and the chosen address
				// in result_data.
				if(resultCode  == 121){
					invokeJavascript(jsparams.get("district_cb"),new String[]{data.getStringExtra("result_data")},false);
				}
				break;
			case 9://图片编辑回调
				if(resultCode == RESULT_OK){
					String newFilePath  = data.getStringExtra("save_file_path");
					if(newFilePath != null && !"".equals(newFilePath)){
						ArrayList<File> files = new ArrayList<File>();
						String _url = FileUtil.compressImage(newFilePath);
						files.add(new File(_url));
						String upload_image_action = jsparams.get("upload_image_action");
						if(!RuleUtil.isNullOrEmpty(upload_image_action)){
							new FileUtil(myhandler).uploadFiles(upload_image_action,files);
						}
					}
					
				}
				break;
			case 110://扫描二维码回调
				String _qrCodeBack = jsparams.get("qrCodeBack");
				String _qrCodeType = jsparams.get("qrCodeType");
				// The scanner signals success with result code 110 and the extra "result". The
				// callback receives the stored type first and the scanned text second.
				if (resultCode == 110 && data != null) {
					invokeJavascript(_qrCodeBack, new String[]{_qrCodeType,data.getStringExtra("result")},false);
				}
				break;
			default:
				// A child that returns 20 (for example through go?back) is passed to this screen's
				// caller, and this screen closes too, which unwinds a stack of web screens.
				if(resultCode == 20) {
					//模块跳回相对模块主导航
					setResult(resultCode, data);
					finish();
				}
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// errCode "0" reports "success"; "-1" and "-2" report "fail"; any other code is
			// ignored. The broadcast must carry extras.
			String errCode = intent.getExtras().getString("errCode");
			if("0".equals(errCode)){
				invokeJavascript(jsparams.get("paymentCallback"), new String[]{"success"},false);
			}else if("-1".equals(errCode)){
				invokeJavascript(jsparams.get("paymentCallback"), new String[]{"fail"},false);
			}else if("-2".equals(errCode)){
				invokeJavascript(jsparams.get("paymentCallback"), new String[]{"fail"},false);
			}
		}	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location client here as well, in case the page closes before a fix arrives.
		if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		mLocationClient.stop();
	}

	//url解码
	public String urlDecoder(String url){
		// Returns an empty string when UTF-8 decoding is unsupported; callers check for emptiness
		// before parsing.
		String s= "";
		try {
			s= URLDecoder.decode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	final class InJavaScriptLocalObj {
		@JavascriptInterface
		public void getTitle(final String title) {
			// The JavaScript bridge calls this method off the UI thread, so the label update is
			// posted to runOnUiThread. Titles containing a dot are ignored.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!RuleUtil.isNullOrEmpty(title) && !title.contains(".")) txtWebTitle.setText(title);
				}
			});
		}
	}

	public class DataTimeCallBack{
		/**
		 * Handed to DateTimePickDialogUtil; passes the chosen time to the stored timecb callback
		 * as one quoted argument.
		 */
		public  void strTimeBack(String time){
			invokeJavascript(timecb,new String[]{time},false);
		}
	}

	/**
	 *----------- web service 入口------------------
	 */

	/**
	 * 首页
	 */
	private void openHome(){
		// Closes with result code 122. openSns, openService and openMy use 123, 124 and 125, so
		// the caller can tell the four navigation targets apart.
		MessageWebActivity.this.setResult(122);
		MessageWebActivity.this.finish();
	}

	/**
	 * 服务console
	 * param 值 action 值 c 回调
	 */
	private void  openService(String url){
		// For detail, the user must be logged in and both param and uid must be non-empty. The c
		// callback runs first. A followed provider of type service_link opens in a new web screen
		// with its own URL; any other followed provider opens the chat screen. An unfollowed or
		// unknown provider opens the detail screen with a model holding only the pid.
		if(url.contains("action=detail")){
			if(Account.isLogin(this)){
				String _param = getParam(url,"param");
				//判断供应商id不为空
				if(RuleUtil.isNullOrEmpty(_param)==false){
					if(RuleUtil.isNullOrEmpty(getUid()) == false) {
						ProviderModel _pm = ProviderDBManager.getInstance(this).findProviderInfo(getUid(),_param);
						String _cb = getParam(url,"c");
						toCallBack(_cb);
						if(_pm!=null && _pm.getFollow() == 1){
							//跳转到聊天界面或者web界面
							if("service_link".equals(_pm.getType())) {
								Intent intent = new Intent(this, MessageWebActivity.class);
								intent.putExtra("title", _pm.getNickname());
								intent.putExtra("url", _pm.getParam());
								intent.putExtra("pid", _param);
								startActivityForResult(intent,1);

							}else {
								 Intent intent = new Intent(this,ProviderMessageActivity.class);
								 intent.putExtra("pid", _param);
								 startActivityForResult(intent,1);

							}
						}else {
							//跳转到供应商详情页面
							ProviderModel _pm2 = new ProviderModel();
							_pm2.setPid(_param);
							Intent _intent = new Intent(this, ProviderDetailActivity.class);
							Bundle _bund = new Bundle();
							_bund.putSerializable("pm",_pm2);
							_intent.putExtras(_bund);
							startActivityForResult(_intent,1);
						}
					}
				}
			}
		}else if(url.contains("action=add")){
			//跳转到添加社区服务界面
			if(Account.isLogin(this)){
				// add needs a login; it fires the callback and opens provider selection under
				// request 2. Any other action closes with 124.
				String _cb = getParam(url,"c");
				toCallBack(_cb);
				Intent _intent = new Intent(this, ProviderSelectActivity.class);
				startActivityForResult(_intent,2);
			}
		} else {
			setResult(124);
			finish();
		}
	}

	/**
	 * 圈子console
	 * ihjics://index_sns?param=[值]&action=[值]&c=[回调]
	 */
	private void openSns(String url){
		// publish needs a login. It fires the callback and opens the publish page in a new web
		// screen with an empty title, adding the URL-encoded param when present. Any other action
		// closes with 123.
		if(url.contains("action=publish")){
			if(Account.isLogin(this)){
				String sns_http = "http://sns.portal.example";
				String publishUrl = sns_http + "/story/publish";
				String _cb = getParam(url, "c");
				//直接回调
				toCallBack(_cb);
				String param = getParam(url,"param");
				if (param != null && !"".equals(param)){
					try {
						publishUrl += "?param="+ URLEncoder.encode(param,"utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				Intent sns_publish_intent = new Intent(this, MessageWebActivity.class);
				sns_publish_intent.putExtra("title", "");
				sns_publish_intent.putExtra("url", publishUrl);  //跳转到发布页面
				startActivityForResult(sns_publish_intent, 1);
			}
		}else {
			setResult(123);
			finish();
		}
	}

	/**
	 * 我的console
	 * ihjics://index_my
	 */
	private void openMy() {
		setResult(125);
		finish();
	}

	/**
	 * 私信console
	 */
	private void openMessage(){
		// Opens the private message list under request 1, so a result code 20 from it is passed
		// upward by onActivityResult.
		Intent intent = new Intent(this, PrivateMessageActivity.class);
		startActivityForResult(intent,1);
	}

	/**
	 * 扫描二维码界面
	 * 参数:
	 *      c = c
	 *      type = type
	 */
	private void zxingScan(String url){

		String _qrCodeBack = "";
		String _qrCodeType = "";
		try {
			url = URLDecoder.decode(url,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if(url!=null && url.contains("=")) {
			String[] arrayUri = url.split("=");
			for (int i = 0; i < arrayUri.length - 1; i++) {
				if (arrayUri[i].endsWith("c")) {
					String[] array1 = arrayUri[i + 1].split("&");
					_qrCodeBack = array1[0];
				} else if (arrayUri[i].endsWith("type")) {
					String[] array2 = arrayUri[i + 1].split("&");
					_qrCodeType = array2[0];
				}
			}
		}
		jsparams.put("qrCodeBack", _qrCodeBack);
		jsparams.put("qrCodeType", _qrCodeType);
		Intent intentscan = new Intent();
		intentscan.setClass(this, MipcaActivityCapture.class);
		intentscan.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The scanner answers under request 110, read in onActivityResult.
		startActivityForResult(intentscan,110);
	}

	/**
	 * 打开个人中心
	 * 参数:
	 *    ihjics://user_center?action=用户信息&param=param&c=callback
     *    参数： action=info  或  action=message
			    如：
				ihjics://user_center?action=info&param=param&c=callback  加载用户中心
				ihjics://user_center?action=message&param=param&c=callback  加载我的消息
	 * @param url
	 */
	private void openUserCenter(String url){
		//用户中心
		if(url.contains("action=info")){
			// Every action fires the c callback before opening its screen. An unknown action does
			// nothing.
			String _cb = getParam(url, "c");
			//直接回调cb
			toCallBack(_cb);
			Intent intent = new Intent(this, UserInfoActivity.class);
			startActivityForResult(intent, 1);
		}  //end info

		else if(url.contains("action=message")){
			String _cb = getParam(url, "c");
			//直接回调cb
			toCallBack(_cb);
			Intent _my_message_intent = new Intent(this, PrivateMessageActivity.class);
			startActivityForResult(_my_message_intent, 1);
		} // end message

		else if(url.contains("action=point")){
			//积分详情
			String pointUrl = "http://pointmall.portal.example/point/record";
			String _cb = getParam(url, "c");
			toCallBack(_cb);
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)){
				try {
					pointUrl += "?param="+ URLEncoder.encode(param,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// Started with startActivity rather than for a result, so a result code 20 from the
			// new web screen never reaches this one.
			Intent intent_myapoint = new Intent(this, MessageWebActivity.class);
			intent_myapoint.putExtra("url", pointUrl);
			intent_myapoint.putExtra("pid", "0");
			startActivity(intent_myapoint);
		}//end 积分

		else if(url.contains("action=homepage")){
			//个人主页
			StringBuffer _my_homepage_url = new StringBuffer();
			// Builds "/member/<uid>?owner=1&userid=<uid>" on the community host. An optional param
			// is appended as it is, not URL-encoded like the other actions.
			_my_homepage_url.append("http://sns.portal.example");  //整合到SNS模块
			_my_homepage_url.append("/member/");   //整合到SNS模块
			_my_homepage_url.append(Account.getUser_Id(this));
			_my_homepage_url.append("?owner=1&userid=");
			_my_homepage_url.append(Account.getUser_Id(this));
			String _cb = getParam(url, "c");
			toCallBack(_cb);
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)){
				_my_homepage_url.append("&param=");
				_my_homepage_url.append(param);
			}
			Intent _my_homepage_intent = new Intent(this, MessageWebActivity.class);
			_my_homepage_intent.putExtra("url", _my_homepage_url.toString());
			_my_homepage_intent.putExtra("pid", "0");
			startActivityForResult(_my_homepage_intent, 1);
		}//end 个人主页


		else if(url.contains("action=order")){
			//我的订单
			String orderUrl = "http://ecommerce.portal.example/index.php?app=buyer_order&m=1";
			// The e-commerce URL already has a query, so param is joined with '&' rather than '?'.
			String _cb = getParam(url, "c");
			toCallBack(_cb);
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)){
				try {
					orderUrl += "&param="+ URLEncoder.encode(param,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_myorder = new Intent(this, MessageWebActivity.class);
			intent_myorder.putExtra("url", orderUrl);
			intent_myorder.putExtra("pid", "0");
			startActivity(intent_myorder);
		}//end 我的订单

		else if(url.contains("action=shoppingcar")){
			//我的购物车
			String carUrl = "http://ecommerce.portal.example/index.php?app=cart&m=1";
			String _cb = getParam(url, "c");
			toCallBack(_cb);
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)){
				try {
					carUrl += "&param="+ URLEncoder.encode(param,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_mycar = new Intent(this, MessageWebActivity.class);
			intent_mycar.putExtra("url", carUrl);
			intent_mycar.putExtra("pid", "0");
			startActivity(intent_mycar);
		}  //end 我的购物车

		else if(url.contains("action=favorite")){
			//我的收藏
			String favoriteUrl = "http://ecommerce.portal.example/index.php?app=my_favorite&m=1";
			String _cb = getParam(url, "c");
			toCallBack(_cb);
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)){
				try {
					favoriteUrl += "&param="+ URLEncoder.encode(param,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_mycollect = new Intent(this, MessageWebActivity.class);
			intent_mycollect.putExtra("url", favoriteUrl);
			intent_mycollect.putExtra("pid", "0");
			startActivity(intent_mycollect);
		}  // end 我的收藏

		else if(url.contains("action=address")){
			//我的地址
			String addressUrl = "http://ecommerce.portal.example/index.php?app=my_address&m=1";
			String _cb = getParam(url, "c");
			toCallBack(_cb);
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)){
				try {
					addressUrl += "&param="+ URLEncoder.encode(param,"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_myaddress = new Intent(this, MessageWebActivity.class);
			intent_myaddress.putExtra("url", addressUrl);
			intent_myaddress.putExtra("pid", "0");
			startActivity(intent_myaddress);
		} //  end 我的地址

		else if(url.contains("action=feedback")){
			//意见反馈
			String _cb = getParam(url, "c");
			toCallBack(_cb);
			// Opens the feedback screen under request 1, after firing the callback.
			Intent intent = new Intent();
			intent.setClass(this, CustomActivity.class);
			startActivityForResult(intent, 1);
		}//end 意见反馈
	}

	/**
	 * ics 基础expand方法
	 * @param cb 回调函数
	 */
	private void toCallBack(String cb){
		// Calls the named page function with no arguments, giving javascript:cb(). Empty names are
		// skipped here, and invalid names are dropped by invokeJavascript.
		if(RuleUtil.isNullOrEmpty(cb) == false) {
			invokeJavascript(cb, new String[]{}, false);
		}
	}

	/**
	 *
	 * @param url 解析url
	 * @param pName  参数pName
	 * @return 值
	 */
	private String getParam(String url,String pName){
		// Splits the text from '?' on '&' and returns what follows pName= in the first piece that
		// contains it. For example, "...?sid=5&cb=f" with "sid" gives "5", and with "cb" gives
		// "f". It returns null when there is no '?', when the query holds a single parameter with
		// no '&', or when the name is absent.
		String s = pName + "=";
		String _result = null;
		int _index = url.indexOf("?");
		if(_index>=0) {
			String _url = url.substring(_index);
			if(_url.indexOf("&")>=0){
				String[] _params = _url.split("&");
				for(int i = 0;i<_params.length;i++){
					if(_params[i].contains(s)){
						_result = _params[i].substring(_params[i].indexOf(s)+s.length());
						break;
					}
				}
			}
		}
		return _result;
	}

}
