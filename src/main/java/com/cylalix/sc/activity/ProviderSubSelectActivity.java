/*
 * Shows the providers of one category, paging through them as the user scrolls, and returns the
 * provider picked to the caller. The category and title come from the "c" and "t" extras. The
 * category is sent with page 1 from onCreate and with every later page from the scroll listener,
 * and ProviderSDK answers through myhandler with message 110, which feeds fillList. isLoading,
 * isLoadEnd and currentPage are shared by the handler and the scroll listener to keep one request
 * in flight and to stop at the last page. Child screens report back in onActivityResult, where
 * code 30 is passed on and codes 10 and 20 are kept for back().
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

/**
 * 此类用作展示所有某个分类下的新闻源
 */
public class ProviderSubSelectActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "ProviderSubSelectActivity";
	private ImageButton btnAddProviderBack;
	private TextView btnSoreProvider;
	private TextView title;
	private SeProviderItemAdapter adapter;
	private ListView plist;
	private View loadingView;
	/**
	 * Set by the scroll listener when it requests a page, and cleared by myhandler when the answer
	 * arrives.
	 */
	private boolean isLoading = false;
	/**
	 * Becomes true once a successful answer carries no list; from then on the scroll listener only
	 * shows the one-time hint.
	 */
	private boolean isLoadEnd = false;
	private boolean isHint = false;
	private LinearLayout mListView;
	/** 用于异常时显示 **/
	private LinearLayout mNoDataImg;
	private LinearLayout mLayoutActivity;
	private LinearLayout mProviderSearch;
	/**
	 * The search bar's Y position when the search slide started; the return slide uses the same
	 * distance.
	 */
	private float mSearchY;
	/**
	 * 1-based page last requested, and lowered again when a later page fails.
	 */
	private int currentPage = 1;

	/** 点击分类传过来的值,用来请求分类下的所有新闻源 */
	private String category;
	/** 点击分类传过来的值,用来显示标题 */
	private String categoryTitle;
	private static final String DEFAUTL_TITLE = "";

	@Override
	protected void initPageName() {
		mPageName = TAG;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_providerselect);
		// Either extra may be absent. A null title falls back to the text_addprovider string in
		// initView, and a null category is sent to the SDK unchanged.
		category = getIntent().getStringExtra("c");
		categoryTitle = getIntent().getStringExtra("t");
		// Must run after the extras are read, since it sets the title from categoryTitle.
		initView();
		adapter = new SeProviderItemAdapter(this);
		plist.setAdapter(adapter);
		plist.removeFooterView(loadingView); // default remove it;
		plist.setOnItemClickListener(this);
		plist.setOnScrollListener(onScroll);
		btnAddProviderBack.setOnClickListener(btnClickListener);

		// Without a network a toast is the only result, and no page is requested.
		if (!NetUtil.checkNet(this)) {
			Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork),
					Toast.LENGTH_SHORT).show();
		} else {
			showLoading();
			getProviderList("", currentPage, category);
		}
	}

	private void initView() {
		mListView = (LinearLayout) findViewById(R.id.m_lv);
		mNoDataImg = (LinearLayout) findViewById(R.id.m_no_data_img);
		btnAddProviderBack = (ImageButton) findViewById(R.id.btnAddProviderBack);
		btnSoreProvider = (TextView) findViewById(R.id.btnProviderCategory);
		// The category button is hidden, since this screen already shows a single category.
		btnSoreProvider.setVisibility(View.GONE);

		title = (TextView) findViewById(R.id.title);
		title.setText((categoryTitle == null) ? getString(R.string.text_addprovider) : categoryTitle);
		plist = (ListView) findViewById(R.id.plist);

		// The footer is added here, before onCreate calls setAdapter, and removed just after that
		// call, so later addFooterView calls from fillList are accepted on older ListView
		// versions.
		loadingView = getLayoutInflater().inflate(R.layout.list_loading, null);
		plist.addFooterView(loadingView);

		mLayoutActivity = (LinearLayout) findViewById(R.id.rl_activity);
		mProviderSearch = (LinearLayout) findViewById(R.id.layout_search);
		mProviderSearch.setVisibility(View.VISIBLE);
		mProviderSearch.setOnClickListener(btnClickListener);
	}

	/**
	 * 将数据源填充给adapter
	 */
	public void fillList(List<ProviderModel> list) {
		// Pages are appended, never replaced. The footer is added whenever it is absent and the
		// list fills a screen; isLoadEnd is not checked here.
		isLoading = true;
		for (ProviderModel pm : list) {
			adapter.addProvider(pm.getPid(), pm.getNickname(),
					pm.getDescription());

		}
		adapter.notifyDataSetChanged();
		isLoading = false;
		if (plist.getFooterViewsCount() == 0
				&& plist.getCount() >= getDisplayableItemCount()) {
			plist.addFooterView(loadingView);
		}
		shutLoading();

	}

	/**
	 * Runs on the main thread that created it. An arg1 of 1 means success, and a null list on
	 * success marks the end, so the footer is taken away.
	 */
	private Handler myhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 110: // provider list result
				if (msg.arg1 == 1) {
					if (msg.obj != null) {
						fillList((List<ProviderModel>) msg.obj);
					} else {
						isLoadEnd = true;
						if (plist.getFooterViewsCount() > 0) {
							plist.removeFooterView(loadingView);
						}
					}
				} else {
					Toast.makeText(ProviderSubSelectActivity.this,
							"获取数据失败", Toast.LENGTH_SHORT).show();
				}
				// When page 1 yields no list, the no-data layout is shown in place of the list.
				if (currentPage == 1 && msg.obj == null) {
					mListView.setVisibility(View.GONE);
					mNoDataImg.setVisibility(View.VISIBLE);
				}
				// A failed later page is asked for again on the next scroll.
				if (msg.arg1 != 1 && currentPage > 1)
					currentPage--;
				isLoading = false;
				// Pairs with the showLoading call in onCreate.
				shutLoading();
				break;
			}
		}
	};

	public void getProviderList(String query, int page, String category) {
		// A fresh ProviderSDK is made per request and replies through myhandler; the query is
		// always empty here.
		new ProviderSDK(ProviderSubSelectActivity.this, myhandler)
				.getProviderList(query, page, category);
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
			}
		}
	};

	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Needs both an idle scroll state and the final row visible; while the footer is
			// shown, that final row is the footer.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (!isLoading) {
						if (!isLoadEnd) {
							// currentPage is advanced before the request and the same category is
							// kept for every page; no other page is asked for until it answers.
							isLoading = true;
							getProviderList("", ++currentPage, category);
						} else {
							if (!isHint) {
								Toast.makeText(ProviderSubSelectActivity.this,
										"没有更多数据了", Toast.LENGTH_SHORT).show();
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A provider already followed locally is returned with code 30 and its pid. Any other
		// provider opens its detail page. The loading footer holds no provider, so a tap on it
		// does nothing.
		ProviderModel pm = (ProviderModel) parent.getItemAtPosition(position);
		if (pm == null)
			return;
		// The local database entry for this user and pid decides the path; a getFollow() value of
		// 1 means followed.
		ProviderModel locpm = ProviderDBManager.getInstance(this)
				.findProviderInfo(Account.getUser_Id(this), pm.getPid());
		if (locpm != null && locpm.getFollow() == 1) {
			Intent intent = new Intent();
			intent.putExtra("pid", pm.getPid());
			setResult(30, intent);
			finish();
		} else {
			Intent intent = new Intent(this, ProviderDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("pm", pm);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Sets the stored tag value (10 or 20) as the result when a child screen left one, then
	 * finishes.
	 */
	private void back() {
		Object obj = btnAddProviderBack.getTag();
		if (obj != null) {
			setResult(Integer.parseInt(obj.toString()));
		}
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Only the first back-key event calls back(), and returning true consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 10 and 20 are only remembered for back(), and the list is left as it is. The
		// switch uses the result code whatever request produced it.
		switch (resultCode) {
		case 10:
			btnAddProviderBack.setTag(resultCode);
			break;
		case 20:
			btnAddProviderBack.setTag(resultCode);
			break;
		case 30: // a followed provider was chosen
			setResult(resultCode, data);
			finish();
			break;
		}
		// Request 100 is the search screen; the layout slides from -mSearchY back to 0 over 300
		// ms.
		if (requestCode == 100) {
			TranslateAnimation animation = new TranslateAnimation(0, 0,
					-mSearchY, 0);
			animation.setDuration(300);
			animation.setFillAfter(true);
			mLayoutActivity.startAnimation(animation);
		}

	}

	/**
	 * 通过屏幕的高度动态设定index
	 */
	private int getDisplayableItemCount() {
		// Example: if the screen height converts to 640 dp, (640 − 50) / 70 = 8, so 9 is returned;
		// fillList compares plist.getCount() against this.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels;
		int result = (DensityUtil.px2dip(ProviderSubSelectActivity.this,
				height) - 50) / 70;
		return result + 1;
	}

	/**
	 * 点击搜索框的动画
	 */
	private void startProviderSearch() {
		// Saved so that onActivityResult can slide the layout back by the same amount.
		mSearchY = mProviderSearch.getY();
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
				-mSearchY);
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
				// Search opens only after the 250 ms slide has finished, with request 100, so its
				// return triggers the slide back.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						ProviderSearchActivity.class);
				intent.putExtra("mType", ProviderSearchActivity.OPEN_TYPE);
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.animation_2,
						R.anim.animation_1);
			}
		});
		mLayoutActivity.startAnimation(animation);
	}
}
