/*
 * Shows a web page chosen by the launching Intent inside a pull-to-refresh WebView, with a custom
 * title bar, and connects that page to native features. setViewAction adds the user id and the
 * stored latitude and longitude to the Intent url before loading it. The page then asks for native
 * work by navigating to special URLs, which MyWebViewClient.shouldOverrideUrlLoading intercepts:
 * picture upload, toast, location, image viewer, share, private message, login, phone call and
 * returning a result. Answers arrive later through onActivityResult, myhandler or
 * MyLocationListener, and are passed back to the page by invokeJavascript. The callback names for
 * those answers are kept in jsparams, location_cb_url and mLoginBack between the request and the
 * reply.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.model.ShareEntity;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.share.UmengShare;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.SystemUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 发现->根据URL传递的参数，显示自定义标题+WebView控件
 */
public class DiscoverWebActivity extends BaseActivity {

    /**
     * The inner WebView of mPullRefreshWebView; every page load, reload and script call goes
     * through it.
     */
    private WebView webView1;
    private PullToRefreshWebView mPullRefreshWebView;
    private LoadingLayoutProxy llProxy;

    private TextView txtWebTitle;
    private ImageButton mClose;
    private Button btnWebClose;
    private ImageButton btnWebSet;//设置按钮
    private ProgressBar mProgressBar;

    private MyAlertDialog dialog;

    /**
     * Written by InJavaScriptLocalObj.getTitle on the WebView's script thread and read on the UI
     * thread when myhandler gets message 133.
     */
    private String webTitle;//WebView里title中的HTML里获得的title
    /**
     * The Intent url without its query, or the community root. A refresh loads it when the error
     * page is showing, and show_images uses it as the prefix for media addresses.
     */
    private String mainurl = "";// url域名

    /**
     * Holds "upload_image_action" and "upload_image_cb", set by an upload_image request and read
     * once the pictures return and once the upload succeeds. A newer request overwrites the older
     * values.
     */
    private Map<String, String> jsparams = new HashMap<String, String>();//html中的js动作传递过来的id，string值

    /**
     * Name of the script function that receives the coordinates, taken from the text after the
     * last '=' of the get_location URL.
     */
    private String location_cb_url = "";//百度地图回调
    private LocationClient mLocationClient;

    /**
     * Script callback taken from an ihjlogin URL and invoked when login returns with request code
     * 83.
     */
    private String mLoginBack = "";
    private static final int REQUEST_PICK = 80;

    @Override
    protected void initPageName() {
        this.mPageName = "DiscoverWebActivity";
    }

