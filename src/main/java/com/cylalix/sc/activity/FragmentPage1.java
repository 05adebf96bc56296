/*
 * Builds the home tab. Ad records read from a local table are split by position into a top banner,
 * two icon grids, a three-image row and a bottom banner, and each ad click goes through
 * setOnClickAd to a web page, a provider page, a login screen or another tab. onActivityCreated
 * wires the adapters and listeners, shows the cached ads, starts a remote sync and starts a
 * location request that stops after its first fix; the coordinates it gets feed later syncs.
 * Network replies come back as messages on mhandler, and results of started activities, including
 * scanned codes, come back through onActivityResult. refresh redraws the banners at most once per
 * ten minutes.
 */
package com.cylalix.sc.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.banner.widget.Banner.base.BaseBanner;
import com.flyco.banner.widget.LoopViewPager.LoopViewPager;
import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseFragment;
import com.cylalix.sc.adapter.GridViewMiddleAdapter;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.SimpleImageBanner;
import com.cylalix.sc.db.HomeDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.AdModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.HomeSDK;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.StatusCode;
import com.cylalix.sc.util.ViewFindUtils;
import com.tencent.stat.StatService;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements MainActivity.OnMainListener so the host activity can call onMainAction when this tab
 * is shown or left.
 */
public class FragmentPage1 extends BaseFragment implements  MainActivity.OnMainListener{

	/**
	 * Also used as the page name for all three analytics page trackers in onResume, onPause and
	 * onMainAction.
	 */
	private final static String TAG="FragmentPage1";
	private ImageButton btnTab1TitleLeft;//左上，扫一扫
	private ImageButton btnTab1TitleRight;//右上，我的二维码
	/**
	 * Handler case whose msg.obj is an Integer index into list_top; it acts like a click on that
	 * top banner page.
	 */
	private static final int VIEWPAGER_ONCLICK = 4;
	/**
	 * Used only as the request code when setOpenProvider opens a followed provider's message
	 * screen.
	 */
	private static final int OPEN_PROVIDER_SUCCESS = 5;
	private static final int GET_LOCATION_SUCCESS = 7;
	/**
	 * Handler case whose msg.obj is an Integer index into list_bottom; it acts like a click on
	 * that bottom banner page.
	 */
	public static final int AD_BOTTOM_ONCLICK = 10;
	/**
	 * Handler case whose msg.obj is a provider id String that is opened through setOpenProvider.
	 */
	public static final int OPEN_PROVIDER_SUCCESS_INFO = 8;
	/**
	 * Handler case whose msg.obj is a list of ProviderModel that is shown in
	 * ProviderSelectActivity for the user to pick one.
	 */
	public static final int OPEN_PROVIDER_SUCCESS_LIST = 9;
	/**
	 * Set in onAttach by a cast, so the host must be a MainActivity or a ClassCastException is
	 * thrown. Every intent, database and SDK call here uses it as the Context.
	 */
	private MainActivity mainActivity;
	
	private SimpleImageBanner sib, siBottom;	
	private TextView txtBottomTitle;
	
	private GridView mGridView_middle;
	private GridViewMiddleAdapter gridViewMiddleAdapter;

	private LinearLayout home_middle2;
	private SimpleDraweeView ivMiddle1;
	private SimpleDraweeView ivMiddle2;
	private SimpleDraweeView ivMiddle3;
	
	/**
	 * Replaced whole by updateHome, and only when the new data holds at least one top ad, so an
	 * empty result keeps the previous banner.
	 */
	List<AdModel> list_top = new ArrayList<AdModel>();//顶部banner广告图片集合
	
	/**
	 * Passed to gridViewMiddleAdapter in onActivityCreated; updateHome clears and refills this
	 * same object instead of assigning a new one.
	 */
	List<AdModel> list_middle = new ArrayList<AdModel>();//中部广告图片集合
	
	List<AdModel> list_middle2 = new ArrayList<AdModel>();//中部按钮集合
	
	List<AdModel> list_middleExt = new ArrayList<AdModel>();//番外广告图片集合
	
	
	List<AdModel> list_bottom = new ArrayList<AdModel>();//底部广告图片集合
	
	/**
	 * Time of the last banner redraw in milliseconds since the epoch. It is set in
	 * onActivityCreated and advanced by refresh.
	 */
	private long middle_refresh = 0;//  单位时间更新一次
	/**
	 * 10*60*1000 = 600000 ms, which is ten minutes.
	 */
	private int refresh_time = 10*60*1000;//刷新时间间隔，毫秒
	
	//定位器有关
	private LocationClient mLocationClient;
	private LocationClientOption option;
	
	/**
	 * Stays 0.0 until the first location fix, so a sync started before that sends 0.0 and 0.0.
	 */
	private double lat = 0.0;
	private double lon = 0.0;

	private GridViewMiddleAdapter gridViewMiddleAdapterExt;
	private GridView mGridView_middleExt;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only looks up views here. Adapters, listeners and data are attached in
		// onActivityCreated, after mainActivity has been set.
		View view = inflater.inflate(R.layout.fragment_1, container, false);
		btnTab1TitleLeft = (ImageButton)view.findViewById(R.id.btnTab1TitleLeft);
		btnTab1TitleRight = (ImageButton)view.findViewById(R.id.btnTab1TitleRight);
		
