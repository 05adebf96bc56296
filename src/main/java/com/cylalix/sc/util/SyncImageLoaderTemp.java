/*
 * Loads a bitmap into an ImageView from three tiers in order: a static map of soft references in
 * memory, the file cache kept by ImageCache, then a network download on a new thread. The download
 * writes the response into ImageCache's file for the URL and decodes it back with
 * ImageCache.getCacheBitmap, so downloaded images get the same downsampling as disk hits. A
 * Handler created in loadImage brings the result back to the calling thread, where the view is set
 * and the listener is told the source. Progress callbacks and callbacks without the MainThread
 * suffix run on the worker thread.
 */
package com.cylalix.sc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 异步加载图片
 *
 */
public class SyncImageLoaderTemp {
	
	/**
	 * These values are passed to onDownLoadSuccessedOnMainThread to say where the bitmap came
	 * from.
	 */
	public static final int DOWN_CODE = 0;
	public static final int SD_CARD_CODE = 1;
	public static final int CACH_CODE = 2;
	
	/**
	 * 图片下载/加载接口
	 *
	 */
	public interface OnImageDownLoadListener{
		
		/**
		 * 图片下载成功
		 */
		void onDownLoadSuccessed();
		
		/**
		 * 图片加载/下载成功
		 * @param loadSource:图片加载来源
		 *                    网络下载:DOWN_CODE;SD卡:SD_CARD_CODE;软件缓存:CACH_CODE;
		 */
		void onDownLoadSuccessedOnMainThread(int loadSource);
		
		/**
		 * 正在下载图片，返回下载进度
		 * @param progress:图片加载/下载的进度
		 */
		void onDownLoading(int progress);
		
		/**
		 * 图片下载失败
		 */
		void onDownLoadFailed(int statusCode);
		
		/**
		 * 图片下载失败,在主线程中调用
		 */
		void onDownLoadFailedOnMainThread();
		
	}
	
	//图片内存缓存
	private static Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		
	/**
	 * 从缓存、指定路径、网络加载图片
	 * @param context
	 * @param imgUri
	 * @param imageView
	 * @param mOnImageDownLoadListener
	 */
	public void loadImage(final Context context, final String imgUri,final ImageView imageView, final OnImageDownLoadListener mOnImageDownLoadListener) {
		// The memory map is static, so all instances share it. If the soft reference was cleared,
		// b is null and loading falls through to the disk tier.
		if (imageCache.containsKey(imgUri)) {
            SoftReference<Bitmap> softReference = imageCache.get(imgUri);
            
			Bitmap b = softReference.get();
            if (b != null) {
				imageView.setImageBitmap(b);
				
				if(mOnImageDownLoadListener!=null){
					mOnImageDownLoadListener.onDownLoadSuccessedOnMainThread(CACH_CODE);
				}
				
				return;
			}
		}
		
		// The disk read and decode run synchronously on the calling thread.
		Bitmap bitmap = ImageCache.getCacheBitmap(context, imgUri);
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
			// Puts the bitmap in memory so the next call for this key skips the disk.
			imageCache.put(imgUri, new SoftReference<Bitmap>(bitmap));
			if(mOnImageDownLoadListener!=null){
				mOnImageDownLoadListener.onDownLoadSuccessedOnMainThread(SD_CARD_CODE);
			}
		}else{
			// The no-argument Handler binds to the current thread's Looper, so loadImage must run
			// on a Looper thread; handleMessage then runs there and can update the view.
			final Handler handler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					
					// A null obj means loadImageFromUrl returned null.
					if(msg.obj!=null){
						imageView.setImageBitmap((Bitmap)msg.obj);
						if(mOnImageDownLoadListener!=null){
							mOnImageDownLoadListener.onDownLoadSuccessedOnMainThread(DOWN_CODE);
						}
					}else{
						if(mOnImageDownLoadListener!=null){
							mOnImageDownLoadListener.onDownLoadFailedOnMainThread();
						}
					}
					
				}
				
			};
			// Each cache miss starts its own thread, so concurrent calls for one URL each download
			// it.
			new Thread(){

				@Override
				public void run() {
					
					Bitmap d = loadImageFromUrl(context, imgUri,mOnImageDownLoadListener);
					if (d != null) {
						// The bitmap is stored before the message is posted, so a later loadImage
						// call for the same key can hit memory.
						imageCache.put(imgUri,new SoftReference<Bitmap>(d));
					}
					Message message = new Message();
					message.obj = d;
					handler.sendMessage(message);
					
				}
			
			}.start();
		}
	}

	/**
	 * 从网络加载图片
	 * @param context
	 * @param url
	 * @return
	 */
	public Bitmap loadImageFromUrl(Context context, String url,OnImageDownLoadListener mOnImageDownLoadListener) {

		BufferedOutputStream out = null;
		File file=null;
		// 下载失败时删除未写完的缓存文件
		boolean failed = false;

		try {
			
			HttpGet request = new HttpGet(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			
			int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 status is reported with its HTTP code, and null is returned before any
			// file is created.
			if(statusCode != HttpStatus.SC_OK){
				if(mOnImageDownLoadListener!=null){
					mOnImageDownLoadListener.onDownLoadFailed(statusCode);
				}
				
				return null;
			}
			
			String fileName = ImageCache.getMD5(url);
			// The file name follows ImageCache's MD5 scheme so that
			// ImageCache.getCacheBitmap(context, url) finds it.
			file = new File(ImageCache.getCachePath(context)+File.separator+fileName);

			HttpEntity entity = response.getEntity();
			// A length of zero or less skips progress reporting, which also avoids dividing by
			// zero.
			long t = entity.getContentLength();
			InputStream input = new BufferedHttpEntity(entity).getContent();
			
			out = new BufferedOutputStream(new FileOutputStream(file),1024);
			byte[] b = new byte[512];
			int j = 0;
			long downloadLen = 0;
			int len = b.length;
			// Reads in 512-byte chunks, flushing after each one.
			while ((j = input.read(b, 0, len)) != -1) {
				out.write(b, 0, j);
				out.flush();
				
				if(mOnImageDownLoadListener!=null && t > 0){
					downloadLen += j;
					// Worked example: 51200 of 204800 bytes gives 0.25 × 100 = 25.
					mOnImageDownLoadListener.onDownLoading((int)((downloadLen+0.0)/t*100));
				}
			}
			
			if(mOnImageDownLoadListener!=null){
				mOnImageDownLoadListener.onDownLoadSuccessed();
			}
			
		} catch (MalformedURLException e) {
			
			// This flag lets the finally block delete the partial file.
			failed = true;
			if(mOnImageDownLoadListener!=null){
				// Exceptions report status 0, which keeps them apart from HTTP status codes.
				mOnImageDownLoadListener.onDownLoadFailed(0);
			}
			
			e.printStackTrace();
			
		}catch (IOException e) {
			
			failed = true;
			if(mOnImageDownLoadListener!=null){
				mOnImageDownLoadListener.onDownLoadFailed(0);
			}
			
		}catch (Exception e) {
			
			failed = true;
			if(mOnImageDownLoadListener!=null){
				mOnImageDownLoadListener.onDownLoadFailed(0);
			}
			
		}finally{
			
			if(out!=null){
				
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					
					// Deletion happens only when the output stream was opened.
					if(failed && file!=null && file.exists()){
						file.delete();
					}
					
				}
				
			}
			
		}
		// Every path that gets this far decodes the saved file with ImageCache's downsampling;
		// after a failure the partial file has been deleted.
		return ImageCache.getCacheBitmap(context, url);
		
	}

}
