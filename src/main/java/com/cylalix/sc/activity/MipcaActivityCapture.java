/*
 * Ties the camera's life to the preview surface: surfaceCreated opens the camera and starts a
 * preview that feeds every frame to onPreviewFrame, and surfaceDestroyed releases it. The first
 * frame that decodes ends the screen with its text.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描二维码：相机预览的每一帧交给 zxing 解码，解出文字后以结果码 110、extra "result" 返回。
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera camera;

	@Override
	protected void initPageName() {
		mPageName = "MipcaActivityCapture";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.svCapture);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			// Rotation only changes what is displayed; the frames given to onPreviewFrame keep the
			// sensor's orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			// Releases whatever was opened before the failure.
			closeCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// 预览帧为 NV21，前 width*height 个字节即亮度
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop is the whole frame, and it is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Stopping the callback first keeps later frames from setting the result and finishing
			// a second time.
			camera.setPreviewCallback(null);
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(110, intent);
			finish();
		} catch (Exception e) {
			// 这一帧里没有二维码，等下一帧
		}
	}

	private void closeCamera() {
		// The null check lets both the open failure and surfaceDestroyed call this; the second
		// call does nothing.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