    private static final String TAG = "DiscoverWebActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before setViewAction and setmPullRefreshWebView, because both use the
        // views and webView1 that it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discoverweb);
        initView();
        setViewAction();
        setmPullRefreshWebView();
    }

    /**
     * Sets up pull-down refresh, which reloads the current page, or mainurl if the local error
     * page is showing, and then hides the refresh header.
     */
    private void setmPullRefreshWebView() {
        mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            public void onRefresh(PullToRefreshBase<WebView> refreshView) {

                // The reload waits 500 ms on a worker thread and is then posted to handler,
                // because the WebView may only be touched on the UI thread.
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
                                if (webView1 == null || webView1.getUrl() == null)
                                    return;
                                // A file: url here means onReceivedError replaced the page, so
                                // reloading it would only show the error page again.
                                if (webView1.getUrl().startsWith("file:")) {
                                    webView1.loadUrl(mainurl);//如果老的url是file开头的，那么就是错误页面，刷新时加载原先的url
                                } else {
                                    webView1.loadUrl(webView1.getUrl());//老的url不是file的情况
                                }
                                mPullRefreshWebView.onRefreshComplete();
                            }
                        });

                    }
                }.start();

            }
        });
        // 设置加载图层（下拉刷新和释放刷新的视图）的文字
        mPullRefreshWebView.setScrollingWhileRefreshingEnabled(false);// 正在刷新是否屏蔽掉滑动动作
        llProxy = (LoadingLayoutProxy) mPullRefreshWebView.getLoadingLayoutProxy();
        llProxy.setPullLabel("下拉可刷新");// 下拉
        llProxy.setReleaseLabel("松开后刷新");// 松开
        llProxy.setRefreshingLabel("正在刷新...");// 刷新
    }

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * on the UI thread.
     */
    private Handler handler = new Handler();

    private void initView() {

        txtWebTitle = (TextView) findViewById(R.id.txtWebTitle);

        // 为Webview添加下拉刷新
        mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webView1);
        webView1 = mPullRefreshWebView.getRefreshableView();


        mClose = (ImageButton) findViewById(R.id.mClose);
        btnWebSet = (ImageButton) findViewById(R.id.btnWebSet);
        // Hidden by default; setViewAction shows it only when the url ends with the community
        // root.
        btnWebSet.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) findViewById(R.id.discover_progress);

        // One client with one listener for the activity's lifetime. It is started only by a
        // get_location request and stopped on the first fix and in onDestroy.
        mLocationClient = new LocationClient(getApplicationContext());
        // 位置获取
        mLocationClient.registerLocationListener(new MyLocationListener());// 注册监听函数
    }

    private void setViewAction() {

        // Reads the url and title extras, decides which buttons to show, builds the final url,
        // configures the WebView and loads the page.
        Intent intent = getIntent();// 得到传递过来的url，title
        final String title = intent.getStringExtra("title");

        String sourceUrl = intent.getStringExtra("url");
        // A missing or invalid url is replaced by a fixed default, so the string operations below
        // never get null.
        if (!RuleUtil.isValidUrl(sourceUrl)){
            sourceUrl = "http://www.baidu.com";
        }

        // 在发布页面，返回键显示
        if (sourceUrl.indexOf("/story/publish") > -1) {
            mClose.setImageResource(R.drawable.btn_back);
        }

        mClose.setOnClickListener(listener);

        txtWebTitle.setText(title);

        // On the community root the settings button opens this activity again on the publish page.
        // When that page's go?back link returns SNS_ADD_RESULT, onActivityResult reloads this
        // page.
        if (sourceUrl != null && sourceUrl.endsWith("http://sns.portal.example")) {
            btnWebSet.setVisibility(View.VISIBLE);
            btnWebSet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent sns_publish_intent = new Intent(DiscoverWebActivity.this, DiscoverWebActivity.class);
                    sns_publish_intent.putExtra("title", "发布动态");
                    sns_publish_intent.putExtra("url", "http://sns.portal.example/story/publish");
                    startActivityForResult(sns_publish_intent, SNS_ADD_REQUEST);

                }
            });

        } else {
            btnWebSet.setOnClickListener(listener);
        }

        // For a url ending in /p?x=1, mainurl ends at /p and "&uid=" is appended. A url with no
        // '?' gets "?uid=" instead.
        int i = sourceUrl.indexOf("?");
        mainurl = i > -1 ? sourceUrl.substring(0, i) : sourceUrl;
        if (sourceUrl.contains("http://sns.portal.example")) {// 社区上下文自动补全
            mainurl = "http://sns.portal.example";
        }
        if (i > -1) {
            sourceUrl = sourceUrl + "&uid=" + Account.getUser_Id(this);
        } else {
            sourceUrl = sourceUrl + "?uid=" + Account.getUser_Id(this);
        }

        // Index 0 is used as latitude and index 1 as longitude. They can always be joined with '&'
        // because the uid step has already created a query.
        String[] myLocation = Account.getLocation(this);

        sourceUrl = sourceUrl + "&lat=" + myLocation[0] + "&lon=" + myLocation[1];

        /** webview */
        webView1.setWebChromeClient(webChromeClient);
        // Exposes getTitle to page script as window.local_obj; onPageFinished calls it.
        webView1.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        webView1.setWebViewClient(new MyWebViewClient());
        WebSettings webSettings = webView1.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSaveFormData(false);
        // Appends Config.user_Agent and the app's version name to the default user agent.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + Config.user_Agent
                + SystemUtil.getAppVersionName(this));
        webView1.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                // Only http and https downloads are handed to an external viewer; any other scheme
                // is ignored.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://")))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });
        webView1.loadUrl(sourceUrl);

    }

    private static final int SNS_ADD_REQUEST = 1;
    private static final int SNS_ADD_RESULT = 20;

    /**
     * Handles the three flows this activity starts: the publish page, the picture picker and
     * login.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SNS_ADD_REQUEST:
                if (resultCode == SNS_ADD_RESULT) {
                    webView1.reload();
                }
                break;

            case REQUEST_PICK:
                if (resultCode == RESULT_OK && data != null) {
                    // Each picked path is compressed, then rotated according to its EXIF data, and
                    // all files are uploaded to the stored action address. The outcome is reported
                    // to myhandler.
                    final ArrayList<String> selectedPicture = (ArrayList<String>) data
                            .getSerializableExtra("intent_selected_picture");
                    if (selectedPicture != null && selectedPicture.size() != 0) {
                        ArrayList<File> files = new ArrayList<File>();
                        for (int i = 0; i < selectedPicture.size(); i++) {
                            String _url = FileUtil.compressImage(selectedPicture.get(i));
                            files.add(new File(FileUtil.rotatePictureByExif(_url)));
                        }
                        new FileUtil(myhandler).uploadFiles(jsparams.get("upload_image_action"), files);
                    }
                }
                break;
            // 登录返回后调用js
            case 83:
                // Only result code 8 invokes the stored callback, which receives "uid" and the
                // current user id as two quoted strings.
                if (resultCode == 8) {
                    invokeJavascript(mLoginBack, new String[]{"uid", Account.getUser_Id(DiscoverWebActivity.this)}, false);
                }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret;
        // Back first walks the WebView history and closes the activity only when there is no
        // earlier page. Other keys return false.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView1.canGoBack()) {
            webView1.goBack();
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Shows each page's title as it arrives; message 133 can later replace it with the title read
     * from the page's title element.
     */
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            txtWebTitle.setText(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            if (mProgressBar.getVisibility() == View.GONE)
                mProgressBar.setVisibility(View.VISIBLE);

            // At 100 the bar is hidden and reset to 0, so the next load starts empty. Any lower
            // value makes it visible again first.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
                mProgressBar.setProgress(0);
            } else {
                mProgressBar.setProgress(newProgress);
            }

        }
    };

    /**
     * Shared by the close button and, except on the community root, by the settings button.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int vid = v.getId();
            switch (vid) {
                case R.id.mClose:
                    finish();

                    break;

                case R.id.btnWebSet:
                    Toast.makeText(DiscoverWebActivity.this, "还没有做呢", Toast.LENGTH_SHORT).show();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Created on the main thread, so messages sent from the script thread (133) and from
     * shouldOverrideUrlLoading (150) are handled on the UI thread.
     */
    Handler myhandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                case 2:
                    showLoading();
                    break;
                case 131:
                    // msg.obj is converted to a string and passed as the single quoted argument of
                    // the stored upload_image_cb function.
                    String filenameString = msg.obj.toString();

                    invokeJavascript(jsparams.get("upload_image_cb"), new String[]{filenameString}, false);

                    Toast.makeText(DiscoverWebActivity.this, "上传成功", Toast.LENGTH_LONG).show();
                    shutLoading();
                    break;
                case 132:
                    Toast.makeText(DiscoverWebActivity.this, "上传失败", Toast.LENGTH_LONG).show();
                    shutLoading();
                    break;
                case 133:
                    if (!RuleUtil.isNullOrEmpty(webTitle)) {
                        txtWebTitle.setText(webTitle);
                    }
                    break;
                case 150:
                    // msg.obj is the ShareEntity built from an ihjshare URL.
                    UmengShare.getInstance(DiscoverWebActivity.this).init();
                    ShareEntity shareEntity = (ShareEntity) msg.obj;
                    UmengShare ushare = new UmengShare(DiscoverWebActivity.this);
                    ushare.postShare(shareEntity);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Decodes as UTF-8 and returns an empty string if the decode throws.
     */
    public String urlDecoder(String url) {
        String decoderStr = "";

        try {
            decoderStr = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return decoderStr;
    }

    /**
     * js调用
     */

    public void invokeJavascript(String methodName, String[] params, boolean isObj) {
        // Nothing runs unless MessageWebActivity.isCallbackName accepts the name. When isObj is
        // false each parameter is single-quoted, so the name cb with parameters {"uid","42"}
        // becomes javascript:cb('uid','42'); when isObj is true they are joined unquoted.
        if (!MessageWebActivity.isCallbackName(methodName))
            return;
        String quoteStr = "'";
        if (isObj) {
            quoteStr = "";
        }
        String jscommand = "javascript:" + methodName + "(" + quoteStr;
        if (params.length == 0) {
            jscommand = jscommand + ")";
        } else {
            for (int i = 0; i < params.length; i++) {
                if (i == params.length - 1)
                    jscommand = jscommand + params[i] + quoteStr + ")";
                else
                    jscommand = jscommand + params[i] + quoteStr + "," + quoteStr;
            }

        }

        webView1.loadUrl(jscommand);
    }

    /**
     * Takes the text from '?' onward, splits it on '&' and returns the value after "pName=" in the
     * first piece that contains it. For go?back&sid=5&cb=f the pieces are "?back", "sid=5" and
     * "cb=f", so sid gives "5". The result is null when there is no '?', no '&' or no match.
     */
    private String getParam(String url, String pName) {
        String s = pName + "=";
        String _result = null;
        int _index = url.indexOf("?");
        if (_index >= 0) {
            String _url = url.substring(_index);
            if (_url.indexOf("&") >= 0) {
                String[] _params = _url.split("&");
                for (int i = 0; i < _params.length; i++) {
                    if (_params[i].contains(s)) {
                        _result = _params[i].substring(_params[i].indexOf(s) + s.length());
                        break;
                    }
                }
            }
        }
        return _result;
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * 读取桥文件
         *
         * @return
         */
        private String loadBridge() {
            // Reads the raw bridge resource as UTF-8 on every call, that is once for each finished
            // page.
            return FileUtil.readFileInString(getResources().openRawResource(R.raw.bridge), "UTF-8");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "Overrided URL:" + url);
            Log.d(TAG, "GetURL : " + view.getUrl());
            Log.d(TAG, "Original  URL:" + view.getOriginalUrl());
            // ihjics URLs are sorted by substring, and the first matching branch wins. The method
            // always returns true, so the WebView never navigates on its own; ordinary URLs are
            // loaded explicitly in the final else.
            if (url.startsWith("ihjics")) {
                if (url.contains("upload_image")) {//ihjics://upload/upload_image?action=...&cb=...
                    String durl = urlDecoder(url);
                    if (!RuleUtil.isNullOrEmpty(durl)) {
                        // After decoding, the action is the text between "action=" and the
                        // character before "cb=", which drops the '&', and the callback runs to
                        // the end. So action=X&cb=Y gives X and Y.
                        String jsaction = durl.substring(durl.indexOf("action=") + "action=".length(),
                                durl.indexOf("cb=") - 1);
                        String jscb = durl.substring(durl.indexOf("cb=") + "cb=".length());

                        jsparams.put("upload_image_action", jsaction);
                        jsparams.put("upload_image_cb", jscb);

                        // 自定义的照片选择界面
                        Intent intent = new Intent(DiscoverWebActivity.this, SelectPictureActivity.class);
                        startActivityForResult(intent, REQUEST_PICK);

                    }
                } else if (url.contains("show_toast")) {
                    // Everything after "text=" is decoded and shown in a centred short toast.
                    String text = url.substring(url.indexOf("text=") + 5);
                    try {
                        text = URLDecoder.decode(text, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Toast toast = Toast.makeText(DiscoverWebActivity.this, text, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (url.contains("get_location")) {
                    // 定位只交给社区自己的站点(*.portal.example)
                    String host = Uri.parse(String.valueOf(view.getUrl())).getHost();
                    if (host == null || !host.endsWith(".portal.example"))
                        return true;
                    location_cb_url = url.substring(url.lastIndexOf("=") + 1);
                    LocationClientOption option = new LocationClientOption();
                    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
                    option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
                    // Fixes are requested every 1000 ms until the first one arrives, and the
                    // listener then stops the client.
                    option.setScanSpan(1000);
                    option.setIsNeedAddress(false);
                    mLocationClient.setLocOption(option);
                    mLocationClient.start();
                } else if (url.contains("show_images")) {//ihjics://show/imgs?o=mediaids&i=index&t=sns
                    // The t= value switches mainurl to the community or second-hand root. This
                    // persists, so later refreshes of the error page and later media addresses use
                    // the new root; any other value keeps the current one.
                    String type_url = url.substring(url.indexOf("t=") + "t=".length());
                    if ("sns".equals(type_url)) {
                        mainurl = "http://sns.portal.example";
                    } else if ("sechand".equals(type_url)) {
                        mainurl = "http://sechand.portal.example";
                    }

                    ArrayList<String[]> al = new ArrayList<String[]>();

                    // The ids lie between "o=" and "&i". For o=3,7&i=1&t=sns two pairs are built,
                    // each holding the same media address twice, and the viewer opens at index 1.
                    String str = url.substring(url.indexOf("o=") + 2, url.indexOf("&i"));
                    if (str.contains(",")) {
                        String[] st = str.split(",");
                        for (int i = 0; i < st.length; i++) {
                            String[] strarr = new String[2];
                            strarr[0] = mainurl + "/media/" + st[i] + "?source=1";
                            strarr[1] = mainurl + "/media/" + st[i] + "?source=1";
                            al.add(strarr);
                        }
                    } else {
                        String[] strarry = new String[2];
                        strarry[0] = mainurl + "/media/" + str + "?source=1";
                        strarry[1] = mainurl + "/media/" + str + "?source=1";
                        al.add(strarry);
                    }

                    String index = url.substring(url.indexOf("&i=") + "&i=".length(), url.indexOf("&t="));
                    Intent intent = new Intent(DiscoverWebActivity.this, ImgViewPagerActivity.class);
                    intent.putExtra("al", al);
                    intent.putExtra("index", Integer.parseInt(index));
                    startActivity(intent);
                } else if (url.contains("ihjshare")) {// 分享
                    // Each key is searched in the decoded URL, and its value runs to the next '&'
                    // or to the end. For title=Hi&des=x the '&' sits at position 8, giving "Hi"; a
                    // '&' right after the key gives an empty value.
                    String s = URLDecoder.decode(url);
                    ShareEntity shareEntity = new ShareEntity();
                    String str;
                    if (s.contains("title=")) {
                        str = s.substring(s.indexOf("title="));
                        String title = "";
                        switch (str.indexOf("&")) {
                            case 6:

                                break;
                            case -1:
                                title = str.substring(6);
                                break;
                            default:
                                title = str.substring(6, str.indexOf("&"));
                                break;
                        }
                        shareEntity.setTitle(title);
                    }
                    if (s.contains("imageurl=")) {
                        str = s.substring(s.indexOf("imageurl="));
                        String imageurl = "";
                        switch (str.indexOf("&")) {
                            case 9:

                                break;

                            case -1:
                                imageurl = str.substring(9);
                                break;
                            default:
                                imageurl = str.substring(9, str.indexOf("&"));
                                break;
                        }
                        // A non-empty image address that is not http or https is made absolute
                        // with Config.getUrlHost, adding '/' when it has no leading slash.
                        if (str.indexOf("&") != 9 && !imageurl.startsWith("http://") && !imageurl.startsWith("https://")) {
                            if (imageurl.startsWith("/")) {
                                imageurl = Config.getUrlHost() + imageurl;
                            } else {
                                imageurl = Config.getUrlHost() + "/" + imageurl;
                            }
                        }
                        shareEntity.setImageUrl(imageurl);
                    }
                    if (s.contains("des=")) {
                        str = s.substring(s.indexOf("des="));
                        String content = "";
                        switch (str.indexOf("&")) {
                            case 4:

                                break;
                            case -1:
                                content = str.substring(4);
                                break;
                            default:
                                content = str.substring(4, str.indexOf("&"));
                                break;
                        }
                        shareEntity.setContent(content);
                    }
                    if (s.contains("link=")) {
                        str = s.substring(s.indexOf("link="));
                        String link = "";
                        switch (str.indexOf("&")) {
                            case 5:

                                break;
                            case -1:
                                link = str.substring(5);
                                break;
                            default:
                                link = str.substring(5, str.indexOf("&"));
                                break;
                        }
                        if (str.indexOf("&") != 5 && !link.startsWith("http://") && !link.startsWith("https://")) {
                            if (link.startsWith("/")) {
                                link = Config.getUrlHost() + link;
                            } else {
                                link = Config.getUrlHost() + "/" + link;
                            }
                        }
                        shareEntity.setLink(link);
                    }

                    // Handed to myhandler, which runs the share through UmengShare in case 150.
                    Message msg = new Message();
                    msg.what = 150;
                    msg.obj = shareEntity;
                    myhandler.sendMessage(msg);
                } else if (url.contains("ihjmessage")) {// 给某人发送私信
                    String privateurl = URLDecoder.decode(url);
                    String targetId = "";
                    if (privateurl.contains("uid=")) {
                        // targetId is all of the text after "uid=", including anything that
                        // follows it.
                        targetId = privateurl.substring(privateurl.indexOf("uid=") + "uid=".length());
                    }

                    String user_id = Account.getUser_Id(DiscoverWebActivity.this);
                    // The ids are compared case-insensitively, so the user cannot open a private
                    // message to themselves.
                    if (user_id.toLowerCase().compareTo(targetId.toLowerCase()) == 0) {
                        Toast.makeText(DiscoverWebActivity.this, "sorry,不能给自己发私信", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(DiscoverWebActivity.this, ProviderMessageActivity.class);
                        intent.putExtra("targetId", targetId);
                        startActivity(intent);
                    }
                } else if (url.contains("ihjlogin")) {
                    {
                        // The callback is the text after the last '='; login is started for result
                        // with request code 83.
                        mLoginBack = url.substring(url.lastIndexOf("=") + 1);
                        Intent intent = new Intent(DiscoverWebActivity.this, UserLoginActivity.class);
                        startActivityForResult(intent, 83);
                    }
                }
            } else if (url.startsWith("tel")) {
                final String finalUrl = url;
                // substring(4) drops the "tel:" prefix for the prompt. On confirm, parentheses and
                // hyphens are removed before ACTION_CALL is started.
                dialog = new MyAlertDialog(DiscoverWebActivity.this, "是否拨打 " + url.substring(4) + " 电话？");
                dialog.setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String number = finalUrl;
                        if (number.indexOf("(") > -1)
                            number = number.replace("(", "");
                        if (number.indexOf(")") > -1)
                            number = number.replace(")", "");
                        if (number.indexOf("-") > -1)
                            number = number.replace("-", "");
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                        startActivity(intent);
                    }
                });
                dialog.setOnNegativeListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else if (url.contains("go?back")) {
                // sid and cb go back to the caller with SNS_ADD_RESULT and this activity closes;
                // for SNS_ADD_REQUEST the caller reloads its page.
                String sid = getParam(url, "sid");
                String cb = getParam(url, "cb");

                Intent addIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("sid", sid);
                bundle.putString("cb", cb);
                addIntent.putExtras(bundle);
                setResult(SNS_ADD_RESULT, addIntent);
                finish();
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * onPageFinished 提取页面标题并注入桥文件
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // 从网页源码中提取页面标题:方法回调
            view.loadUrl("javascript:window.local_obj.getTitle(" + "document.getElementsByTagName('title')[0].innerHTML);");

            String script = loadBridge();
            view.loadUrl("javascript:" + script);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);
            // Shows the bundled error page; its file: url makes the next pull-to-refresh load
            // mainurl.
            view.loadUrl("file:///android_asset/error.html");

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any location request still running so the listener does not call into a destroyed
        // activity.
        mLocationClient.stop();
    }

    /**
     * getTitle is called from page script on a WebView thread, so it only stores the title and
     * leaves the UI change to myhandler.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void getTitle(String title) {
            // 提取页面标题
            if (!RuleUtil.isNullOrEmpty(title)) {
                webTitle = title;

            }
            // Sent even for an empty title; case 133 then keeps the current title.
            myhandler.sendEmptyMessage(133);// 切回ui线程

        }

    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // Builds text such as {lat:31.2,lon:121.5}, which invokeJavascript passes as one
                // quoted string. The client is stopped first, so each start answers only once.
                StringBuffer sb = new StringBuffer(256);
                sb.append("{");
                sb.append("lat:");
                sb.append(lat);
                sb.append(",lon:");
                sb.append(lon);
                sb.append("}");
                mLocationClient.stop();
                invokeJavascript(location_cb_url, new String[]{sb.toString()}, false);

                // A fix with a zero latitude or longitude is not saved, so the stored location
                // that setViewAction appends keeps its last non-zero value.
                if (lat != 0 && lon != 0)
                    Account.saveLocation(DiscoverWebActivity.this, lat, lon);
            }
        }

    }

}
