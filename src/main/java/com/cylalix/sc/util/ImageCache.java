/*
 * Caches images as files in the app's external cache directory, naming each file by the lowercase
 * hex MD5 of a key string such as an image URL, so the same key always maps to the same path.
 * Writers either stream the bytes from the network, re-encode a drawable's bitmap as JPEG, or
 * write a bitmap as PNG. Readers rebuild that path to return it as a string, Uri or decoded
 * bitmap, or to delete the file. A reader only finds a file when it is given exactly the key
 * string the writer used.
 */
package com.cylalix.sc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageCache {
	private static final String TAG = "ImageCache";
	/**
	 * 保存照片到缓存
	 * @param imgUrl
	 * @param context
	 * @return
	 */
	public static boolean save(String imgUrl, Context context) {
		// This method does not create the cache directory when it is absent; getCachePath does.
		File catchFile = context.getExternalCacheDir();
		String fileName = getMD5(imgUrl);
		File file = new File(catchFile.getAbsolutePath() + File.separator + fileName);
		// An existing file counts as cached, so a repeat call for the same URL makes no network
		// request and returns true.
		if(file.exists()) {
			return true;
		} else {
			//将文件从网络下载下来
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;
			try {
				URL url = new URL(imgUrl);
				urlConnection = (HttpURLConnection)url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 1024);
				out = new BufferedOutputStream(new FileOutputStream(file), 1024);
				
				// Copies one byte at a time; the 1024-byte buffers on both streams keep this from
				// turning into one I/O call per byte.
				int b;
				while((b = in.read()) != -1) {
					out.write(b);
				}
				// Closed before reporting success so the buffered bytes reach the file.
				out.close();
				return true;
			} catch (Exception e) {
				// Removes the partly written file so a later exists() check does not treat a
				// truncated download as cached.
				if(file.exists()) {
					file.delete();
				}
				Log.e(TAG, "Error in downloadBitmap - "+e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (out != null) {
					try {
						out.close();
					} catch (final IOException e) {
						Log.e(TAG, "Error in downloadBitmap - "+e);
					}
				}
			}
			// Reached only after an exception has been caught.
			return false;
		}
	}
	
	/**
	 * Stores the drawable under the MD5 of the URL, overwriting any earlier file; the cast means a
	 * drawable that is not a BitmapDrawable throws ClassCastException instead of returning false.
	 */
	public static boolean save(String imgUrl, Drawable drawable, Context context) {
		// 得到bitmap对象  
		BitmapDrawable bd = (BitmapDrawable)drawable;  
		Bitmap bitmap = bd.getBitmap();
		File dir = context.getExternalCacheDir();  
		// Creates the cache directory when it is missing so the file can be opened.
		if (dir != null && !dir.exists()){  
		    dir.mkdirs();  
		}  
		String fileName = getMD5(imgUrl);
		File file = new File(dir.getAbsolutePath() + File.separator + fileName);  
		try {  
		    // JPEG at quality 90; false is returned only when saveImage throws IOException.
		    saveImage(file, bitmap, 90);  
		    return true;
		} catch (IOException e) {  
		    e.printStackTrace();  
		}
		return false;
	}
	
    /* 保存到文件 */  
    public static void saveImage(File fileName, Bitmap mBitmap, int quality) throws IOException{  
    
    	// A null bitmap writes nothing and creates no file.
    	if(mBitmap != null){
    		FileOutputStream fOut = new FileOutputStream(fileName); 
    		//将bitmap转化成byte输出流
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		// The whole JPEG is built in memory and then written with a single write call.
    		mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
    		//输出
    		byte[] data = baos.toByteArray();
    		try {
    			fOut.write(data);
    		} finally {
    			// Closes the file even if the write throws; the IOException still reaches the
    			// caller.
    			fOut.close();
    		}
    	}
    }  
	
	/**
	 * 添加照片
	 * @param bitmap
	 * @param strFileName
	 */
	public static void savePic(Context context, final Bitmap bitmap, String strFileName) {
		if(null == bitmap){
			return;
		}
		FileOutputStream fos = null;
		File catchFile = context.getExternalCacheDir();
		// The name is hashed like a URL, so getCacheBitmap(Context, String) called with the same
		// string finds this file.
		String fileName = getMD5(strFileName);
		File file = new File(catchFile.getAbsolutePath() + File.separator + fileName);
		try {
			fos = new FileOutputStream(file);
			if (null != fos) {
				// PNG is lossless, so Bitmap.compress ignores the quality value 90.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 返回缓存文件的绝对路径
	 * @param imgUrl
	 * @param context
	 * @return
	 */
	public static String getCacheFilePath(String imgUrl, Context context)
	{
		File catchFile = context.getExternalCacheDir();
		String fileName = getMD5(imgUrl);
		File file = new File(catchFile.getAbsolutePath() + File.separator + fileName);
		// Returns the path only when the file exists and null otherwise, so callers must check for
		// null.
		if(file.exists())
		{
			return catchFile.getAbsolutePath() + File.separator + fileName;
		}else{
			Log.d(TAG, "\u951f\u65a4\u62f7\u951f\u82a5\u4e0d\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
			return null;
		}
    }
	
	public static Bitmap getCacheBitmap(String imgUrl, Context context){
		// Decodes at full size, unlike getCacheBitmap(Context, String), which downsamples large
		// images.
		return BitmapFactory.decodeFile(getCacheFilePath(imgUrl,context));
	}
	
	/**
	 * Creates the cache directory when it is absent; SyncImageLoaderTemp builds its download paths
	 * from this value.
	 */
	public static String getCachePath(Context context)
	{
		File catchFile = context.getExternalCacheDir();
		if (catchFile != null && !catchFile.exists()) {  
			catchFile.mkdirs();  
		}  
		return catchFile.getAbsolutePath();
	}
	
	public static Bitmap getCacheBitmap(Context context, String strFileName) {
		File catchFile = context.getExternalCacheDir();
		if (catchFile != null && !catchFile.exists()) {  
			catchFile.mkdirs();  
		}  
		String fileName = getMD5(strFileName);
		String filePath = catchFile.getAbsolutePath() + File.separator + fileName;
		File file = new File(filePath);
		Bitmap bitmap = null;
		if( (file != null) && file.exists()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
			// A bounds-only pass fills outWidth and outHeight without allocating any pixels.
			opts.inJustDecodeBounds = true ;
			BitmapFactory.decodeFile(filePath, opts);
			// 最长边超过MAX_SIZE时按比例缩小解码
			final int MAX_SIZE = 480;
			int longSide = 0;
			if (opts.outWidth > opts.outHeight)
				longSide = opts.outWidth;
			else
				longSide = opts.outHeight;
			if (longSide > MAX_SIZE)
			{
				// Worked example: 1920x1080 gives 1920/480 = 4.0, so inSampleSize is 4 and the
				// bitmap decodes at about 480x270; a 1000-pixel side gives 2.08, which rounds to
				// 2.
				opts.inSampleSize = (int) Math.round(longSide / (double) MAX_SIZE);
				opts.inJustDecodeBounds = false ;
                bitmap = BitmapFactory.decodeFile(filePath, opts);
			}else{
				opts.inJustDecodeBounds = false ;
	            // An image whose sides are both 480 px or smaller decodes at full size.
	            bitmap = BitmapFactory.decodeFile(filePath);
			}
		}
		return bitmap;
	}
	
	/**
	 * 返回缓存文件的Uri
	 * @param imgUrl
	 * @param context
	 * @return
	 */
	public static Uri getCacheUri(String imgUrl, Context context)
	{
		File catchFile = context.getExternalCacheDir();
		String fileName = getMD5(imgUrl);
		File file = new File(catchFile.getAbsolutePath() + File.separator + fileName);
		if(file.exists())
		{
			 return Uri.fromFile(file);
		}else{
			Log.d(TAG, "\u951f\u65a4\u62f7\u951f\u82a5\u4e0d\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
			return null;
		}
    }
	
	/**
	 * Unlike getCacheUri, treats the argument as a file path and does no hashing.
	 */
	public static Uri getImageCacheUri(String imgUrl,Context context)
	{
		File file = new File(imgUrl);
		if(file.exists())
		{
			 return Uri.fromFile(file);
		}else{
			Log.d(TAG, "\u951f\u65a4\u62f7\u951f\u82a5\u4e0d\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
			return null;
		}
	}
	
	/**
	 * Returns false when the file is missing or when the delete fails.
	 */
	public static boolean removeCacheFile(String imgUrl, Context context)
	{
		File catchFile = context.getExternalCacheDir();
		String fileName = getMD5(imgUrl);
		File file = new File(catchFile.getAbsolutePath() + File.separator + fileName);
		if(file.exists())
		{
			return file.delete();
		}else{
			Log.d(TAG, imgUrl+"\u951f\u4fa5\u4f19\u62f7\u951f\u82a5\u4e0d\u951f\u65a4\u62f7\u951f\u65a4\u62f7");
			return false;
		}
	}
	
	/**
	 * Returns 32 hex characters, two per digest byte, and is used for every cache file name; it
	 * returns null only when MD5 is unavailable.
	 */
	public static String getMD5(String content) {
	    try {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        // getBytes() uses the platform default charset.
	        digest.update(content.getBytes());
	        return getHashString(digest);
	         
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return null;
	}
	
	private static String getHashString(MessageDigest digest) {
	    StringBuilder builder = new StringBuilder();
	 
	    for (byte b : digest.digest()) {
	        // The high nibble comes first, and the 0xf mask drops sign extension: byte 0xA3 (-93)
	        // gives "a3", and 0x05 keeps its leading zero as "05".
	        builder.append(Integer.toHexString((b >> 4) & 0xf));
	        builder.append(Integer.toHexString(b & 0xf));
	    }
	    return builder.toString();

	}
}
