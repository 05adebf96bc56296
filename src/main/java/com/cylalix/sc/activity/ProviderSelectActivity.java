/*
 * Shows a pageable list of providers and returns the one the user picks to the caller. onCreate
 * either takes a complete list from the "list" extra or asks ProviderSDK for page 1. The SDK
 * answers through myhandler with message 110, which feeds fillList, and the scroll listener asks
 * for the next page once the list comes to rest at its end. isLoading, isLoadEnd and currentPage
 * are shared by the handler and the scroll listener to keep one request in flight and to stop at
 * the last page. Child screens report back in onActivityResult: code 30 is passed straight on, and
 * codes 10 and 20 are kept on the back button's tag for back().
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.adapter.SeProviderItemAdapter;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.util.DensityUtil;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.StatusCode;

import java.util.List;

public class ProviderSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private static final String TAG = "ProviderSelectActivity";
	private ImageButton btnAddProviderBack;
	private TextView btnSoreProvider;
	private TextView title;
	private SeProviderItemAdapter adapter;
	private ListView plist;
	private View loadingView;
	/**
	 * True while a page request is outstanding; the scroll listener sets it and myhandler clears
	 * it.
	 */
	private boolean isLoading = false;
	/**
	 * Set when a successful answer carries no list, or when the whole list came in the intent;
	 * after that no more pages are requested.
	 */
	private boolean isLoadEnd = false;
	/**
	 * Keeps the "no more data" toast to a single showing.
	 */
	private boolean isHint = false;
	private LinearLayout mListView;
	/** 用于异常时显示 **/
	private LinearLayout mNoDataImg;

	private LinearLayout mLayoutActivity;
	private LinearLayout mProviderSearch;
	/**
	 * Search bar offset saved by startProviderSearch and reused to slide the layout back in
	 * onActivityResult.
	 */
	private float mSearchY;

	/**
	 * 1-based number of the page last requested.
	 */
	private int currentPage = 1;

	@Override
	protected void initPageName() {
		mPageName = TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_providerselect);
		mListView = (LinearLayout) findViewById(R.id.m_lv);
		mNoDataImg = (LinearLayout) findViewById(R.id.m_no_data_img);
		btnAddProviderBack = (ImageButton) findViewById(R.id.btnAddProviderBack);
		btnSoreProvider = (TextView) findViewById(R.id.btnProviderCategory);
		title = (TextView) findViewById(R.id.title);
		plist = (ListView) findViewById(R.id.plist);

		// Adding the footer before setAdapter and removing it right after lets fillList add it
		// again later, on Android versions that reject footers added to a ListView whose adapter
		// was set without one.
		loadingView = getLayoutInflater().inflate(R.layout.list_loading, null);
		plist.addFooterView(loadingView);

		mLayoutActivity = (LinearLayout) findViewById(R.id.rl_activity);
		mProviderSearch = (LinearLayout) findViewById(R.id.layout_search);
		mProviderSearch.setVisibility(View.VISIBLE);
		mProviderSearch.setOnClickListener(btnClickListener);

		adapter = new SeProviderItemAdapter(this);
		plist.setAdapter(adapter);
		plist.removeFooterView(loadingView); //default remove it;
		plist.setOnItemClickListener(this);
		plist.setOnScrollListener(onScroll);

		btnAddProviderBack.setOnClickListener(btnClickListener);
		btnSoreProvider.setOnClickListener(btnClickListener);

		// With no network only a toast is shown, and the list stays empty with no request made.
		if(!NetUtil.checkNet(this)){
			Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT).show();
		}else{
			showLoading();
			// A list passed in as "list" is the whole list: no page is requested, now or on scroll.
			List<ProviderModel> listpm = (List<ProviderModel>) getIntent().getSerializableExtra("list");
			if(listpm !=null){
				isLoadEnd = true;
				fillList(listpm);
			}else{
				getProviderList("", currentPage,"");
			}
		}
	}

	/**
	 * Appends each provider to the adapter, so pages accumulate, and refreshes the list. The
	 * loading footer is added only when more pages may follow and the rows fill at least a screen.
	 * Example: with 9 displayable rows, a page of 10 gets the footer and a page of 5 does not.
	 */
	public void fillList(List<ProviderModel> list){
		isLoading= true;
		for(ProviderModel pm: list){
			adapter.addProvider(pm.getPid(), pm.getNickname(), pm.getDescription());

		}
		adapter.notifyDataSetChanged();
		isLoading = false;
		if(!isLoadEnd && plist.getFooterViewsCount()==0 && plist.getCount() >= getDisplayableItemCount()){
			plist.addFooterView(loadingView);
		}
		shutLoading();
	}

	/**
	 * Created on the main thread, so list and flag changes here run on the same thread as the
	 * scroll listener. An arg1 of 1 marks success, and a successful answer with a null list means
	 * the previous page was the last one.
	 */
	private Handler myhandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 110: // provider list result
				if(msg.arg1 == 1){
					if(msg.obj !=null ){
						fillList((List<ProviderModel>) msg.obj);
					}else{
						isLoadEnd = true;
						if(plist.getFooterViewsCount() > 0){
							plist.removeFooterView(loadingView);
						}
					}
				}else{
					Toast.makeText(ProviderSelectActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
				// A null list on page 1, whether the request succeeded or failed, replaces the
				// list with the no-data view.
				if(currentPage == 1 && msg.obj == null) {
					mListView.setVisibility(View.GONE);
					mNoDataImg.setVisibility(View.VISIBLE);
				}
				// A failed later page is asked for again on the next scroll.
				if(msg.arg1 != 1 && currentPage > 1) currentPage--;
				isLoading = false;
				// Pairs with the showLoading call in onCreate.
				shutLoading();
				break;
			}
		}
	};

	public void getProviderList(String query, int page,String category) {
		// Each request uses a new ProviderSDK that answers through myhandler; this class always
		// passes an empty query.
		new ProviderSDK(ProviderSelectActivity.this, myhandler).getProviderList(query, page, category);
	}

	View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.layout_search:
				startProviderSearch();
				break;
			case R.id.btnAddProviderBack:
				back();
				break;

			// The category screen is opened with request 1, and its result codes go through the
			// same onActivityResult switch.
			case R.id.btnProviderCategory:
				Intent intent = new Intent(ProviderSelectActivity.this,ProviderCategoryActivity.class);
				startActivityForResult(intent, 1);
				break;
			}
		}
	};

	AbsListView.OnScrollListener onScroll  = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only when scrolling stops with the last row in view; that row is the footer
			// when the footer is shown.
			if(scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			if(view.getLastVisiblePosition() == view.getCount()-1){
				if(!isLoading){
					if(!isLoadEnd){
						// currentPage is advanced before the request, so the handler sees the page
						// number just asked for; no other page is asked for until it answers.
						isLoading = true;
						getProviderList("", ++currentPage, "");
					}else{
						if(!isHint){
							Toast.makeText(ProviderSelectActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
							isHint = true;
						}
					}
				}
			}
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A provider the user already follows is returned directly. Any other provider opens its
		// detail page first. The loading footer holds no provider, so a tap on it does nothing.
		ProviderModel pm = (ProviderModel) parent.getItemAtPosition(position);
		if(pm == null) return;
		// Looks the provider up in the local database for the current user; a getFollow() value of
		// 1 counts as followed.
		ProviderModel locpm = ProviderDBManager.getInstance(this).findProviderInfo(Account.getUser_Id(this), pm.getPid());
		if(locpm != null && locpm.getFollow() ==1){ 
			Intent intent = new Intent();
			intent.putExtra("pid", pm.getPid());
			// Result 30 with a "pid" extra is also the code that onActivityResult passes through
			// from child screens.
			setResult(30, intent); 
			finish(); 
		}else{
			Intent intent = new Intent(this, ProviderDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("pm", pm);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Reports the result code last stored on the back button's tag (10 or 20 from a child screen),
	 * or sets no result if none came back, then closes.
	 */
	private void back(){
		Object obj = btnAddProviderBack.getTag();
		if(obj!=null){
			setResult(Integer.parseInt(obj.toString()));
		}
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// A repeat count of 0 keeps a held key from calling back() repeatedly, and returning true
		// stops the default back handling from also running.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on the result code, not the request code, so the detail, category and search
		// screens are all handled alike.
		switch (resultCode) {
		case  10:
			btnAddProviderBack.setTag(resultCode);
			if(data!=null){
				// Code 10 with a pid removes that provider from the list shown here.
				adapter.remove(data.getStringExtra("pid"));
			}
			break;
		case  20:
			btnAddProviderBack.setTag(resultCode);
			break;
		case   30: // a followed provider was chosen
			setResult(resultCode,data);
			finish();
			break;
		}

		// Returning from search (request 100) slides the layout down from -mSearchY to 0, undoing
		// startProviderSearch.
		if (requestCode == 100) {
			TranslateAnimation animation = new TranslateAnimation(0, 0, -mSearchY, 0);
			animation.setDuration(300);
			animation.setFillAfter(true);
			mLayoutActivity.startAnimation(animation);
		}

	}

	/**
	 * Estimates the rows that fit on screen: height in dp minus 50, divided by 70, plus one.
	 * Example: a height of 640 dp gives (640 − 50) / 70 = 8, so 9 is returned.
	 */
	private int getDisplayableItemCount() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels;
		int result = (DensityUtil.px2dip(ProviderSelectActivity.this,height) - 50 ) / 70;
		return result +1;
	}

	/**
	 * Slides the whole layout up by the search bar's Y offset over 250 ms, and setFillAfter holds
	 * it there until search returns. The search screen is started only when the slide ends, with
	 * request 100 and custom transitions.
	 */
	private void startProviderSearch(){
		mSearchY = mProviderSearch.getY();
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mSearchY);
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),ProviderSearchActivity.class);
				intent.putExtra("mType", ProviderSearchActivity.OPEN_TYPE);
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.animation_2,R.anim.animation_1);
			}
		});
		mLayoutActivity.startAnimation(animation);
	}
}