		sib = ViewFindUtils.find(view, R.id.convenientBanner);
		siBottom = ViewFindUtils.find(view, R.id.bottomBanner);
		txtBottomTitle = (TextView)view.findViewById(R.id.txtBottomTitle);
		mGridView_middle = (GridView)view.findViewById(R.id.middle_gridview);

		home_middle2 = (LinearLayout)view.findViewById(R.id.home_middle2);
		home_middle = (LinearLayout)view.findViewById(R.id.home_middle);
		ivMiddle1 = (SimpleDraweeView)view.findViewById(R.id.ivMiddle1);
		ivMiddle2 = (SimpleDraweeView)view.findViewById(R.id.ivMiddle2);
		ivMiddle3 = (SimpleDraweeView)view.findViewById(R.id.ivMiddle3);
		home_middle_ext = (LinearLayout)view.findViewById(R.id.home_middle_ext);
		mGridView_middleExt = (GridView)view.findViewById(R.id.middle_gridview_ext);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Starting the clock here means that onResume calls refresh soon after creation, which
		// does not redraw the banners that refreshHome just drew.
		middle_refresh = System.currentTimeMillis();
		
		// Both adapters are bound to the list fields themselves. This is why updateHome fills
		// list_middle and list_middleExt in place and then calls notifyDataSetChanged.
		gridViewMiddleAdapter = new GridViewMiddleAdapter(mainActivity, list_middle);
		mGridView_middle.setAdapter(gridViewMiddleAdapter);		

		gridViewMiddleAdapterExt = new GridViewMiddleAdapter(mainActivity, list_middleExt);
		mGridView_middleExt.setAdapter(gridViewMiddleAdapterExt);
		
		
		// Draws cached ads from the local table at once, then asks the server for new ones.
		refreshHome(true);
		
		//注册各个按钮的事件
		btnTab1TitleLeft.setOnClickListener(btnClickListener);
		btnTab1TitleRight.setOnClickListener(btnClickListener);
		
		ivMiddle1.setOnClickListener(btnClickListener);
		ivMiddle2.setOnClickListener(btnClickListener);
		ivMiddle3.setOnClickListener(btnClickListener);
		
		
	/*
	 * 定位器相关	
	 */
		mLocationClient = new LocationClient(mainActivity);
		// A new listener is made for each created view, so its isFirst flag starts true again each
		// time.
		mLocationClient.registerLocationListener( new FragmentLocationListener());
		option = new LocationClientOption();
		// 设置定位模式 高精度
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 返回的定位结果是百度经纬度
		option.setCoorType("bd09ll");
		// Asks for a fix every 5000 ms. The listener stops the client after the first non-null
		// location, so the repeat only matters until then.
		option.setScanSpan(5000);
		option.setIsNeedAddress(false);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
		
	}

