/*
 * Shows a picture from a file path in a zoomable view and writes it to an output path. loadBitmap
 * decodes the picture scaled down. save compresses the view's current bitmap to JPEG and returns
 * the output path to the caller. The back button leaves without a result.
 */
package com.cylalix.sc.imageedit.editimage;

import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.imageedit.editimage.ui.imagezoom.ImageViewTouch;

/**
 * Picture editor: shows the picture of extra "file_path" zoomable; save writes it as JPEG to extra
 * "extra_output" and returns RESULT_OK with "save_file_path".
 */
public class EditImageActivity extends BaseActivity {
	/** Longest side a picture is decoded at. */
	private static final int MAX_SIDE = 1600;

	private ImageViewTouch ivEditImageMain;
	private String saveFilePath;

	@Override
	protected void initPageName() {
		mPageName = "EditImageActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editimage);
		ivEditImageMain = (ImageViewTouch) findViewById(R.id.ivEditImageMain);
		Button btnBack = (Button) findViewById(R.id.btnEditImageBack);
		Button btnSave = (Button) findViewById(R.id.btnEditImageSave);
		// May be null, in which case save only reports failure and the screen stays open.
		saveFilePath = getIntent().getStringExtra("extra_output");

		Bitmap bitmap = loadBitmap(getIntent().getStringExtra("file_path"));
		// A missing or undecodable file leaves the view empty with a failure message, and the
		// screen stays open.
		if (bitmap == null) {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
		} else {
			ivEditImageMain.setImageBitmap(bitmap);
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private Bitmap loadBitmap(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Sample sizes are powers of two and double until the longest side fits: a 4000 by 3000
		// picture goes 4000, 2000, 1000 and stops at 4. 3200/2 is exactly 1600, so a picture 3200
		// wide uses 2. If reading the bounds fails, outWidth and outHeight are -1 and the size
		// stays 1.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	private void save() {
		Bitmap bitmap = ivEditImageMain.getBitmap();
		if (bitmap == null || saveFilePath == null) {
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(saveFilePath);
			// Quality 90 of 100; on an IOException the screen stays open, so the user can try
			// again.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("save_file_path", saveFilePath);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ivEditImageMain.dispose();
	}
}
