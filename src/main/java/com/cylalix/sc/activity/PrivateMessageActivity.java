/*
 * Builds one list from two local sources, system providers and chat partners, and keeps it in step
 * with background work. initList reads both databases. Two threads fetch the true-word entry and
 * fresh user info, and each posts to mHandler, which reruns showAd or initList on the main thread.
 * Results from child screens and changes in the adapter are folded into one resultCode, which
 * back() hands to the caller.
 */
package com.cylalix.sc.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.adapter.MyPrivateItemAdapter;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.HomeDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.AdModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.TrueWordSDK;
import com.cylalix.sc.sdk.UserSDK;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 我的消息：系统消息（provider_type 10 的服务号）和私信对象，点击进入聊天；顶部为真心话入口
 */
public class PrivateMessageActivity extends BaseActivity {

	private ListView lvPrivate;
	private MyPrivateItemAdapter mAdapter;
	private LinearLayout llPrivateAd;
	private String uid;
	/** 列表中系统服务号的编号，点击时以pid打开 */
	private Set<String> providerIds = new HashSet<String>();
	/** 返回给上一页的结果：100 未读数有变，120 聊天记录有变 */
	private int resultCode = 0;

	/**
	 * Created on the main thread, so the worker threads below reach the UI only through it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 真心话入口
				showAd();
				break;
			case 13:// 距离等用户信息已更新
				initList();
				break;
			}
		}
	};

	@Override
	protected void initPageName() {
		mPageName = "PrivateMessageActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privatemessage);

		llPrivateAd = (LinearLayout) findViewById(R.id.llPrivateAd);
		lvPrivate = (ListView) findViewById(R.id.lvPrivate);
		lvPrivate.setEmptyView(findViewById(R.id.txtPrivateEmpty));
		mAdapter = new MyPrivateItemAdapter(this);
		lvPrivate.setAdapter(mAdapter);

		findViewById(R.id.btnPrivateBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		lvPrivate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String tid = ((UserModel) mAdapter.getItem(position)).getUserid();
				Intent intent = new Intent(PrivateMessageActivity.this, ProviderMessageActivity.class);
				// The same chat screen serves both kinds of entry: system accounts get a "pid"
				// extra and partners get a "targetId" extra.
				intent.putExtra(providerIds.contains(tid) ? "pid" : "targetId", tid);
				startActivityForResult(intent, 1);
			}
		});
		lvPrivate.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final String tid = ((UserModel) mAdapter.getItem(position)).getUserid();
				if (providerIds.contains(tid)) {
					// Returning false leaves the long click unhandled, so system accounts cannot
					// be deleted.
					return false;
				}
				new AlertDialog.Builder(PrivateMessageActivity.this).setItems(new String[] { "删除该聊天" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// position was captured when the dialog opened; the local record
								// is deleted first, then the row.
								UserDBManager.getInstance(PrivateMessageActivity.this).deleteUser(uid, tid);
								mAdapter.remove(position);
								mAdapter.notifyDataSetChanged();
							}
						}).show();
				return true;
			}
		});
		llPrivateAd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAd((AdModel) v.getTag());
			}
		});

		// initList must run before userIds(), which reads the uid that initList sets.
		initList();
		showAd();
		new Thread(new Runnable() {
			public void run() {
				TrueWordSDK.getInstance().getPrivateMessageAd(PrivateMessageActivity.this);
				mHandler.sendEmptyMessage(1);
			}
		}).start();
		final String ids = userIds();
		// Ids are comma-joined, e.g. "u1,u2"; with no chat partners no request is made.
		if (ids.length() > 0) {
			new Thread(new Runnable() {
				public void run() {
					new UserSDK(PrivateMessageActivity.this, mHandler).findUserInfoByIds(ids);
				}
			}).start();
		}
	}

	/**
	 * 从本地读取系统服务号和私信对象
	 */
	private void initList() {
		uid = Account.getUser_Id(this);
		mAdapter.clean();
		providerIds.clear();
		for (ProviderModel pm : ProviderDBManager.getInstance(this).findMyFollowProvider(uid)) {
			if (pm.getProvider_type() == 10) {
				providerIds.add(pm.getPid());
				// System entries have no profile, so gender is 0 and birthday and distance are
				// empty.
				mAdapter.addUser(uid, pm.getPid(), pm.getNickname(), pm.getLastword(), pm.getLasttime(),
						pm.getUnreadcount(), 0, "", "");
			}
		}
		for (UserModel um : UserDBManager.getInstance(this).findMyUsers(uid)) {
			mAdapter.addUser(uid, um.getUserid(), um.getNickname(), um.getLastword(), um.getLasttime(),
					um.getUnreadcount(), um.getGender(), um.getBirthday(), um.getDistance());
		}
		mAdapter.notifyDataSetChanged();
	}

	private String userIds() {
		StringBuilder sb = new StringBuilder();
		for (UserModel um : UserDBManager.getInstance(this).findMyUsers(uid)) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(um.getUserid());
		}
		return sb.toString();
	}

	/**
	 * 显示本地保存的真心话入口，没有时隐藏
	 */
	private void showAd() {
		AdModel ad = HomeDBManager.getInstance(this).getTrueWordByPosition();
		if (ad == null) {
			llPrivateAd.setVisibility(View.GONE);
			return;
		}
		llPrivateAd.setTag(ad);
		((TextView) findViewById(R.id.txtPrivateAdTitle)).setText(ad.getTitle());
		((TextView) findViewById(R.id.txtPrivateAdDesc)).setText(ad.getDescription());
		// pic_url is a path appended to the host.
		imageLoader.displayImage(Config.getUrlHost() + ad.getPic_url(),
				(ImageView) findViewById(R.id.imgPrivateAd), defaultOptions);
		llPrivateAd.setVisibility(View.VISIBLE);
	}

	private void openAd(AdModel ad) {
		String link = ad.getLink();
		if (link == null || link.length() == 0) {
			return;
		}
		// Only the exact function link checked here and "url" links do anything; any other link
		// type is ignored.
		if ("function".equals(ad.getLink_type()) && "ihjics://truthwords".equals(link)) {
			if (Account.isLogin(this)) {
				startActivity(new Intent(this, TrueWordActivity.class));
			} else {
				// Without a login the login screen opens first, and its return refreshes the list
				// like any other return.
				startActivityForResult(new Intent(this, UserLoginActivity.class), 1);
			}
		} else if ("url".equals(ad.getLink_type())) {
			Intent intent = new Intent(this, MessageWebActivity.class);
			intent.putExtra("title", ad.getTitle());
			intent.putExtra("url", link);
			intent.putExtra("pid", "0");
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 切换主页标签的结果交给上一页
		if (resultCode >= 122 && resultCode <= 125) {
			setResult(resultCode, data);
			finish();
			return;
		}
		// 120 is sticky and is never lowered, while any other result sets 100 only when nothing is
		// recorded yet; e.g. returns of 100 then 120 leave 120, and 120 then 100 also leave 120.
		if (resultCode == 120) {
			this.resultCode = 120;
		} else if (this.resultCode == 0) {
			this.resultCode = 100;
		}
		initList();
	}

	private void back() {
		// Changes in the adapter alone also count as 100 when no child result was recorded.
		if (resultCode == 0 && mAdapter.getChangeType() > 0) {
			resultCode = 100;
		}
		// With 0 nothing is set, so the caller receives the default RESULT_CANCELED.
		if (resultCode > 0) {
			setResult(resultCode);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event of a press acts, and returning true consumes it, so the default
		// back handling does not finish without a result.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
