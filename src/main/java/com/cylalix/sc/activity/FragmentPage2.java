/*
 * Keeps the followed-provider list on the main screen's service tab in step with the local
 * database and the server. refreshList rebuilds the list from ProviderDBManager and reports the
 * unread total to MainActivity. syncList asks ProviderSDK for an update, and its message 102
 * triggers another refreshList. MainActivity drives the tab through onMainAction; other screens
 * reach it through the static NEEDREFRESH flag and through activity results.
 */
package com.cylalix.sc.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseFragment;
import com.cylalix.sc.adapter.MyProviderItemAdapter;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.ProviderSDK;
import com.umeng.analytics.MobclickAgent;

/**
 * 服务tab：我关注的服务号列表
 */
public class FragmentPage2 extends BaseFragment implements MainActivity.OnMainListener {

	private static final String TAG = "FragmentPage2";
	/**
	 * Static, so any screen can set it; onResume reads and clears it, so one set causes one
	 * refresh.
	 */
	public static boolean NEEDREFRESH = false; // 关注了新的服务号，需要刷新列表

	private MainActivity mainActivity;
	private ListView lvTab2;
	private Button btnTab2TitleRight;
	private MyProviderItemAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity, otherwise this cast throws.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_2, container, false);
		lvTab2 = (ListView) view.findViewById(R.id.lvTab2);
		btnTab2TitleRight = (Button) view.findViewById(R.id.btnTab2TitleRight);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here rather than in onCreateView because it needs mainActivity from onAttach and
		// the views from onCreateView.
		adapter = new MyProviderItemAdapter(mainActivity);
		lvTab2.setAdapter(adapter);
		lvTab2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openProvider((ProviderModel) adapter.getItem(position));
			}
		});
		btnTab2TitleRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(mainActivity, ProviderSelectActivity.class), 2);
			}
		});
		refreshList();
		syncList();
	}

	/**
	 * 从本地读取我关注的服务号，并在tab上显示未读总数
	 */
	private void refreshList() {
		// Cleared first so repeated refreshes never duplicate rows.
		adapter.clean();
		int unread = 0;
		if (Account.isLogin(mainActivity)) {
			for (ProviderModel pm : ProviderDBManager.getInstance(mainActivity).findMyFollowProvider(Account.getUser_Id(mainActivity))) {
				adapter.addProvider(pm.getPid(), pm.getNickname(), pm.getDescription(), pm.getLastword(), pm.getFollow(),
						pm.getUnreadcount(), pm.getPtype(), pm.getType(), pm.getParam(), pm.getProvider_type());
				unread += pm.getUnreadcount();
			}
		}
		adapter.notifyDataSetChanged();
		// Sent even when logged out, then with 0; e.g. unread counts 3 and 2 send transfermsg(10,
		// 5).
		mainActivity.transfermsg(10, unread);
	}

	/**
	 * 与服务器同步我关注的服务号，完成后(102)刷新列表
	 */
	private void syncList() {
		if (Account.isLogin(mainActivity)) {
			new ProviderSDK(mainActivity, handler).updateMyProviders(Account.getUser_Id(mainActivity));
		}
	}

	private void openProvider(ProviderModel pm) {
		// A "service_link" provider opens its param as a web page; every other type opens the
		// message screen.
		if ("service_link".equals(pm.getType())) {
			Intent intent = new Intent(mainActivity, MessageWebActivity.class);
			intent.putExtra("title", pm.getNickname());
			intent.putExtra("url", pm.getParam());
			intent.putExtra("pid", pm.getPid());
			startActivityForResult(intent, 1);
		} else {
			Intent intent = new Intent(mainActivity, ProviderMessageActivity.class);
			intent.putExtra("pid", pm.getPid());
			startActivityForResult(intent, 1);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 102) {
				refreshList();
			}
		}
	};

	@Override
	public void onMainAction(String action) {
		// "umeng" only ends the page statistics. Every other action starts them and redraws the
		// list, and "clean" or "net" also resync with the server.
		if ("umeng".equals(action)) {
			MobclickAgent.onPageEnd(TAG);
			return;
		}
		MobclickAgent.onPageStart(TAG);
		refreshList();
		if ("clean".equals(action) || "net".equals(action)) {
			syncList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (NEEDREFRESH) {
			NEEDREFRESH = false;
			refreshList();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code, so results from the provider screens
		// (request 1) and the select screen (request 2) are handled alike.
		switch (resultCode) {
		case 30: // 选中了已关注的服务号
			// Result 30 must carry data with a "pid" extra; the provider is looked up locally and
			// opened only if it is found.
			ProviderModel pm = ProviderDBManager.getInstance(mainActivity).findProviderInfo(Account.getUser_Id(mainActivity), data.getStringExtra("pid"));
			if (pm != null) {
				openProvider(pm);
			}
			break;
		case 122:
			mainActivity.transfermsg(5);
			break;
		case 123:
			mainActivity.transfermsg(7);
			break;
		case 124:
			mainActivity.transfermsg(6);
			break;
		case 125:
			mainActivity.transfermsg(8);
			break;
		}
		// Runs after every return, so unread counts are read again whatever the returned screen
		// did.
		refreshList();
	}
}
