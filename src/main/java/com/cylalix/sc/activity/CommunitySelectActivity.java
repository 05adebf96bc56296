/*
 * Lets the user pick a community from a paged list and returns the choice to the calling activity.
 * onCreate reads the current community id and city from the intent, then fetches the first page on
 * a worker thread through UserSDK, which is given mhandler. Every message to mhandler first hides
 * the loading indicator, then either appends a page, undoes a failed page step, or finishes with
 * the chosen community. Scrolling to the bottom while idle shows a footer and requests the next
 * page. Tapping a row asks UserSDK to set that community, and success comes back through the same
 * handler.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.model.Community;
import com.cylalix.sc.sdk.UserSDK;

import java.util.ArrayList;
import java.util.List;

public class CommunitySelectActivity extends BaseActivity implements
		View.OnClickListener {

	public final static int GET_COMMUNITY_LIST_SUCCESS = 1;
	public final static int GET_COMMUNITY_LIST_FAIL = 2;
	public final static int UPDATE_USER_COMMUNITY_SUCCESS = 3;
	public final static int UPDATE_USER_COMMUNITY_FAIL = 4;

	private ImageButton mBack;
	private ListView mlv;
	private CommunityAdapter mlv_adapter;
	/**
	 * Rows shown by CommunityAdapter; pages are only appended, so earlier rows stay in place as
	 * more load.
	 */
	private List<Community> mlist = new ArrayList<Community>();
	private String community_id = "";
	private String cityName = "";
	private boolean isLoading = false, isLoadEnd = false, isHint = false;
	/**
	 * currentPage is the last page requested, starting at 1 for the first load; count holds the
	 * Integer sent with the last successful page.
	 */
	private int currentPage = 1, count = 1;

	private View loadingView;
	/**
	 * Built on the main thread, so its messages run there and may touch the views and the list
	 * directly.
	 */
	Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			shutLoading();

			switch (msg.what) {
			case GET_COMMUNITY_LIST_SUCCESS:
				// A success message must carry a two-item list: the page of communities at index 0
				// and an Integer at index 1, or these casts throw.
				List<Object> listobj = (List<Object>) msg.obj;
				List<Community> comm_list = (List<Community>) listobj.get(0);
				count = (Integer) listobj.get(1);
				if (comm_list != null && comm_list.size() > 0) {
					// isLoading is cleared when the page has rows or fails. After an empty page it
					// stays true, so scrolling sends no further request.
					isLoading = false;
					for (Community tempComm : comm_list) {
						mlist.add(tempComm);
					}
					mlv_adapter.notifyDataSetChanged();
					if (mlv.getFooterViewsCount() > 0)
						mlv.removeFooterView(loadingView);
				} else {
					if (mlv.getFooterViewsCount() > 0)
						mlv.removeFooterView(loadingView);
					Toast.makeText(CommunitySelectActivity.this, "没有更多了",
							Toast.LENGTH_LONG).show();
				}

				break;

			case GET_COMMUNITY_LIST_FAIL:
				isLoading = false;
				// Undoes the increment made before the request: if page 2 fails, currentPage
				// returns to 1, so the next scroll asks for page 2 again.
				currentPage--;
				if (mlv.getFooterViewsCount() > 0)
					mlv.removeFooterView(loadingView);
				Toast.makeText(CommunitySelectActivity.this, "获取社区信息失败",
						Toast.LENGTH_LONG).show();
				break;

			case UPDATE_USER_COMMUNITY_SUCCESS:
				Community comm = (Community) msg.obj;
				Intent result_intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("community", comm.getCommunity());
				bundle.putString("community_id", comm.getCommunity_id());
				result_intent.putExtras(bundle);
				// The caller receives result code 108 with the name under "community" and the id
				// under "community_id".
				CommunitySelectActivity.this.setResult(108, result_intent);
				finish();
				break;

			case UPDATE_USER_COMMUNITY_FAIL:
				Toast.makeText(CommunitySelectActivity.this, "选择社区失败",
						Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_communityselect);
		init();
		showLoading();
		// The first request sends a null page; later requests send the page number as a string.
		getCommunityData(cityName, null);
	}

	private void getCommunityData(final String cityName, final String page) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The pause happens off the main thread; if interrupted, the trace is printed
					// and the request still goes out.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				UserSDK user = new UserSDK(CommunitySelectActivity.this,
						mhandler);
				user.getCommunityList(cityName, page);
			}
		}).start();
	}

	protected void init() {
		Intent intent = getIntent();
		community_id = intent.getStringExtra("community_id");
		cityName = intent.getStringExtra("cityName");
		mBack = (ImageButton) this.findViewById(R.id.btnSuggestBack);
		mBack.setOnClickListener(this);
		mlv = (ListView) findViewById(R.id.community_list);
		loadingView = getLayoutInflater().inflate(R.layout.list_loading, null);
		mlv.setOnScrollListener(onScroll);
		mlv_adapter = new CommunityAdapter();
		// Adding the footer before setAdapter makes the ListView wrap the adapter, so
		// addFooterView in the scroll listener also works on older Android versions; it is then
		// removed until a load starts.
		mlv.addFooterView(loadingView);
		mlv.setAdapter(mlv_adapter);
		mlv.removeFooterView(loadingView);
		mlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// 点击加载视图时不做处理
				if (position >= mlist.size()) {
					return;
				}
				UserSDK user = new UserSDK(CommunitySelectActivity.this,
						mhandler);
				user.setCommunity(mlist.get(position).getCommunity(), mlist.get(position)
						.getCommunity_id());
			}
		});
	}

	AbsListView.OnScrollListener onScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			// getCount includes the footer while it is attached, so this only matches when the
			// real last row or the footer is on screen.
			if (scrollState == SCROLL_STATE_IDLE
					&& absListView.getLastVisiblePosition() == absListView
							.getCount() - 1 && !isLoading) {

				if (!isLoadEnd) {
					mlv.addFooterView(loadingView);
					isLoading = true;
					// The page number is raised before the request, and the fail case lowers it
					// again.
					currentPage++;
					getCommunityData(cityName, currentPage + "");
				} else {
					// isHint limits the end-of-data toast to one showing.
					if (!isHint) {
						Toast.makeText(CommunitySelectActivity.this, "没有更多数据了",
								Toast.LENGTH_SHORT).show();
						if (mlv.getFooterViewsCount() > 0)
							mlv.removeFooterView(loadingView);
						isHint = true;
					}
				}
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	private class CommunityAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Community; callers read mlist directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;

			if (view == null) {
				view = LayoutInflater.from(CommunitySelectActivity.this)
						.inflate(R.layout.list_item_community_select, null);
				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.community_img);
				holder.title = (TextView) view.findViewById(R.id.community);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
				// A recycled row may have shown the marker for another community, so it is hidden
				// before the check below.
				holder.image.setVisibility(View.GONE);
			}

			// Shows the marker only on the row whose id equals the id passed in the intent.
			if (mlist.get(position) != null && mlist.get(position).getCommunity_id() != null
					&& community_id.equals(mlist.get(position).getCommunity_id())) {
				holder.image.setVisibility(View.VISIBLE);
			}

			if (mlist.get(position) != null && mlist.get(position).getCommunity() != null)
				holder.title.setText(mlist.get(position).getCommunity());

			return view;
		}
	}

	/**
	 * Caches the two child views in the row's tag, so a reused row skips findViewById.
	 */
	public static class ViewHolder {
		ImageView image;
		TextView title;
	}

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSuggestBack: // 返回
			// Finishes without setResult, so the caller gets RESULT_CANCELED and no community
			// data.
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void initPageName() {
		mPageName = "CommunitySelectActivity";
	}
}