////////////////////////////////////////////////////////////////////////////////
	/**
	 * 启动刷新
	 * @param checkRemote 是否从远程更新
	 */
	
	public void refreshHome(Boolean checkRemote){		
		// Rows with position TRUE_WORD are excluded, and rows come back highest weight first. The
		// empty argument array means the query has no placeholders.
		List<AdModel> ads = HomeDBManager.getInstance(mainActivity).find("select * from tb_ad where position!='TRUE_WORD' order by weight desc", new String[]{});
		// When the local table holds no ads, the screen keeps whatever it showed before. Nothing
		// is cleared.
		if(!RuleUtil.isNullOrEmpty(ads))
			updateHome(ads);
		// Only the call from onActivityCreated passes true. The handler's reply path passes false,
		// so a finished sync rereads the table without starting another sync.
		if(checkRemote)
			syncHome();		
	}
	/**
	 * 同步更新所有广告
	 */
	
	public void syncHome(){
		// With no network only a toast is shown, and the cached ads stay on screen.
		if (!NetUtil.checkNet(mainActivity)) {
			Toast.makeText(mainActivity,
					StatusCode.getMsg(StatusCode.NoNetWork),
					Toast.LENGTH_SHORT).show();
		}else{
			// The reply arrives later on mhandler. Case 101 with arg1 == 1 then rereads the local
			// table through refreshHome(false).
			HomeSDK.getInstance(mainActivity, mhandler).getHome(lat,lon);
		}
		
	}
	
	 /**
	  * 更新各个控件的内容
	  * @param ads
	  */
	
	private void updateHome(List<AdModel> ads){
		if(ads!=null&&ads.size()>0){
			list_middle.clear();
			list_middle2.clear();
			list_middleExt.clear();
			List<AdModel> list_top_temp = new ArrayList<AdModel>();
			List<AdModel> list_bottom_temp = new ArrayList<AdModel>();
			// Example: after ids 12 and 34 the string is "12,34,". An ad with id 3 is then checked
			// as ",3," against ",12,34,", which does not match, so a shorter id that is the start
			// or end of another id is not taken for a duplicate.
			String list_top_id = "";
			String list_middle_id = "";
			String list_middle2_id = "";
			String list_middle3_id = "";
			String list_bottom_id = "";
			int i = 0;
			for (AdModel ad : ads) {
				if("top_ads".equals(ad.getPosition())){
					// Ids already taken for a position are kept in a comma-joined string. An ad is
					// skipped when that string already holds its whole id, so the first copy in
					// query order (highest weight) is the one kept.
					if((","+list_top_id).indexOf(","+ad.getAd_id()+",") >= 0)
						continue;
					list_top_temp.add(ad);
					list_top_id = list_top_id + ad.getAd_id() + ",";
				}else if("middle_icons".equals(ad.getPosition())){
					if((","+list_middle_id).indexOf(","+ad.getAd_id()+",") >= 0)
						continue;
					// Counts only distinct middle_icons ads, because a duplicate has already been
					// skipped above. The grid therefore gets at most the first ten by weight; the
					// eleventh and later are dropped.
					i++;
					if(i>10)
						continue;
					list_middle.add(ad);
					list_middle_id = list_middle_id + ad.getAd_id() + ",";
				}else if("middle_icons2".equals(ad.getPosition())){
					if((","+list_middle2_id).indexOf(","+ad.getAd_id()+",") >= 0)
						continue;
					list_middle2.add(ad);
					list_middle2_id = list_middle2_id + ad.getAd_id() + ",";
				}else if("middle_icons3".equals(ad.getPosition())){
					if((","+list_middle3_id).indexOf(","+ad.getAd_id()+",") >= 0)
						continue;
					list_middleExt.add(ad);
					list_middle3_id = list_middle3_id + ad.getAd_id() + ",";
				}else if("bottom_cells".equals(ad.getPosition())){
					if((","+list_bottom_id).indexOf(","+ad.getAd_id()+",") >= 0)
						continue;
					list_bottom_temp.add(ad);
					list_bottom_id = list_bottom_id + ad.getAd_id() + ",";
				}
			}
			if(list_top_temp.size() > 0)
				list_top = list_top_temp;
			if(list_bottom_temp.size() > 0)
				list_bottom = list_bottom_temp;
			// The rows already come ordered by weight. Collections.sort is stable, so ads with
			// equal weight keep their query order.
			Collections.sort(list_top,new MyComparator());
			Collections.sort(list_middle,new MyComparator());
			Collections.sort(list_middle2,new MyComparator());
			Collections.sort(list_middleExt,new MyComparator());
			Collections.sort(list_bottom,new MyComparator());
			
			// Each update_* reads its list field, so the lists must be filled and sorted before
			// these calls.
			update_top();
			update_middle();			
			update_middle2();			
			update_middleExt();			
			update_bottom();
		}		
	}
////////////////////////////////////////////////////////////////////////////////
/**
 * 更新顶部控件的内容	
 */
	private void update_top(){
		if(list_top != null){
			WindowManager wm = mainActivity.getWindowManager();
			// Example: a display 1080 pixels wide gives a banner height of (int)(3*1080/8)+1 =
			// 405+1 = 406, a fixed 3:8 ratio to the width.
			float width = wm.getDefaultDisplay().getWidth();
			sib.getLayoutParams().height = (int)(3*width/8)+1;
			sib.requestLayout();
			if(list_top.size() > 0){
				//START image banner
				sib.setSource(list_top);
				// With one page the auto-scroll delay is set very long and swiping is turned off,
				// so the single image stays still. With two or more, swiping is on and it scrolls
				// every 3 delay units.
				if (list_top.size() <= 1) {					
					sib.setDelay(500000);
					LoopViewPager lp = (LoopViewPager) sib.getViewPager();
					lp.setNoScroll(true);
				}else{		
					sib.setDelay(3);
					LoopViewPager lp = (LoopViewPager) sib.getViewPager();
					lp.setNoScroll(false);
				}
				sib.startScroll();		
				sib.goOnScroll2();
				// The click handler reads the list_top field when the click happens, so after
				// updateHome replaces the list, the index refers to the new list.
				sib.setOnItemClickL(new BaseBanner.OnItemClickL() {
					@Override
					public void onItemClick(int position) {						
						setOnClickAd(list_top.get(position));
					}
				});				
				//END image banner
			}
		}
	}
	/**
	 * 更新中部三个按钮的内容
	 */
	private void update_middle2(){
		if(list_middle2 != null){
			WindowManager wm = mainActivity.getWindowManager();
			float width = wm.getDefaultDisplay().getWidth();
			// Example: width 1080 gives (int)(5*1080/16)+2 = (int)337.5+2 = 339 pixels.
			home_middle2.getLayoutParams().height = (int)(5*width/16)+2;
			home_middle2.requestLayout();			
			if(list_middle2.size() > 0){				
				// The tag is what btnClickListener reads on a click. With fewer than three ads,
				// the later views keep their old tag and image, and a view that never got a tag
				// ignores clicks.
				ivMiddle1.setTag(list_middle2.get(0));//记下对应的ad
				ivMiddle1.setImageURI(Uri.parse(Config.getUrlHost() + list_middle2.get(0).getPic_url()));
				if(list_middle2.size() > 1){
					ivMiddle2.setTag(list_middle2.get(1));//记下对应的ad
					ivMiddle2.setImageURI(Uri.parse(Config.getUrlHost() + list_middle2.get(1).getPic_url()));
				}
				if(list_middle2.size() > 2){
					ivMiddle3.setTag(list_middle2.get(2));//记下对应的ad
					ivMiddle3.setImageURI(Uri.parse(Config.getUrlHost() + list_middle2.get(2).getPic_url()));
				}
			}
		}			
	}

