/*
 * Lets the user crop a picture for an avatar: it decodes the file named by the imgurl extra at
 * reduced size into ClipImageLayout and applies optional padding and height extras. On confirm it
 * saves the clipped bitmap in a temp folder on external storage, named by the user id and the
 * source extension. The saved path goes back in an Intent with result code 81, and the screen
 * finishes after a confirm whether saving worked or not.
 */
package com.cylalix.sc.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.customview.ClipImageLayout;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.util.ImageUtil;

import java.io.File;

public class UserPictureClipActivity extends Activity {

	private ImageButton btnClipPicBack;
	private ImageView btnClipOk;
	private ClipImageLayout mClipImageLayout;
	private String ext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userpictureclip);

		// inSampleSize 2 decodes at half width and half height, a quarter of the pixels; a
		// 4000x3000 photo becomes 2000x1500.
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		/* 设置缩放比例 */
		bmpFactoryOptions.inSampleSize = 2;

		btnClipPicBack = (ImageButton) findViewById(R.id.btnClipPicBack);
		btnClipOk = (ImageView) findViewById(R.id.btnClipOk);
		mClipImageLayout = (ClipImageLayout) findViewById(R.id.id_clipImageLayout);
		Intent intent = this.getIntent();
		// Both extras default to -1, so a missing extra keeps the layout's own value while 0 is
		// still applied.
		int horizontalPadding = intent.getIntExtra("horizontalPadding", -1);
		int mHeight = intent.getIntExtra("mHeight", -1);
		if (horizontalPadding >= 0) {
			mClipImageLayout.setHorizontalPadding(horizontalPadding);
		}
		if (mHeight >= 0) {
			mClipImageLayout.setmHeight(mHeight);
		}
		try {
			String imgurl = intent.getStringExtra("imgurl");
			// ext keeps the dot, so photo.jpg gives .jpg, and it sets both the saved file's name
			// and its format; a missing imgurl or one with no dot throws here, and the empty catch
			// then leaves the confirm button without a listener.
			ext = imgurl.substring(imgurl.lastIndexOf("."));
			Bitmap bmp = BitmapFactory.decodeFile(imgurl, bmpFactoryOptions);
			mClipImageLayout.setImageBitmap(bmp);
			btnClipOk.setOnClickListener(listener);
		} catch (Exception e) {
		}
		btnClipPicBack.setOnClickListener(listener);
	}

	private void back() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("UserSDK", "2------->2");
			final int id = v.getId();
			switch (id) {
			case R.id.btnClipPicBack:
				back();
				break;
			case R.id.btnClipOk:
				try {
					Bitmap bitmap = mClipImageLayout.clip();
					String user_id = Account
							.getUser_Id(UserPictureClipActivity.this);
					// The temp folder is created when missing, and the name is the user id plus
					// ext, so a new clip for the same user and extension replaces the previous
					// file.
					String dir = Environment.getExternalStorageDirectory()
							+ "/scomm/avatar/temp/";
					File f = new File(dir);
					if (!f.exists()) {
						f.mkdirs();
					}
					String filename = dir + user_id + ext;
					ImageUtil.saveBitmap2file(bitmap, filename, ext);
					Intent intent = new Intent();
					intent.putExtra("imgurl", filename);
					// Result 81 carries the saved path; if an exception skips this line no result
					// is set here, and the finally block still closes the screen.
					UserPictureClipActivity.this.setResult(81, intent);
				} catch (Exception e) {
					Toast.makeText(UserPictureClipActivity.this, "上传失败",
							Toast.LENGTH_LONG).show();
				} finally {
					UserPictureClipActivity.this.finish();
				}
				break;
			default:
				break;
			}
		}
	};
}
