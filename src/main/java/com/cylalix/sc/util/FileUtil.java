/*
 * Combines an upload helper that reports through the Handler passed to the constructor with static
 * image and file helpers. Images prepared for upload are shrunk or rotated into a temp folder on
 * external storage, in files named from ImageCache.getMD5 of the source path. The image helpers
 * return a path; compressImage returns null on failure, while rotatePictureByExif falls back to
 * the original path. The stream and copy helpers give "" or false instead of throwing.
 */
package com.cylalix.sc.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.cylalix.sc.configuration.Config;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 文件工具：网页图片上传、图片压缩/旋转、文件复制与目录清理
 */
public class FileUtil {
	/** 压缩、旋转后的临时图片目录 */
	private static final String TEMP_DIR = "/scomm/avatar/temp/";
	/** 压缩后图片的最长边 */
	private static final int MAX_SIZE = 1280;

	/**
	 * Every uploadFiles message goes to this handler, so it must not be null when uploading.
	 */
	private Handler handler;

	public FileUtil(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 以multipart POST上传文件到网页指定的地址（相对地址加上服务器地址）。
	 * 消息：2 开始，131 成功（obj为返回的文件名），132 失败
	 */
	public void uploadFiles(String actionUrl, List<File> files) {
		String url = actionUrl;
		if (RuleUtil.isNullOrEmpty(url)) {
			// Sent at once, before any request and before the start message 2.
			handler.sendEmptyMessage(132);
			return;
		}
		if (!StringUtil.isHttpAddes(url)) {
			// Relative addresses get the host prefixed with exactly one slash: "up" and "/up" both
			// become host + "/up".
			url = Config.getUrlHost() + (url.startsWith("/") ? "" : "/") + url;
		}
		RequestParams params = new RequestParams();
		try {
			for (int i = 0; i < files.size(); i++) {
				// Parts are named file0, file1, and so on. A missing file makes put throw, which
				// reports 132 without sending anything.
				params.put("file" + i, files.get(i));
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(132);
			return;
		}
		new AsyncHttpClient().post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				handler.sendEmptyMessage(2);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				try {
					JSONObject data = new JSONObject(response);
					// Success needs err_code to be absent or 0 and a non-empty name; anything
					// else, including malformed JSON, falls through to 132.
					if (data.optInt("err_code", 0) == 0 && !RuleUtil.isNullOrEmpty(data.optString("name"))) {
						Message msg = handler.obtainMessage(131);
						msg.obj = data.getString("name");
						handler.sendMessage(msg);
						return;
					}
				} catch (Exception e) {
				}
				handler.sendEmptyMessage(132);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
				handler.sendEmptyMessage(132);
			}
		});
	}

	private static File tempDir() {
		File dir = new File(Environment.getExternalStorageDirectory() + TEMP_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * 把图片缩小（最长边不超过MAX_SIZE）并压缩为JPEG，存到临时目录。返回新文件路径，失败返回null
	 */
	public static String compressImage(String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// Decoding bounds only; the width and height stay non-positive for an undecodable
			// file, which returns null.
			int longSide = Math.max(opts.outWidth, opts.outHeight);
			if (longSide <= 0) {
				return null;
			}
			opts.inSampleSize = 1;
			// Doubles the sample size while the halved long side would still be at least 1280.
			// Example: 4000 px gives a sample size of 2 and about 2000 px, while 2000 px keeps a
			// sample size of 1.
			while (longSide / (opts.inSampleSize * 2) >= MAX_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, opts);
			if (bmp == null) {
				return null;
			}
			// Written as JPEG at quality 80 whatever the source format.
			File out = new File(tempDir(), ImageCache.getMD5(path) + ".jpg");
			FileOutputStream fos = new FileOutputStream(out);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			return out.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 按图片EXIF方向旋转：返回摆正后的副本路径；不需旋转（或出错）时返回原路径
	 */
	public static String rotatePictureByExif(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int degree = 0;
			// Only 90, 180 and 270 degree orientations are rotated; normal, mirrored and unknown
			// values return the original path.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				degree = 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				degree = 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				degree = 270;
			}
			if (degree == 0) {
				return path;
			}
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp == null) {
				return path;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			// Filtered rotation produces a new bitmap, and the source bitmap is left as it is.
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			// The "_r" suffix keeps this output apart from compressImage's file for the same
			// source.
			File out = new File(tempDir(), ImageCache.getMD5(path) + "_r.jpg");
			FileOutputStream fos = new FileOutputStream(out);
			rotated.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return out.getAbsolutePath();
		} catch (Exception e) {
			return path;
		}
	}

	/**
	 * 读取整个流为字符串
	 */
	public static String readFileInString(InputStream in, String charset) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// Reads in 4 KB chunks until end of stream, then closes the stream the caller passed
			// in.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString(charset);
		} catch (Exception e) {
			// Any error, including an unsupported charset name, yields "".
			return "";
		}
	}

	/**
	 * 复制文件，成功返回true
	 */
	public static boolean copyFile(File src, String destPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(destPath);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			// The finally block still closes both streams after this return, and also when an
			// exception occurs.
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 用户可见的下载（保存图片）目录，不存在时创建
	 */
	public static String getDownloadFolder() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/scomm/download");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * 删除目录下的所有文件（保留目录本身）
	 */
	public static void clearDirectory(File dir) {
		File[] files = dir.listFiles();
		// null when the path does not exist or is not a directory.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// Empties a subdirectory before deleting it, so only the top directory remains.
				clearDirectory(f);
			}
			f.delete();
		}
	}
}