/**
 * 更新中部控件的内容	
 */
	
	private void update_middle(){
		// Hides the whole block when there are no middle icons, so the empty grid takes no space.
		if(list_middle.size()<=0)
			home_middle.setVisibility(View.GONE);
		else
			home_middle.setVisibility(View.VISIBLE);
			
		// Needed because list_middle was changed in place while the adapter still holds it.
		gridViewMiddleAdapter.notifyDataSetChanged();		
		// A new listener replaces the old one on each update. It looks up the clicked position in
		// list_middle when the click happens.
		mGridView_middle.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					AdModel adMiddle = list_middle.get(position);
					setOnClickAd(adMiddle);
			}
		});
	}	
	private LinearLayout home_middle;
	private LinearLayout home_middle_ext;
	
/**
 * 更新中部广场控件的内容	
 */
	
	private void update_middleExt(){
		// Same rule as update_middle, applied to the middle_icons3 grid.
		if ((list_middleExt == null || list_middleExt.size() == 0)) 
			home_middle_ext.setVisibility(View.GONE);
		else
			home_middle_ext.setVisibility(View.VISIBLE);
		
		gridViewMiddleAdapterExt.notifyDataSetChanged();		
		mGridView_middleExt.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					AdModel adMiddle = list_middleExt.get(position);
					setOnClickAd(adMiddle);
			}
		});
	}	

