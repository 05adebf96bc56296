/*
 * Runs an update in three steps: checkUpdateInfo shows a dialog built from the version model, its
 * positive button calls download, and a successful download hands the file to install. download
 * shows a non-cancelable progress dialog on the calling thread and copies the HTTP body to a file
 * on a new thread. It posts progress and the outcome back through a main-looper Handler, so every
 * dialog and Toast call runs on the main thread. After creation, progressDialog is touched only
 * from those posted runnables.
 */
package com.cylalix.sc.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.MyAlertDialog;
import com.cylalix.sc.model.AppVersionModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：询问用户，同意后下载新版APK并打开安装
 */
public class UpdateManager {
	private Context mContext;
	private AppVersionModel model;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context activity, AppVersionModel model) {
		this.mContext = activity;
		this.model = model;
	}

	public void checkUpdateInfo() {
		StringBuilder text = new StringBuilder();
		String[] content = model.getVersion_content();
		if (content != null) {
			// Each line of the notes gets a trailing newline, and trim drops the last one. A null
			// array gives an empty message.
			for (String line : content) {
				text.append(line).append("\n");
			}
		}
		final MyAlertDialog dialog = new MyAlertDialog(mContext, text.toString().trim(),
				"版本更新发现新版本 " + model.getVersion());
		dialog.setOnPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				download();
			}
		});
		dialog.setOnNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void download() {
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("正在下载新版本...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		// The model's url is a path appended to the configured host. The file name carries the
		// version, so downloading the same version again writes to the same file.
		final String url = Config.getUrlHost() + model.getUrl();
		final File apk = new File(FileUtil.getDownloadFolder(), "scomm_" + model.getVersion() + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// getContentLength is -1 when no length is sent. Progress is then never posted
					// and the bar stays at zero.
					final int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int len;
					int count = 0;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						count += len;
						if (total > 0) {
							// count is widened to long before multiplying, so large files cannot
							// overflow int. For example, 30,000,000 of 40,000,000 bytes gives
							// 3,000,000,000 / 40,000,000 = 75.
							final int percent = (int) (count * 100L / total);
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.setProgress(percent);
								}
							});
						}
					}
					out.close();
					in.close();
					// The status is read after the copy. Any exception, or a status other than
					// 200, leaves ok false and the Toast branch runs.
					ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
				} catch (Exception e) {
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// The runnable can capture only effectively final locals, hence this copy of ok.
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						if (success) {
							install(apk);
						} else {
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}).start();
	}

	private void install(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
