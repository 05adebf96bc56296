/*
 * Picks the text to encode from the intent, turns it into a QR bitmap with encode(), and shows it
 * with a name beside it.
 */
package com.cylalix.sc.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 二维码名片：带 pid 时为服务号（host/p/pid，扫描后打开该服务号），否则为当前用户的主页地址。
 */
public class MyQRCodeActivity extends BaseActivity {
	/**
	 * Side length in pixels of both the QR matrix and the bitmap built from it.
	 */
	private static final int SIZE = 480;

	@Override
	protected void initPageName() {
		mPageName = "MyQRCodeActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myqrcode);
		TextView txtName = (TextView) findViewById(R.id.txtQRCodeName);
		ImageView imgQRCode = (ImageView) findViewById(R.id.imgQRCode);
		findViewById(R.id.btnQRCodeBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String pid = getIntent().getStringExtra("pid");
		String content;
		if (pid != null) {
			// E.g. pid "42" encodes Config.getUrlHost() + "/p/42", and the name comes from the
			// "name" extra.
			content = Config.getUrlHost() + "/p/" + pid;
			txtName.setText(getIntent().getCharSequenceExtra("name"));
		} else {
			String uid = Account.getUser_Id(this);
			content = Config.getUrlHost() + "/member/" + uid;
			UserModel me = MyDBManager.getInstance(this).getMyInfo(uid);
			// The name is left unset when no local profile exists for the user.
			if (me != null) {
				txtName.setText(me.getNickname());
			}
		}
		try {
			imgQRCode.setImageBitmap(encode(content));
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	private Bitmap encode(String content) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE);
		int[] pixels = new int[SIZE * SIZE];
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				// Row-major fill where matrix.get takes (x, y); pixel (3, 2) lands at index 2 *
				// 480 + 3 = 963.
				pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
	}
}