/**
 * 更新底部控件的内容	
 */
	private void update_bottom(){
		if(list_bottom != null){
			WindowManager wm = mainActivity.getWindowManager();
			float width = wm.getDefaultDisplay().getWidth();
			
			// Example: width 1080 gives (int)((1080-22)*5/16)+1 = (int)330.625+1 = 331 pixels; 22
			// pixels come off the width before the 5:16 ratio is applied.
			siBottom.getLayoutParams().height = (int)((width - 22)*5/16)+1;
			siBottom.requestLayout();			
			if(list_bottom.size() > 0){
				// The section title comes from the first bottom ad, which after sorting is the
				// heaviest one.
				txtBottomTitle.setText(list_bottom.get(0).getPosition_name());				
				//START image banner			
				siBottom.setSource(list_bottom);
				// Same still-or-scrolling rule as the top banner, but with a 5 unit delay when
				// there are several pages.
				if (list_bottom.size() <= 1) {
					siBottom.setDelay(500000);
					LoopViewPager lp = (LoopViewPager) siBottom.getViewPager();
					lp.setNoScroll(true);
				}else{
					siBottom.setDelay(5);
					LoopViewPager lp = (LoopViewPager) siBottom.getViewPager();
					lp.setNoScroll(false);
				}				
				siBottom.startScroll();		
				siBottom.goOnScroll2();				
				siBottom.setOnItemClickL(new BaseBanner.OnItemClickL() {
					@Override
					public void onItemClick(int position) {						
						setOnClickAd(list_bottom.get(position));
					}
				});				
				//END image banner
			}
		}
	}
	
	/**
	 * 按钮点击事件
	 */
	View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();

			switch (id) {
			case R.id.btnTab1TitleLeft: {
				// The scan result comes back to onActivityResult with result code 110 and the text
				// in the "result" extra.
				Intent intent = new Intent();
				intent.setClass(mainActivity, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent,1);
				break;
			}
			case R.id.btnTab1TitleRight:{
				Intent intent = new Intent(mainActivity,MyQRCodeActivity.class);
				startActivity(intent);
				break;
			}	
			case R.id.ivMiddle1:
			case R.id.ivMiddle2:
			case R.id.ivMiddle3:
				if(v.getTag() != null){
					AdModel adMiddle = (AdModel)v.getTag();
					setOnClickAd(adMiddle);
				}
				break;
			}

		}
	};


	/**
	 * Receives replies from HomeSDK and ProviderSDK as well as the click cases. Message codes
	 * without a case here are passed on to the base Handler and do nothing.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Raw code for a finished home sync. Only arg1 == 1 redraws; any other arg1 leaves the
			// screen unchanged.
			case 101:
				if (msg.arg1 == 1) {
					refreshHome(false);
				}
				break;
			case VIEWPAGER_ONCLICK:
				if (msg.obj != null) {
					int position = (Integer) msg.obj;
					setOnClickAd(list_top.get(position));
				}
				break;	
			case AD_BOTTOM_ONCLICK:
				if (msg.obj != null) {
					int position = (Integer)msg.obj;
					setOnClickAd(list_bottom.get(position));
				}
				break;				
			// Raw code for a provider fetched by onActivityResult after a scan; msg.obj carries
			// the ProviderModel.
			case 118:{//获取服务信息
				if(msg.obj != null){
					ProviderModel pm = (ProviderModel)msg.obj;
					goToProvider(pm);
					
				}
				break;
			}
			case OPEN_PROVIDER_SUCCESS_INFO:{
				String pid = (String)msg.obj;
				setOpenProvider(pid);
				break;
			}
			case OPEN_PROVIDER_SUCCESS_LIST:{
				// Request code 30 matches the case 30 below. That case reads the chosen "pid" and
				// opens that provider.
				List<ProviderModel> list = (ArrayList<ProviderModel>)msg.obj;
				Intent intent = new Intent();
				intent.setClass(mainActivity, ProviderSelectActivity.class);
				intent.putExtra("list", (Serializable)list);
				startActivityForResult(intent, 30);
				break;
			}
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code. Each child activity marks what it
		// returned by its own result code.
		switch(resultCode){
		case 110:
			Bundle bundle = data.getExtras();
			String strResult = bundle.getString("result");
			if (RuleUtil.isValidUrl(strResult)) {
				// Scanned links under the app host's "/p/" path name a provider; any other valid
				// URL opens in the web view with an empty title.
				if(strResult.startsWith(Config.getUrlHost() + "/p/")){
					if(!Account.isLogin(mainActivity)){
						Intent intentlogin = new Intent(
								mainActivity,
								UserLoginActivity.class);
						startActivityForResult(
								intentlogin,
								1);
						break;
					} 						
					// Example: for a host H, "H/p/abc?x=1" gives pid "abc", and "H/p/abc" with no
					// query also gives "abc".
					int pidStart = (Config.getUrlHost() + "/p/").length();
					int queryStart = strResult.indexOf("?");
					String pid;
					if (queryStart > 0)
						pid = strResult.substring(pidStart, queryStart);
					else
						pid = strResult.substring(pidStart);
					String uid = Account.getUser_Id(mainActivity);
					ProviderModel pm = ProviderDBManager.getInstance(
							mainActivity).findProviderInfo(uid, pid);
					// A provider found in the local table opens at once. Otherwise it is fetched,
					// and the reply comes back as handler case 118, which calls goToProvider.
					if (pm != null) {
						goToProvider(pm);
						break;
					}
					new ProviderSDK(mainActivity, mhandler).getProvider(pid);
				} else {
					Intent adintent = new Intent(mainActivity,
							MessageWebActivity.class);
					adintent.putExtra("title", "");
					adintent.putExtra("url", strResult);
					startActivity(adintent);
				}
			}
			break;
		case 123:
			// Result codes 123, 124, 125 and 20 are forwarded to MainActivity as codes 7, 6, 8 and
			// 12; code 20 also forwards the returned intent.
			mainActivity.transfermsg(7);
			break;
		case 124:
			mainActivity.transfermsg(6);
			break;
		case 125:
			mainActivity.transfermsg(8);
			break;
		case 20:
			mainActivity.transfermsg(12,data);
			break;
		case 30:
			String pid = data.getStringExtra("pid");
			ProviderModel pmodel = ProviderDBManager.getInstance(mainActivity).findProviderInfo(Account.getUser_Id(mainActivity), pid);
			// Same choice as goToProvider for a followed provider. A provider missing from the
			// local table goes to the message screen with the chosen pid.
			if(pmodel != null && "service_link".equals(pmodel.getType())){
				Intent intent = new Intent(mainActivity,
						MessageWebActivity.class);
				intent.putExtra("title", pmodel.getNickname());
				intent.putExtra("url", pmodel.getParam());
				intent.putExtra("pid", pmodel.getPid());
				startActivityForResult(intent, 1);
			}else{
				Intent intent = new Intent(mainActivity,ProviderMessageActivity.class);
				intent.putExtra("pid", pid);
				startActivityForResult(intent, 1);
			}			
			break;
		}
	}

	public void goToProvider(ProviderModel pm){
		// pm must not be null, because its follow flag is read before any check. A follow value of
		// 0 means the detail page is shown, and any other value opens the provider itself.
		if(pm.getFollow()==0){
			Intent intent = new Intent(mainActivity,ProviderDetailActivity.class);
			Bundle bund = new Bundle();
			bund.putSerializable("pm", pm);
			intent.putExtras(bund);
			startActivityForResult(intent,
					1);				
		}else{
			// Providers of type service_link open their param value as a web page; all others open
			// the message screen.
			if(pm != null && "service_link".equals(pm.getType())){
				Intent intent = new Intent(mainActivity,MessageWebActivity.class);
				intent.putExtra("title", pm.getNickname());
				intent.putExtra("url", pm.getParam());
				intent.putExtra("pid", pm.getPid());
				startActivityForResult(intent,
						1);
			}else{
				Intent intent = new Intent(mainActivity,ProviderMessageActivity.class);
				intent.putExtra("pid", pm.getPid());
				startActivityForResult(intent,
						1);
			}			
		}
	}
	
	/**
	 * 广告点击事件
	 * @param adTemp
	 */
	public void setOnClickAd(AdModel adTemp){
		String adLink = adTemp.getLink();
		String type = adTemp.getLink_type();
		// Every branch needs a non-empty, non-null link. An ad whose link type is not url, service
		// or function does nothing when clicked.
		if ("url".equals(type) && !"".equals(adTemp.getLink()) && adLink != null) {			
			// Links on the nearby portal open with an empty title and without waiting for a
			// result. Other URL ads carry their own title and pid "0".
			if(adLink.indexOf("http://nearby.portal.example") > -1){	
				Intent adintent = new Intent(mainActivity,
						MessageWebActivity.class);
				adintent.putExtra("title", "");
				adintent.putExtra("url", adLink);
				startActivity(adintent);	
			}else{
				Intent adintent_sechand = new Intent(mainActivity,
						MessageWebActivity.class);
				adintent_sechand.putExtra("title", adTemp.getTitle());
				adintent_sechand.putExtra("url", adLink);
				adintent_sechand.putExtra("pid", "0");
				startActivityForResult(adintent_sechand, 1);
			}
		} else if ("service".equals(type) && !"".equals(adTemp.getLink()) && adLink != null) {
			if (!Account.isLogin(mainActivity)) {
				Intent intentlogin = new Intent(mainActivity,UserLoginActivity.class);
				startActivityForResult(intentlogin, 1);
			} else {
				// Example: a link ending "detail?id=42" gives the pid "42" from the text after the
				// first "id=". A category link passes the text after "title=" to ProviderSDK as
				// the category.
				if(adLink.contains("detail")){
					adLink = adLink.substring(adLink.indexOf("id=") + 3);
					setOpenProvider(adLink);
				}else if(adLink.contains("category")){
					String c = adLink.substring(adLink.indexOf("title=") + 6);
					new ProviderSDK(mainActivity, mhandler).getProvidersProperty(Account.getUser_Id(mainActivity), c);
				}				 
			}
		} else if ("function".equals(type) && !"".equals(adTemp.getLink()) && adLink != null) {	

				// Only this exact link opens the true-words screen. Every other function link is
				// matched below by substring, in order, and the first match wins.
				if("ihjics://truthwords".equals(adTemp.getLink())){
					if(Account.isLogin(mainActivity)){
						Intent intent=new Intent(mainActivity,TrueWordActivity.class);
						startActivity(intent);			
					}else{
						Intent intentlogin = new Intent(mainActivity,UserLoginActivity.class);
						startActivityForResult(intentlogin, 1);
					}
				
				}else if (adLink.contains("index_service")) {
					openService(adLink);
				} else if (adLink.contains("index_sns")) {
					openSns(adLink);
				} else if (adLink.contains("index_my")) {
					openMy();
				} else if (adLink.contains("index_message")) {
					openMessage();
				} else if (adLink.contains("user_center")) {
					// Settings open without login. The other user center actions need login and do
					// nothing when the user is logged out.
					if(adLink.contains("action=setting")){
						Intent intent_setting = new Intent(mainActivity, SettingActivity.class);
						startActivity(intent_setting);
					}else if(Account.isLogin(mainActivity)){
						openUserCenter(adLink);					
					}
				}			
			}
	}
	
	private void setOpenProvider(final String pid){
		final String uid = Account.getUser_Id(mainActivity);
		// This request is sent on every open, before the local lookup, whether or not the provider
		// is cached.
		new ProviderSDK(mainActivity, mhandler).getProviderLogRecord(uid, pid);		
		
		final ProviderModel locpm = ProviderDBManager.getInstance(mainActivity).findProviderInfo(Account.getUser_Id(mainActivity), pid);
		// Only a cached provider with follow == 1 opens directly. An unknown or unfollowed one
		// goes to the detail page.
		if(locpm != null&&locpm.getFollow() == 1){
			if("service_link".equals(locpm.getType())){
				Intent intent = new Intent(mainActivity,MessageWebActivity.class);
				intent.putExtra("title", locpm.getNickname());
				intent.putExtra("url", locpm.getParam());
				intent.putExtra("pid", locpm.getPid());
				startActivityForResult(intent, 1);
			}else{
				Intent intent = new Intent(mainActivity,ProviderMessageActivity.class);
				intent.putExtra("pid",pid);
				startActivityForResult(intent, OPEN_PROVIDER_SUCCESS);
			}
			
		}else{
			// Reuses the cached model when there is one, so the detail page gets its stored
			// fields. Otherwise it gets a new model that holds only the pid.
			ProviderModel pm = locpm;
			if(pm == null)
				pm = new ProviderModel();
			pm.setPid(pid);
			Intent intent = new Intent(mainActivity,ProviderDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("pm", pm);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}		
	}
	/**
	 * Sorts by weight, highest first. Example: weights 5 and 9 give compare = 9-5 = 4 > 0, so the
	 * ad weighing 9 comes first.
	 */
	class MyComparator implements Comparator{
		@Override
		public int compare(Object o1, Object o2) {
			AdModel obj1 = (AdModel) o1;
			AdModel obj2 = (AdModel) o2;
			return obj2.getWeight() - obj1.getWeight();
		}				
	}

	public class FragmentLocationListener implements BDLocationListener {
		private boolean isFirst = true;
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The fix is kept in lat and lon for the next syncHome and is also saved through
			// Account. Stopping the client here ends the repeating 5000 ms requests.
			if (location != null) {
				lat = location.getLatitude();
				lon = location.getLongitude();
				mLocationClient.stop();
				Account.saveLocation(mainActivity,lat,lon);
			}
			// Runs once per listener, on the first callback, even when that callback has no
			// location. This lets MainActivity get its code 3 whether or not a fix was found.
			if(isFirst){
				Message msg = new Message();
				msg.what = GET_LOCATION_SUCCESS;
				mhandler.sendMessage(msg);
				isFirst = false;
				mainActivity.setMessage(3);
			}
		}
	}

	/**
	 * 接口函数
	 */
	@Override
	public void onMainAction(String action) {
		// "umeng" means the tab is being left and page tracking ends. Any other action starts
		// tracking and tries a throttled banner redraw.
		if(action.compareTo("umeng") == 0){
			MobclickAgent.onPageEnd(TAG);
		}else{
			MobclickAgent.onPageStart(TAG);
			refresh();
		}
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		this.refresh();
		// Page tracking runs only when MainActivity reports this tab as the current one, so
		// resuming while another tab is shown is not counted here.
		if (MainActivity.curFragmentPage == 1 ) {
			// 友盟统计有关
			MobclickAgent.onPageStart(TAG);
			// TalkingData页面统计
			TCAgent.onPageStart(mainActivity, TAG);
			// 腾讯mta，页面统计
			StatService.trackBeginPage(mainActivity, TAG);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		if (MainActivity.curFragmentPage == 1 ) {
			// 友盟统计有关
			MobclickAgent.onPageEnd(TAG);
			// TalkingData页面统计
			TCAgent.onPageEnd(mainActivity, TAG);
			// 腾讯mta，页面统计
			StatService.trackEndPage(mainActivity, TAG);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onActivityCreated starts a new client for each new view
		mLocationClient.stop();
	}
	
	private  void refresh() {
		long _nowTime =  System.currentTimeMillis();
		// Example: with middle_refresh set at time t, a resume at t+5 min does nothing and one at
		// t+11 min redraws. Only the two banners are rebuilt, from the lists in memory; no
		// database or network read is made.
		if((_nowTime - this.middle_refresh) > this.refresh_time){
			this.middle_refresh = _nowTime;
			this.update_top();	
			this.update_bottom();
		}
	}	
	/*********************
	 * 服务功能
	 */	
	private void openService(String url) {
		// The detail action needs login and a non-empty param and user id. If any is missing,
		// nothing opens.
		if (url.contains("action=detail")) {
			if (Account.isLogin(mainActivity)){
				String _param = getParam(url, "param");				
				if (!RuleUtil.isNullOrEmpty(_param)
						&& !RuleUtil.isNullOrEmpty(Account
								.getUser_Id(mainActivity))) {
					
					ProviderModel _pm = ProviderDBManager.getInstance(mainActivity).findProviderInfo(Account.getUser_Id(mainActivity), _param);
					if (_pm != null&&_pm.getFollow() == 1) {
						if ("service_link".equals(_pm.getType())) {
							Intent intent = new Intent(mainActivity, MessageWebActivity.class);
							intent.putExtra("title", _pm.getNickname());
							intent.putExtra("url", _pm.getParam());
							intent.putExtra("pid", _param);
							startActivityForResult(intent, 1);
						} else {
							Intent intent = new Intent(mainActivity, ProviderMessageActivity.class);
							intent.putExtra("pid", _param);
							startActivityForResult(intent, 1);
						}
					} else {
						// Unlike setOpenProvider, this always passes a new model holding only the
						// pid, even when the provider is in the local table but not followed.
						ProviderModel _pm1 = new ProviderModel();
						_pm1.setPid(_param);
						Intent _intent = new Intent(mainActivity,ProviderDetailActivity.class);
						Bundle _bund = new Bundle();
						_bund.putSerializable("pm", _pm1);
						_intent.putExtras(_bund);
						startActivityForResult(_intent,1);
					}
				}	
				
			}
		} else if(url.contains("action=add")){
			if(Account.isLogin(mainActivity)){
				Intent _intent = new Intent(mainActivity, ProviderSelectActivity.class);
				startActivityForResult(_intent, 2);
			}
		}else{
			// Links with no recognised action switch to tab page 2.
			mainActivity.showFragmentPage(2);
		}
	}
	/*********************
	 * 社区功能
	 */	
	private void openSns(String url) {
		if (url.contains("action=publish")) {
			if (Account.isLogin(mainActivity)) {
				String publishUrl = "http://sns.portal.example/story/publish";
				String param = getParam(url,"param");
				if (param != null && !"".equals(param)) {
					try {
						// The param is URL-encoded, so for example "a b" is sent as "?param=a+b".
						publishUrl = publishUrl + "?param="	+ URLEncoder.encode(param, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, "publishUrl: " + publishUrl);					
				Intent sns_publish_intent = new Intent(mainActivity,MessageWebActivity.class);
				sns_publish_intent.putExtra("title", "");
				sns_publish_intent.putExtra("url", publishUrl);
				startActivityForResult(sns_publish_intent, 1);
			}
		} else {
			// Any link without action=publish switches to tab page 3.
			mainActivity.showFragmentPage(3);
		}
	}
	/*********************
	 * 我的功能
	 */
	private void openMy() {
		mainActivity.showFragmentPage(4);
	}
	/*********************
	 * 消息功能
	 */	
	private void openMessage() {		
		if(!Account.isLogin(mainActivity)){
			Intent intentlogin = new Intent(
					mainActivity,
					UserLoginActivity.class);
			startActivityForResult(
					intentlogin,
					1);			
		}else{				
			Intent intent = new Intent(mainActivity,PrivateMessageActivity.class);
			startActivityForResult(intent, 1);
		}
		
	}
	/*********************
	 * 我的设置功能
	 */
	private void openUserCenter(String url) {
		// Actions are tested by substring in this order and the first match wins. A link with none
		// of them does nothing.
		if (url.contains("action=info")) {
			Intent intent = new Intent(mainActivity, UserInfoActivity.class);
			startActivityForResult(intent, 1);
		} else if(url.contains("action=message")){
			Intent _my_message_intent = new Intent(mainActivity, PrivateMessageActivity.class);
			startActivityForResult(_my_message_intent, 1);				
		} else if(url.contains("action=point")){	
			// The point URL has no query yet, so param is joined with "?". The shop URLs below
			// already have one and use "&".
			String pointUrl = "http://pointmall.portal.example/point/record";
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)) {
				try {
					pointUrl = pointUrl + "?param="+ URLEncoder.encode(param, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_myapoint = new Intent(mainActivity, MessageWebActivity.class);
			intent_myapoint.putExtra("url", pointUrl);
			intent_myapoint.putExtra("pid", "0");
			startActivity(intent_myapoint);
		} else if(url.contains("action=homepage")){										
			StringBuffer _my_homepage_url = new StringBuffer();
			_my_homepage_url.append("http://sns.portal.example");
			_my_homepage_url.append("/member/");
			_my_homepage_url.append(Account.getUser_Id(mainActivity));
			_my_homepage_url.append("?owner=1&userid=");
			_my_homepage_url.append(Account.getUser_Id(mainActivity));
			
			String _my_homepage_param = getParam(url,"param");
			
			
			if (_my_homepage_param != null && !"".equals(_my_homepage_param)) {
					// Here param is appended as it is, without URL encoding, unlike the other
					// actions.
					_my_homepage_url.append("&param=").append(_my_homepage_param);
			}

			Intent _my_homepage_intent = new Intent(mainActivity, MessageWebActivity.class);
			_my_homepage_intent.putExtra("url", _my_homepage_url.toString());					
			_my_homepage_intent.putExtra("pid", "0");	
			startActivityForResult(_my_homepage_intent, 1);	
		} else if(url.contains("action=order")){
			String orderUrl = "http://ecommerce.portal.example/index.php?app=buyer_order&m=1";
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)) {
				try {
					orderUrl = orderUrl + "&param=" + URLEncoder.encode(param, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_myorder = new Intent(mainActivity,MessageWebActivity.class);
			intent_myorder.putExtra("url", orderUrl);
			intent_myorder.putExtra("pid", "0");
			startActivity(intent_myorder);					
		} else if(url.contains("action=shoppingcar")){
			String carUrl = "http://ecommerce.portal.example/index.php?app=cart&m=1";
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)) {
				try {
					carUrl = carUrl + "&param=" + URLEncoder.encode(param, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_mycar = new Intent(mainActivity, MessageWebActivity.class);
			intent_mycar.putExtra("url", carUrl);
			intent_mycar.putExtra("pid", "0");
			startActivity(intent_mycar);
		} else if(url.contains("action=favorite")){
			String favoriteUrl = "http://ecommerce.portal.example/index.php?app=my_favorite&m=1";
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)) {
				try {
					favoriteUrl = favoriteUrl + "&param=" + URLEncoder.encode(param, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_mycollect = new Intent(mainActivity, MessageWebActivity.class);
			intent_mycollect.putExtra("url", favoriteUrl);
			intent_mycollect.putExtra("pid", "0");
			startActivity(intent_mycollect);
		} else if(url.contains("action=address")){
			String addressUrl = "http://ecommerce.portal.example/index.php?app=my_address&m=1";
			String param = getParam(url,"param");
			if (param != null && !"".equals(param)) {
				try {
					addressUrl = addressUrl + "&param=" + URLEncoder.encode(param, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			Intent intent_myaddress = new Intent(mainActivity, MessageWebActivity.class);
			intent_myaddress.putExtra("url", addressUrl);
			intent_myaddress.putExtra("pid", "0");
			startActivity(intent_myaddress);
		} else if(url.contains("action=feedback")){
			Intent intent = new Intent();
			intent.setClass(mainActivity, CustomActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	/**
	 * 获取url中的参数
	 * @param url,pName 参数名称
	 * @return
	 */
	private String getParam(String url,String pName){
		// Only the text after the first "?" is read, and only when it contains an "&". A query
		// with one parameter gives null. The first part containing "pName=" wins, and its value
		// runs to the next "&". For example, "x?action=point&param=abc" gives "abc". Returns null
		// when no part matches.
		String s = pName + "=";
		String _result = null;
		int _index = url.indexOf("?");		
		if(_index >= 0){
			// The substring keeps the "?", so the first part reads like "?action=point". A name in
			// the first position still matches, because parts are tested with contains.
			String _url = url.substring(_index);
			if(_url.indexOf("&")>=0){
				String[] _params =  _url.split("&");				
				for(int i=0; i<_params.length; i++){
					// contains also matches a longer name ending in pName; for example,
					// "x?myparam=1&param=2" with pName "param" gives "1".
					if(_params[i].contains(s)){//比如 param=XXXXXX
						_result = _params[i].substring(_params[i].indexOf(s)+s.length());//得到参数值			
						break;
					}
				}
			}			
		}	
		return _result;
	}
}
