/*
 * Loads the category list from ProviderSDK, which answers on myhandler with message 111, and
 * forwards what child screens return. titles mirrors categories in the same order, so a tapped
 * position indexes both lists. A pending follow change is parked as the back button's tag until
 * back() turns it into this screen's result.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.model.ProviderCategoryModel;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.StatusCode;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务号分类：点一个分类打开该分类下的服务号列表（ProviderSubSelectActivity，extras c、t）。
 * 选中已关注的服务号（30）立即交回；关注变化（10/20）在返回时交回。
 */
public class ProviderCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ImageButton btnCategoryBack;
	private List<ProviderCategoryModel> categories = new ArrayList<ProviderCategoryModel>();
	private List<String> titles = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void initPageName() {
		mPageName = "ProviderCategoryActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_providercategory);
		btnCategoryBack = (ImageButton) findViewById(R.id.btnCategoryBack);
		btnCategoryBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		ListView lvCategory = (ListView) findViewById(R.id.lvCategory);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
		lvCategory.setAdapter(adapter);
		lvCategory.setOnItemClickListener(this);

		// Without a network only a toast shows and the list stays empty; nothing retries the
		// request.
		if (!NetUtil.checkNet(this)) {
			Toast.makeText(this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT).show();
		} else {
			showLoading();
			new ProviderSDK(this, myhandler).getProviderCategory();
		}
	}

	private Handler myhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 111) {
				shutLoading();
				// A null obj means the request failed, and the old list is kept.
				if (msg.obj != null) {
					// The cast is unchecked, so message 111 must carry a List of
					// ProviderCategoryModel.
					categories = (List<ProviderCategoryModel>) msg.obj;
					titles.clear();
					for (ProviderCategoryModel pcm : categories) {
						titles.add(pcm.getTitle());
					}
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(ProviderCategoryActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProviderCategoryModel pcm = categories.get(position);
		Intent intent = new Intent(this, ProviderSubSelectActivity.class);
		intent.putExtra("c", pcm.get_id());
		intent.putExtra("t", pcm.getTitle());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case 10:
		case 20:
			// Only the latest of 10 and 20 is kept; e.g. 10 then 20 returns 20.
			btnCategoryBack.setTag(resultCode);
			break;
		case 30:
			// 30 carries the chosen provider's data, so it is passed up at once and this screen
			// closes.
			setResult(resultCode, data);
			finish();
			break;
		}
	}

	private void back() {
		Object obj = btnCategoryBack.getTag();
		if (obj != null) {
			// The tag is an Integer, read back through its string form.
			setResult(Integer.parseInt(obj.toString()));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handled on the first event of a press and consumed, so the parked result is set before
		// the screen closes.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
