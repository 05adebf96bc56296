/*
 * Scans two public folders once in onCreate, sorts the files and serves them to PictureAdapter.
 * Taps toggle paths in selectedPicture, which both the grid's check boxes and the OK label read.
 * The scan runs on the main thread and is not repeated, so files added later appear only when the
 * screen is opened again.
 */
package com.cylalix.sc.activity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;

/**
 * Picture picker: the pictures of the device's Pictures and DCIM folders in a grid, newest first.
 * Up to extra "intent_max_num" (default 9) can be ticked; OK returns RESULT_OK with
 * "intent_selected_picture" = ArrayList of absolute paths. Back returns RESULT_CANCELED.
 */
public class SelectPictureActivity extends BaseActivity {
	private int maxNum;
	private ArrayList<File> allPictures = new ArrayList<File>();
	private ArrayList<String> selectedPicture = new ArrayList<String>();
	private Button btnSelectPictureOk;
	private PictureAdapter adapter;

	@Override
	protected void initPageName() {
		mPageName = "SelectPictureActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectpicture);
		// maxNum caps the selection and appears in the OK label, e.g. "确定(2/9)".
		maxNum = getIntent().getIntExtra("intent_max_num", 9);

		Button btnBack = (Button) findViewById(R.id.btnSelectPictureBack);
		btnSelectPictureOk = (Button) findViewById(R.id.btnSelectPictureOk);
		GridView gvSelectPicture = (GridView) findViewById(R.id.gvSelectPicture);
		TextView txtEmpty = (TextView) findViewById(R.id.txtSelectPictureEmpty);

		findPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		findPictures(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		Collections.sort(allPictures, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Returns the sign of the long difference instead of casting it to int, which
				// could overflow; e.g. a at 2000 and b at 1000 give -1000, so a, the newer file,
				// comes first.
				long diff = b.lastModified() - a.lastModified();
				return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
			}
		});
		// Decided once after the scan, since the list never changes later.
		txtEmpty.setVisibility(allPictures.isEmpty() ? View.VISIBLE : View.GONE);

		adapter = new PictureAdapter();
		gvSelectPicture.setAdapter(adapter);
		gvSelectPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = allPictures.get(position).getAbsolutePath();
				// Unticking is always allowed, even at the limit. With 9 of 9 ticked, tapping a
				// new picture only shows the toast and nothing is redrawn.
				if (selectedPicture.contains(path)) {
					selectedPicture.remove(path);
				} else if (selectedPicture.size() >= maxNum) {
					Toast.makeText(SelectPictureActivity.this, "最多只能选择" + maxNum + "张图片",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					selectedPicture.add(path);
				}
				updateOkText();
				adapter.notifyDataSetChanged();
			}
		});
		updateOkText();

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		btnSelectPictureOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedPicture.isEmpty()) {
					Toast.makeText(SelectPictureActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				// An ArrayList goes in through the Serializable overload of putExtra.
				data.putExtra("intent_selected_picture", selectedPicture);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}

	private void findPictures(File dir) {
		// listFiles gives null for a folder that is missing or unreadable, and such a folder is
		// skipped.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Lower-cased so ".JPG" and ".Png" match too. Subfolders are searched recursively, so
			// a deep tree is walked in full.
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				findPictures(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".gif")) {
				allPictures.add(file);
			}
		}
	}

	private void updateOkText() {
		btnSelectPictureOk.setText("确定(" + selectedPicture.size() + "/" + maxNum + ")");
	}

	private class PictureAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return allPictures.size();
		}

		@Override
		public Object getItem(int position) {
			return allPictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_selectpicture, parent, false);
			}
			ImageView ivPicture = (ImageView) convertView.findViewById(R.id.ivSelectPictureItem);
			CheckBox cbPicture = (CheckBox) convertView.findViewById(R.id.cbSelectPictureItem);
			String path = allPictures.get(position).getAbsolutePath();
			imageLoader.displayImage("file://" + path, ivPicture, defaultOptions);
			// Recycled views are reset from selectedPicture every time, so a tick never carries
			// over to another picture.
			cbPicture.setChecked(selectedPicture.contains(path));
			return convertView;
		}
	}
}
