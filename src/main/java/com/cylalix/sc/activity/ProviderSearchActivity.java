/*
 * Provider search screen: each non-blank edit of the input field fetches suggestions on a new
 * thread through ProviderSDK.getSearch, and mHandler shows them on the main thread as a hint list
 * and, for one open type, a follows list. Picking a suggestion or pressing the keyboard's search
 * key runs getStartData, which fetches full results whose reply fills the result list or shows the
 * no-data layout. mSearches is the state shared between the two paths. Tapping a result opens the
 * provider's messages when the local record marks it followed, otherwise its detail screen; a
 * child returning result code 10 closes this screen with the same result.
 */
package com.cylalix.sc.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.adapter.SeProviderItemAdapter;
import com.cylalix.sc.customview.BounceScrollView;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.ProviderSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProviderSearchActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Values of Message.what that tell mHandler which kind of reply it received.
	 */
	private static final int GET_HINT_LIST = 10;
	private static final int GET_DATA_LIST = 11;
	/**
	 * Compared with the "mType" extra; only when they are equal does a suggestion reply show the
	 * follows list.
	 */
	public static final String OPEN_TYPE = "provider_window";
	private EditText mInput;
	private TextView mCancel;
	private LinearLayout mLayoutHint, mLayoutFollows, mlayoutNoData;
	private ListView mSearchHint, mSearchFollows, mSearchData;
	private BounceScrollView mBsLayout;
	private String mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_providersearch);
		init();
	}

	private void init() {
		// When the extra is absent this is null, OPEN_TYPE.equals(null) is false, and the follows
		// list is never shown.
		mType = getIntent().getStringExtra("mType");

		mBsLayout = (BounceScrollView) findViewById(R.id.bs_layout);
		mlayoutNoData = (LinearLayout) findViewById(R.id.layout_no_data);

		mSearchData = (ListView) findViewById(R.id.lv_search_data);
		mDataAdapter = new SeProviderItemAdapter(this);
		mSearchData.setAdapter(mDataAdapter);
		mSearchData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ProviderModel pm = (ProviderModel) parent
						.getItemAtPosition(position);

				// Reads the local record for the current user; a follow value of exactly 1 skips
				// the detail screen and goes to the private startActivity(String). Otherwise the
				// tapped model is passed under "pm" with request code 1, so a result code 10 from
				// that screen reaches onActivityResult.
				ProviderModel locpm = ProviderDBManager.getInstance(
						ProviderSearchActivity.this).findProviderInfo(
						Account.getUser_Id(ProviderSearchActivity.this),
						pm.getPid());
				if (locpm != null && locpm.getFollow() == 1) {
					ProviderSearchActivity.this.startActivity(pm.getPid());
				} else {
					Intent intent = new Intent(ProviderSearchActivity.this,
							ProviderDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("pm", pm);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1);
				}
			}
		});

		mLayoutFollows = (LinearLayout) findViewById(R.id.layout_follows);
		mSearchFollows = (ListView) findViewById(R.id.lv_search_follows);
		// The adapter holds mFollowsList itself, so updateHintListView refills that same list in
		// place and then notifies the adapter.
		mFollowsAdapter = new SimpleAdapter(this, mFollowsList,
				R.layout.list_item_hint, new String[] { "nickname" },
				new int[] { R.id.nickname });
		mSearchFollows.setAdapter(mFollowsAdapter);
		mSearchFollows.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String nickname = (String) mFollowsList.get(position).get(
						"nickname");

				// Detaching the watcher keeps this programmatic setText from firing onTextChanged
				// and starting a fresh suggestion lookup; it is attached again right after.
				mInput.removeTextChangedListener(mTextWatcher);
				mInput.setText(nickname);
				mInput.addTextChangedListener(mTextWatcher);

				// getStartData raises mSearches, so any suggestion reply still pending for earlier
				// text is dropped when it arrives.
				getStartData(nickname);

			}
		});

		mLayoutHint = (LinearLayout) findViewById(R.id.layout_hint);
		mSearchHint = (ListView) findViewById(R.id.lv_search_hint);
		mHintAdapter = new SimpleAdapter(this, mHintList,
				R.layout.list_item_hint, new String[] { "nickname" },
				new int[] { R.id.nickname });
		mSearchHint.setAdapter(mHintAdapter);
		mSearchHint.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String nickname = (String) mHintList.get(position).get(
						"nickname");

				mInput.removeTextChangedListener(mTextWatcher);
				mInput.setText(nickname);
				mInput.addTextChangedListener(mTextWatcher);

				getStartData(nickname);

			}
		});

		mInput = (EditText) findViewById(R.id.et_input);
		// Without the input field no text watcher or search-key listener is attached.
		if (mInput != null) {
			setEdit();
		}
		mCancel = (TextView) findViewById(R.id.tv_cancel);
		mCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_cancel:
			// peekDecorView returns null if the window's decor view does not exist yet, in which
			// case there is no keyboard to hide.
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			overridePendingTransition(R.anim.activity_alpha_in,
					R.anim.activity_alpha_out2);
			finish();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, not the request code; code 10 is passed to this
		// screen's caller with the same data before closing.
		switch (resultCode) {
		case 10:
			setResult(10, data);
			overridePendingTransition(R.anim.activity_alpha_in,
					R.anim.activity_alpha_out2);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes with the same fade animation as the cancel button and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			overridePendingTransition(R.anim.activity_alpha_in,
					R.anim.activity_alpha_out2);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press starts the check, so the keyboard is hidden once per gesture, before normal
		// dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * bounds. Example: field at left 20, top 100, 300 wide, 50 high; a touch at (150, 120) is
	 * inside and gives false, one at (150, 200) gives true. The comparisons are strict, so a touch
	 * exactly on an edge counts as outside; a null or non-EditText view gives false.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top
					+ v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {

				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	private void setEdit() {
		mInput.addTextChangedListener(mTextWatcher);

		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				// Only the search action is handled and consumed; a blank keyword hides the result
				// list without starting a search or raising mSearches.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String keyWord = mInput.getText().toString().trim();
					if (!"".equals(keyWord)) {

						getStartData(keyWord);
					} else {
						mSearchData.setVisibility(View.GONE);
					}

					flag = true;
				}
				return flag;
			}
		});
	}

	class MyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the field rather than s. Each non-blank change starts its own thread, and
			// whichever reply the handler receives last decides what the hint lists show, unless a
			// full search was started after its query: such a late reply is dropped.
			final String keyWord = mInput.getText().toString().trim();
			// Snapshot taken on the main thread; it travels in arg1 so updateHintListView can
			// compare it with the count current when the reply arrives.
			final int searches = mSearches;

			if (!"".equals(keyWord)) {
				new Thread(new Runnable() {

					@Override
					public void run() {

						// The returned map is read by updateHintListView under the keys "items"
						// and "follows".
						Map<String, List> result = new ProviderSDK(
								ProviderSearchActivity.this, null).getSearch(
								keyWord, "1");
						Message msg = new Message();
						msg.what = GET_HINT_LIST;
						msg.arg1 = searches;
						msg.obj = result;
						mHandler.sendMessage(msg);

					}
				}).start();

			} else {
				// Clearing the field hides every panel, including the no-data message and the
				// scroll container.
				mLayoutHint.setVisibility(View.GONE);
				mLayoutFollows.setVisibility(View.GONE);
				mSearchData.setVisibility(View.GONE);
				mlayoutNoData.setVisibility(View.GONE);
				mBsLayout.setVisibility(View.GONE);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	/********************************** hint adapter **************************/
	private SimpleAdapter mHintAdapter;
	private SimpleAdapter mFollowsAdapter;
	private MyTextWatcher mTextWatcher = new MyTextWatcher();
	private List<Map<String, Object>> mHintList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> mFollowsList = new ArrayList<Map<String, Object>>();
	/** How many full searches were started; a hint reply carries the count its query saw. */
	private int mSearches = 0;

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper and
	 * each update below runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case GET_HINT_LIST:

				updateHintListView(msg);
				break;
			case GET_DATA_LIST:
				updateDataListView(msg);
				// Ends the loading state that getStartData opened, even when the reply held no
				// list.
				shutLoading();
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	private void updateHintListView(Message msg) {

		// Example: typing "ab" while mSearches is 0 sends arg1 = 0; if a hint is then tapped,
		// mSearches becomes 1 and the late "ab" reply is ignored.
		if (msg.obj != null && msg.arg1 == mSearches) {

			Map<String, List> data = (Map<String, List>) msg.obj;

			List<Map<String, Object>> result = data.get("items");
			List<Map<String, Object>> result2 = data.get("follows");

			// The scroll container is shown when either list has entries and hidden when both are
			// empty.
			if (result.size() == 0 && result2.size() == 0) {
				mBsLayout.setVisibility(View.GONE);
			} else {
				mBsLayout.setVisibility(View.VISIBLE);
			}

			// Follows appear only for the OPEN_TYPE screen; otherwise the old follows entries stay
			// in the list but the layout is hidden.
			if (result2.size() > 0 && OPEN_TYPE.equals(mType)) {
				mFollowsList.clear();
				for (Map<String, Object> map : result2) {
					mFollowsList.add(map);
				}

				mFollowsAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(mSearchFollows);
				mSearchData.setVisibility(View.GONE);
				mLayoutFollows.setVisibility(View.VISIBLE);

			} else {
				mFollowsAdapter.notifyDataSetChanged();
				mLayoutFollows.setVisibility(View.GONE);
			}

			// With no items the previous hint entries are left in mHintList and only their layout
			// is hidden.
			if (result.size() > 0) {
				mHintList.clear();
				for (Map<String, Object> map : result) {
					mHintList.add(map);
				}

				mHintAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(mSearchHint);

				mSearchData.setVisibility(View.GONE);
				mlayoutNoData.setVisibility(View.GONE);
				mLayoutHint.setVisibility(View.VISIBLE);

			} else {
				mHintAdapter.notifyDataSetChanged();
				mLayoutHint.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * Sets the list's height to the sum of every row's height plus the dividers between rows, so
	 * the whole list shows at full length. measure(0, 0) passes an UNSPECIFIED spec, so each row
	 * takes its natural size. Example: three 48 px rows and a 1 px divider give 144 + 2 × 1 = 146.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			int len = listAdapter.getCount();
			for (int i = 0; i < len; i++) {
				View listItem = listAdapter.getView(i, null, listView);
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView
					.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}

	}

	private void getStartData(final String keyWord) {
		// Raised on the main thread before the worker starts, so suggestion replies sent for
		// earlier text no longer match.
		mSearches++;
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {

				// The data reply carries no count in arg1, so when several searches overlap,
				// whichever reply arrives last fills the list.
				List<ProviderModel> result = new ProviderSDK(
						ProviderSearchActivity.this, null).getSearchData(
						keyWord, "1");
				Message msg = new Message();
				msg.what = GET_DATA_LIST;
				msg.obj = result;
				mHandler.sendMessage(msg);

			}
		}).start();
	}

	private SeProviderItemAdapter mDataAdapter;

	private void updateDataListView(Message msg) {

		// A null reply leaves every view as it was.
		if (msg.obj != null) {

			@SuppressWarnings("unchecked")
			List<ProviderModel> result = (List<ProviderModel>) msg.obj;
			if (result.size() > 0) {
				// The adapter is rebuilt from the models' pid, nickname, description and follow
				// values.
				mDataAdapter.clean();
				for (ProviderModel pm : result) {

					mDataAdapter.addProvider(pm.getPid(), pm.getNickname(),
							pm.getDescription(), pm.getFollow());
				}
				mDataAdapter.notifyDataSetChanged();
				mLayoutHint.setVisibility(View.GONE);
				mLayoutFollows.setVisibility(View.GONE);
				mBsLayout.setVisibility(View.GONE);
				mlayoutNoData.setVisibility(View.GONE);
				mSearchData.setVisibility(View.VISIBLE);
			} else {

				mSearchData.setVisibility(View.GONE);
				mLayoutHint.setVisibility(View.GONE);
				mLayoutFollows.setVisibility(View.GONE);
				mBsLayout.setVisibility(View.GONE);
				mlayoutNoData.setVisibility(View.VISIBLE);

			}
		}

	}

	/**
	 * Named like Activity.startActivity but takes a provider id. A local record of type
	 * "service_link" opens a web page using its param as the URL; any other or missing record
	 * opens the message screen. Both use request code 1, so result code 10 from either also
	 * reaches onActivityResult.
	 */
	private void startActivity(String pid) {
		ProviderModel pmodel = ProviderDBManager.getInstance(
				ProviderSearchActivity.this).findProviderInfo(
				Account.getUser_Id(ProviderSearchActivity.this), pid);
		if (pmodel != null && "service_link".equals(pmodel.getType())) {

			Intent intent = new Intent(this, MessageWebActivity.class);
			intent.putExtra("title", pmodel.getNickname());
			intent.putExtra("url", pmodel.getParam());
			intent.putExtra("pid", pmodel.getPid());
			startActivityForResult(intent, 1);

		} else {
			Intent intent = new Intent(this, ProviderMessageActivity.class);
			intent.putExtra("pid", pid);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void initPageName() {
		// Label for this screen, stored in the field mPageName.
		this.mPageName = "ProviderSearchActivity";

	}
}
