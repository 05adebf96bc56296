/*
 * Writes a Bitmap to a path at quality 100, choosing PNG or JPEG from the extension.
 */
package com.cylalix.sc.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

/**
 * 图片保存
 */
public class ImageUtil {

	/**
	 * 把Bitmap保存到文件；ext带点，".png"存为PNG，其它存为JPEG
	 */
	public static boolean saveBitmap2file(Bitmap bmp, String filePath, String ext) {
		// Case-insensitive, and the dot is required: "png" without it is saved as JPEG.
		Bitmap.CompressFormat format = ".png".equalsIgnoreCase(ext)
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(filePath);
			// Returns compress's own result; the stream is closed in finally either way.
			return bmp.compress(format, 100, out);
		} catch (Exception e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
