/*
 * Shows one provider's profile, passed in as a serialized ProviderModel under "pm", and lets the
 * user follow, unfollow, switch its alerts, open its message history or open its QR code. onCreate
 * first fills the screen from the local ProviderDBManager record, then, when online, asks
 * ProviderSDK for fresh data. Every SDK reply comes back to myhandler, which branches on msg.what.
 * btnViewDetail's tag holds the provider pid that the follow, unfollow and result intents read.
 * btnProviderDetailBack's tag holds the result code that back() returns.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.CircleImageView;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.StatusCode;

public class ProviderDetailActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton btnProviderDetailBack;
	private ImageButton btnProviderDetailMenu;

	private CircleImageView imgIcon;
	private TextView txtName, txtDescription, textHistory, textQRcode;
	private Button btnFriending;
	private Button btnViewDetail;
	private ToggleButton btnToggle;
	private MyAlertDialog dialog;

	/**
	 * pid comes from the intent and uid from Account; the pair is the key for the local provider
	 * record and for its alert setting.
	 */
	private String pid, uid;

	private String avatar_update_at = "";
	private ProviderModel locpm;
	/**
	 * Defaults to 1, so the toggle keeps its layout state unless a stored record holds 0.
	 */
	private int new_notice = 1;

	private final static String TAG = "ProviderDetailActivity";

	@Override
	protected void initPageName() {
		this.mPageName = "ProviderDetailActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_providerdetail);
		btnProviderDetailBack = (ImageButton) findViewById(R.id.btnProviderDetailBack);
		btnProviderDetailMenu = (ImageButton) findViewById(R.id.btnProviderDetailMenu);
		imgIcon = (CircleImageView) findViewById(R.id.imgIcon);
		txtName = (TextView) findViewById(R.id.txtName);
		txtDescription = (TextView) findViewById(R.id.txtDescription);
		btnFriending = (Button) findViewById(R.id.btnFriending);
		btnViewDetail = (Button) findViewById(R.id.btnViewDetail);
		textHistory = (TextView) findViewById(R.id.textHistory);
		textQRcode = (TextView) findViewById(R.id.textQRcode);
		btnToggle = (ToggleButton) findViewById(R.id.btnToggleId);

		uid = Account.getUser_Id(this);

		Intent intent = getIntent();
		final ProviderModel pm = (ProviderModel) intent.getSerializableExtra("pm");
		// Without a provider or a pid, only the back button gets a listener, so the screen can do
		// nothing but close.
		if (pm != null) {
			if (pm.getPid() != null) {
				pid = pm.getPid();
				textHistory.setOnClickListener(this);
				textQRcode.setOnClickListener(this);
				btnFriending.setOnClickListener(this);
				btnViewDetail.setOnClickListener(this);
				btnToggle.setOnClickListener(this);
				locpm = ProviderDBManager.getInstance(this).findProviderInfo(uid, pid);
				if (locpm != null) {
					new_notice = locpm.getNew_notice();
				}
				if (new_notice == 0) {
					btnToggle.setChecked(false);
				}
				// Only a followed local record fills the screen from cache. The View button
				// replaces Follow just for ptype 0; other ptypes keep the layout's button
				// visibility.
				if (locpm != null && locpm.getFollow() == 1) {
					if (locpm.getPtype() == 0) {
						btnFriending.setVisibility(View.GONE);
						btnViewDetail.setVisibility(View.VISIBLE);
					}

					btnViewDetail.setTag(locpm.getPid());
					txtName.setText(locpm.getNickname());
					txtDescription.setText(locpm.getDescription());

					avatar_update_at = locpm.getAvatar_update_date();
					imageLoader.displayImage(Config.getUrlHost() + "/avatar/" + locpm.getPid(), imgIcon);
				} else {
					btnViewDetail.setVisibility(View.GONE);
					btnFriending.setVisibility(View.VISIBLE);
				}
				// The cached view stays on screen offline; online, the fresh fetch's reply
				// refreshes it in handler case 128.
				if (!NetUtil.checkNet(ProviderDetailActivity.this)) {
					Toast.makeText(ProviderDetailActivity.this, StatusCode.getMsg(StatusCode.NoNetWork),
							Toast.LENGTH_SHORT).show();
				} else {
					new ProviderSDK(this, myhandler).getProvider(pm.getPid(), 128);
					showLoading();
				}
				btnProviderDetailMenu.setOnClickListener(this);
			}
		}
		btnProviderDetailBack.setOnClickListener(this);
	}

	/**
	 * Returning false means no system menu is shown; the menu key opens the same popup as the
	 * on-screen menu button.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 自定义的menu事件
		onClick(btnProviderDetailMenu);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_unFollow:
			unFollow();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnProviderDetailBack:
			back();
			break;
		case R.id.btnProviderDetailMenu:
			// The popup, whose only handled item is unfollow, appears only for a followed record
			// whose ptype is not 100 and whose provider_type is not 10. The check uses the locpm
			// field read in onCreate, which case 128 does not replace.
			if (locpm != null && locpm.getPtype() != 100 && locpm.getFollow() == 1 && 10 != locpm.getProvider_type()) {
				PopupMenu pop = new PopupMenu(ProviderDetailActivity.this, v);
				pop.getMenuInflater().inflate(R.menu.menu_info, pop.getMenu());
				pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return onOptionsItemSelected(item);
					}
				});
				pop.show();
			}
			break;
		case R.id.textQRcode:
			Intent intentQR = new Intent(this, MyQRCodeActivity.class);
			intentQR.putExtra("pid", pid);
			intentQR.putExtra("name", txtName.getText());
			startActivity(intentQR);
			break;
		// Each tap calls updateNew_alerts for this user and provider; the toggle's checked state
		// is not passed.
		case R.id.btnToggleId:
			ProviderDBManager.getInstance(ProviderDetailActivity.this).updateNew_alerts(uid, pid);
			break;
		case R.id.textHistory:
			Intent intent2 = new Intent(this, MessageWebActivity.class);
			intent2.putExtra("title", "查看历史消息");
			intent2.putExtra("url", Config.getUrlHost() + "/m/provider/gethistroymessage?pid=" + pid);
			// The history page gets "0" as its pid extra, while the provider id travels in the URL
			// query.
			intent2.putExtra("pid", "0");
			startActivity(intent2);
			break;
		case R.id.btnDefriending:
			unFollow();
			break;
		case R.id.btnFriending:
			follow();
			break;
		// Hands the pid back to the caller with result code 30 and closes.
		case R.id.btnViewDetail:
			Intent intent1 = new Intent();
			intent1.putExtra("pid", btnViewDetail.getTag().toString());
			setResult(30, intent1);
			finish();
		default:
			break;
		}
	}

	/**
	 * Following takes two steps: follow() fetches the provider, and only a non-null reply in case
	 * 118 goes on to setFollow.
	 */
	private void follow() {
		if (!NetUtil.checkNet(ProviderDetailActivity.this)) {
			Toast.makeText(ProviderDetailActivity.this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT)
					.show();
		} else {
			if (!Account.isLogin(this)) {
				Intent intentlogin = new Intent(ProviderDetailActivity.this, UserLoginActivity.class);
				startActivityForResult(intentlogin, 1);
			} else {
				new ProviderSDK(this, myhandler).getProvider(pid);
			}
		}
	}

	private void unFollow() {
		if (!NetUtil.checkNet(ProviderDetailActivity.this)) {
			Toast.makeText(ProviderDetailActivity.this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT)
					.show();
		} else {
			// Unfollowing needs confirmation. The positive button sends setUnollow with the tag
			// pid, and the reply is handled in case 124. The negative button only dismisses the
			// dialog.
			String message = "不再关注“" + txtName.getText() + "”后将不再收到其下发的消息";
			dialog = new MyAlertDialog(this, message);
			dialog.setOnPositiveListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new ProviderSDK(ProviderDetailActivity.this, myhandler).setUnollow(btnViewDetail.getTag().toString());
				}
			});
			dialog.setOnNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * With no tag, the screen just finishes with no result set. After a successful follow, case
	 * 122 sets the tag to 10, so "10" is parsed and the caller gets result 10 plus the pid.
	 */
	private void back() {
		Object obj = btnProviderDetailBack.getTag();
		if (obj != null) {
			Intent bi = new Intent();
			bi.putExtra("pid", pid);
			setResult(Integer.parseInt(obj.toString()), bi);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event of a press counts, so holding Back does not call back()
		// repeatedly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the main thread, so SDK replies run here, where the views can be touched. Cases 2
	 * and 3 show and hide the loading indicator.
	 */
	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				showLoading();
				break;
			case 3:
				shutLoading();
				break;
			case 118:
				if (msg.obj != null) {
					// The fetched provider's pid goes on btnViewDetail's tag, which case 122 and the
					// View button read; it is not set yet when the screen's own fetch failed.
					btnViewDetail.setTag(((ProviderModel) msg.obj).getPid());
					// This local pid shadows the field and is the freshly fetched value.
					String pid = btnViewDetail.getTag().toString();
					showLoading();
					new ProviderSDK(ProviderDetailActivity.this, myhandler).setFollow(pid);
				} else {
					shutLoading();
					Toast.makeText(ProviderDetailActivity.this, "关注失败！", Toast.LENGTH_SHORT).show();
				}
				break;
			// Unfollow reply: arg1 of 1 returns result 20 with the pid and closes the screen; any
			// other value leaves the dialog up and shows a toast.
			case 124:
				shutLoading();
				if (msg.arg1 == 1) {
					Intent intent = new Intent();
					intent.putExtra("pid", btnViewDetail.getTag().toString());
					setResult(20, intent);
					finish();
				} else {
					Toast.makeText(ProviderDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				}
				break;
			// Follow reply. On arg1 of 1 it sets FragmentPage2.NEEDREFRESH, requests messages for
			// the pid, swaps Follow for View and marks the back result as 10.
			case 122:
				shutLoading();
				if (msg.arg1 == 1) {
					FragmentPage2.NEEDREFRESH = true;
					new ProviderSDK(ProviderDetailActivity.this, myhandler).getMessage(1, "0", "", btnViewDetail.getTag().toString());

					btnFriending.setVisibility(View.GONE);
					btnViewDetail.setVisibility(View.VISIBLE);
					btnViewDetail.setOnClickListener(ProviderDetailActivity.this);
					btnProviderDetailBack.setTag(10);
					Toast.makeText(ProviderDetailActivity.this, "已添加！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ProviderDetailActivity.this, "关注失败！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 126:
				shutLoading();
				break;
			case 127:
				shutLoading();
				break;
			// Fresh provider data. The null case only hides loading and keeps the cached view.
			case 128:
				shutLoading();
				ProviderModel pm = (ProviderModel) msg.obj;
				if (pm != null) {
					btnViewDetail.setTag(pm.getPid());
					txtName.setText(pm.getNickname());
					txtDescription.setText(pm.getDescription());

					pm.getAvatar_update_date();
					// 图片刷新
					imageLoader.displayImage(Config.getUrlHost() + "/avatar/" + pm.getPid(), imgIcon);
					// This local locpm shadows the field, so only these button states follow the
					// new database read, not the menu check in onClick.
					ProviderModel locpm = ProviderDBManager.getInstance(ProviderDetailActivity.this).findProviderInfo(
							Account.getUser_Id(ProviderDetailActivity.this), pm.getPid());
					// An unfollowed or missing record always shows Follow. A followed one switches
					// to View only when ptype is 0.
					if (locpm == null || locpm.getFollow() != 1) {
						btnViewDetail.setVisibility(View.GONE);
						btnFriending.setVisibility(View.VISIBLE);
					} else if (locpm.getFollow() == 1) {
						if (locpm.getPtype() == 0) {
							btnFriending.setVisibility(View.GONE);
							btnViewDetail.setVisibility(View.VISIBLE);
						}
					}
				}
				break;
			}
		}
	};
}
