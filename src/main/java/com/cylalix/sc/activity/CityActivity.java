/*
 * Lets the user pick a city, either from a list of cities with service or from a paged list of all
 * cities, and forwards the choice to CommunitySelectActivity. The first load and each later page
 * are fetched by UserSDK on background threads. Results return to mhandler, which was created on
 * the UI thread, tagged with the message codes defined here. Scrolling to the bottom of the full
 * list drives paging, with isLoading, isLoadEnd and currentPage tracking the request in flight. A
 * result code of 108 from the community screen is passed straight back to this screen's caller.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.RuleUtil;

import java.util.List;
import java.util.Map;

public class CityActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton mBackImg;
	
	private ImageView mLocImg;
	private TextView mLocTv;
	
	private ListView mDredgeLv;
	
	private ListView mAllCityLv;
	
	private SimpleAdapter dredgeAdapter; // 开通服务城市列表 adapter
	
	private SimpleAdapter allCityAdapter; // 所有城市列表 adapter
	
	/**
	 * Both lists stay null until the first load succeeds. allCityList is also the backing list of
	 * allCityAdapter, so later pages are appended to it in place.
	 */
	private List<Map<String,Object>> dredgeCityList = null; // 开通服务城市的信息
	private List<Map<String,Object>> allCityList = null; // 所有城市的信息列表
	
	public final static int INIT_DATA_SUCCESS = 0;
	public final static int INIT_DATA_FAIL = 1;
	
	
	/**
	 * Passed on unchanged to CommunitySelectActivity.
	 */
	private String community_id = "";
	
	/**
	 * Footer shown under the full list while more pages may exist. It is added only when the first
	 * load reports more than one page.
	 */
	private View loadingView; // 列表加载视图
	private boolean isLoading = false;// 正在加载
	private boolean isLoadEnd = false; // 加载到底了
	private boolean isHint = false; // 已经提示
	/**
	 * Page 1 comes from the first load, so the first scroll to the bottom requests page 2.
	 */
	private int currentPage = 1; // 当前页数
	public static final int GET_CITYBYPAGE_SUCCESS = 101; // 城市分页成功
	public static final int GET_CITYBYPAGE_FAIL = 102; // 城市分页失败
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city);
		initView();
		getData();
	}

	private void initView() {
		community_id = getIntent().getStringExtra("community_id");

		mBackImg=(ImageButton) findViewById(R.id.mBackImg);
		mBackImg.setOnClickListener(this);
		
		mLocImg=(ImageView) findViewById(R.id.mLocImg);
		mLocTv=(TextView) findViewById(R.id.mLocTv);
		
		mDredgeLv=(ListView) findViewById(R.id.mDredgeLv);
		mAllCityLv=(ListView) findViewById(R.id.mAllCityLv);
		loadingView = getLayoutInflater().inflate(R.layout.list_loading, null);
		mAllCityLv.setOnScrollListener(onScroll);
		mDredgeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 跳转至小区查询页面
				Intent intent_community = new Intent(CityActivity.this, CommunitySelectActivity.class);
				intent_community.putExtra("community_id", community_id);
				// Prefixing with "" turns a missing name into the text "null" instead of throwing.
				intent_community.putExtra("cityName", ""+dredgeCityList.get(position).get("name"));
				startActivityForResult(intent_community, 0);
			}
			
		});
		mAllCityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击加载视图时不做处理
				if (position >= allCityList.size()) {
					return;
				}
				// 跳转至小区查询页面
				Intent intent_community = new Intent(CityActivity.this, CommunitySelectActivity.class);
				intent_community.putExtra("community_id", community_id);
				intent_community.putExtra("cityName", ""+allCityList.get(position).get("name"));
				startActivityForResult(intent_community, 0);
			}
			
		});

	}
	

	// 异步处理显示组件
	@SuppressWarnings("unchecked")
	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Runs for every message, including page results whose request never called
			// showLoading.
			shutLoading();
			switch (msg.what) {
			// The list holds the current city name, the opened cities, all cities, and the page
			// count as an Integer, in that order.
			case INIT_DATA_SUCCESS:
				List<Object> list = (List<Object>) msg.obj;
				String current_city=(String) list.get(0);
				dredgeCityList=(List<Map<String, Object>>) list.get(1);
				allCityList=(List<Map<String, Object>>) list.get(2);
				int count=(Integer) list.get(3);
				if(!RuleUtil.isNullOrEmpty(current_city)){
					mLocTv.setText(current_city);
					mLocImg.setImageResource(R.drawable.icon_location_success);
				}
				if(dredgeCityList!=null && dredgeCityList.size()>0){
					dredgeAdapter=new SimpleAdapter(CityActivity.this, dredgeCityList, R.layout.list_item_city, new String[]{"name"}, new int[]{R.id.cityName});
					mDredgeLv.setAdapter(dredgeAdapter);
				}
				if(allCityList!=null && allCityList.size()>0){
					allCityAdapter=new SimpleAdapter(CityActivity.this, allCityList, R.layout.list_item_city, new String[]{"name"}, new int[]{R.id.cityName});
					// count is the page count, so a single page gets no footer. The footer is
					// added before setAdapter, which older ListView versions require.
					if(count>1){
						mAllCityLv.addFooterView(loadingView);
					}
					mAllCityLv.setAdapter(allCityAdapter);
				}
				
				break;
			case INIT_DATA_FAIL:
				Toast.makeText(CityActivity.this, "获取城市信息失败", Toast.LENGTH_LONG).show();
				break;
			case GET_CITYBYPAGE_SUCCESS:
				List<Object> list_city = (List<Object>) msg.obj;
				// The page number echoed in the result replaces the local counter.
				currentPage=Integer.parseInt((String)list_city.get(0));
				List<Map<String, Object>> list_temp = (List<Map<String, Object>>) list_city.get(1);
				 // An empty page marks the end: the footer is removed, and later scrolls to the
				 // bottom send no more requests.
				 if (list_temp.size() > 0) {
					    isLoading = false;
						refreshCity(list_temp);
					} else {
						isLoadEnd = true;
						if (mAllCityLv.getFooterViewsCount() > 0) {
							mAllCityLv.removeFooterView(loadingView);
						}
						Toast.makeText(CityActivity.this, "没有更多了", Toast.LENGTH_LONG).show();
					}
				break;
			case GET_CITYBYPAGE_FAIL:
				// 分页失败：滚动到底时重新请求这一页
				isLoading = false;
				// Decrementing undoes the increment made when the request was sent, so the next
				// scroll asks for the same page number again.
				currentPage--;
				break;
			default:
				break;
			}
		}
	};
	

	/**
	 * 获取城市列表
	 */
	private void getData() {
		showLoading();
		// The thread keeps the network call off the UI thread. UserSDK is given mhandler to report
		// its result.
		new Thread(new Runnable() {
			public void run() {
				new UserSDK(CityActivity.this, mhandler).getCityList();
			}
		}).start();
	}
	private void getCityByPage(final String page){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				new UserSDK(CityActivity.this, mhandler).getCityList(page);
			}
		}).start();
	}
	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fires only when scrolling stops with the last row visible; while the footer is
			// attached, that row is the footer. isLoading blocks a second request until the
			// handler answers, and isHint limits the end-of-list toast to a single showing.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && view.getLastVisiblePosition() == view.getCount()-1) {
                //需要做的事：加载更多
        	   if (!isLoading) {
        		   if (!isLoadEnd) {
        			   isLoading=true;
        			   currentPage++;
        			   getCityByPage(currentPage+"");
				}else {
					if(!isHint){
						Toast.makeText(CityActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
						isHint=true;
					}
				}
			}
            }
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackImg:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 108 is the community screen's selection result. Relaying it with its data and finishing
		// returns the choice to whoever opened this screen.
		if (requestCode == 0 && resultCode == 108)
		{
			setResult(108, data);
			finish();
		}
		
	}

	@Override
	protected void initPageName() {
		mPageName = "CityActivity";
	}
    /**
     * Appends onto the list the adapter already holds, then refreshes the view. allCityAdapter
     * exists only if the first load returned cities.
     */
    private void refreshCity(List<Map<String, Object>> list){
    	for (Map<String, Object> map : list) {
    		allCityList.add(map);
		}
    	allCityAdapter.notifyDataSetChanged();
    }
}
