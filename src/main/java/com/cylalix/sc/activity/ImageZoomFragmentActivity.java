/*
 * Shows a swipeable, full-screen gallery of images from a list of URL pairs passed in the intent,
 * with a header that shows the page position and a button that saves the current image. The
 * activity reads the pairs and a start index, clamps the index and hands the list to
 * ImageZoomPageAdapter, which supplies one ImageZoomFragment per page. Each fragment shows the
 * cached big image if there is one. Otherwise it shows the cached small image and downloads the
 * big one on a worker thread, sending progress back through its Handler. Once a bitmap is shown,
 * drag and pinch gestures move a Matrix that CheckView and center then clamp and reposition. Taps
 * toggle the header, which the fragment reaches through getVgTitle, and curSelectedIndex links the
 * page-change listener to the save button.
 */
package com.cylalix.sc.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.adapter.ImageZoomPageAdapter;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.ImageCache;
import com.cylalix.sc.util.StringUtil;
import com.cylalix.sc.util.SyncImageLoaderTemp;
import com.cylalix.sc.util.SyncImageLoaderTemp.OnImageDownLoadListener;

import java.io.File;
import java.util.ArrayList;

public class ImageZoomFragmentActivity extends FragmentActivity {
	public static final String TAG = "AffairDetailViewImagesActivity";
	public static final String KEY_URL_ARRAY = "url_array";
	public static final String KEY_INDEX = "index";
	public static final String KEY_FROM = "from";
	public static final int FROM_TYPE_CHAT_UI = 0;
	public static final int FROM_TYPE_USERINFO_UI = 1;
	public static final int FROM_TYPE_FAVORITE = 2;
	public static final String KEY_FAVORITE = "favorite";
	protected String mPageName = "ImageZoomFragmentActivity";
	private ViewPager vp;
	private ArrayList<String[]> url_array;
	private ViewGroup vg_head;
	private TextView tv_head;
	private Button btn_right;
	private int index;
	private ViewGroup btn_back;
	/**
	 * Static so that each fragment's download runnable can reach it through the class. It is
	 * replaced in every onCreate, so all fragments use the loader of the activity created last.
	 */
	private static SyncImageLoaderTemp mSyncImageLoader;
	/**
	 * Position of the visible page. onPageSelected updates it and the save button reads it to
	 * choose which URL pair to save.
	 */
	private int curSelectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imagezoom);
		vg_head = (ViewGroup) findViewById(R.id.head_title);
		tv_head = (TextView) findViewById(R.id.title_text);
		btn_right = (Button) findViewById(R.id.btn_headRight);
		mSyncImageLoader = new SyncImageLoaderTemp();
		// Each list entry is a String[] whose element 0 is the big-image URL and element 1 the
		// small one, the layout that ImageZoomFragment.newInstance expects.
		url_array = (ArrayList<String[]>) getIntent().getSerializableExtra("al");
		index = getIntent().getIntExtra("index", 0);
		// Clamps the start index into the list, so with 3 entries a requested 7 becomes 2 and -4
		// becomes 0.
		if(index < 0){
			index = 0;
		}else if(index >= url_array.size()){
			index = url_array.size() - 1;
		}
		curSelectedIndex = index;
		vp = (ViewPager) findViewById(R.id.activity_imagezoom_viewpager);
		vp.setAdapter(new ImageZoomPageAdapter(getSupportFragmentManager(),
				url_array));
		vp.setCurrentItem(index);
		// The title is 1-based, so index 2 of 5 entries reads "3/5".
		tv_head.setText(index + 1 + "/" + url_array.size());
		btn_back = (ViewGroup) findViewById(R.id.btn_headLeft);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Looks in the external cache directory for a file named by the MD5 of the big URL
				// and copies it into the download folder with a .png suffix. The toast depends
				// only on the boolean that copyFile returns.
				String[] urlArray = url_array.get(curSelectedIndex);
				File cacheDir = getExternalCacheDir();
				if (cacheDir == null) {
					// 外部存储不可用
					Toast.makeText(ImageZoomFragmentActivity.this, 
							"保存失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// Creates the cache directory if it is missing, so that the path built below
				// points into an existing folder.
				if (!cacheDir.exists()) {
					cacheDir.mkdirs();
				}
				String fileName = ImageCache.getMD5(urlArray[0]);
				String in_filepath = cacheDir.getAbsolutePath() + File.separator + fileName;
				File in_file = new File(in_filepath);
				boolean flg = false;
				flg = FileUtil.copyFile(in_file, FileUtil.getDownloadFolder() + "/"
						+ fileName + ".png");
				if (flg) {
					Toast.makeText(ImageZoomFragmentActivity.this, 
							"已保存到" + FileUtil.getDownloadFolder(),
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ImageZoomFragmentActivity.this, 
							"保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// A tap on the pager switches the header between VISIBLE and INVISIBLE. The fragment's own
		// click handler uses GONE instead.
		vp.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (vg_head != null) {
					Log.d(TAG, "onClick(View v)");
					if (vg_head.getVisibility() != View.VISIBLE) {
						vg_head.setVisibility(View.VISIBLE);
					} else {
						vg_head.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the save button and the title on the page now shown.
				curSelectedIndex = position;
				tv_head.setText(position + 1 + "/" + url_array.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	// 供Fragment 更改Title
	public View getVgTitle() {
		// Returned to ImageZoomFragment.onClick, which shows or hides it. After onDestroy this
		// returns null.
		return vg_head;
	}

	@Override
	protected void onDestroy() {
		// The pager's click handler checks vg_head for null, so a late click after destroy does
		// nothing.
		vg_head = null;
		tv_head = null;
		super.onDestroy();
	}

	/**
	 * One page of the gallery. It loads its bitmap, then acts as its own touch and click listener
	 * to drive pan, zoom and header toggling. It must be hosted by ImageZoomFragmentActivity,
	 * because onClick casts its activity to that type.
	 */
	public static class ImageZoomFragment extends Fragment implements
			OnTouchListener, OnClickListener {
		private static final int DOWN_LOAD_ERROR = 101;
		private static final int UPDATE_DOWNLOAD_PROCESS = 102;
		private static final int DOWN_LOAD_FINISH = 103;
		private static final int CENTER_VIEW = 104;
		private ImageView imgView;
		private ViewGroup mainView;
		private Bitmap bitmap;
		// 保存缩放后的图片
		private Bitmap zoomedBMP;
		// 矩阵
		private Matrix matrix = new Matrix();
		private Matrix savedMatrix = new Matrix();
		private ProgressBar progressBar;
		private TextView tv_progress;
		private ViewGroup vg_progressBar;
		// 显示属性
		private DisplayMetrics dm;
		// 两个指标点
		private PointF start = new PointF();
		private PointF mid = new PointF();
		// 两手指的距离
		float oldDist = 1f;
		// 当前的缩放率，在bmpWidth与bmpHeight上
		private float scaleWidth = 1f;
		private float scaleHeight = 1f;
		// 定义最小的缩放倍数
		float minScaleR = 1.0f;
		// 固定值，缩放倍率
		private static final double ZOOM_IN_SCALE = 1.25;
		private static final double ZOOM_OUT_SCALE = 0.8;
		private String big_imageUrl;
		private String small_imageUrl;
		// 定义操作模式
		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		/**
		 * Compared with the matrix's x scale in CheckView. A zoom past this value is undone back
		 * to the matrix saved when the gesture began.
		 */
		float MAX_SCALE = 5.0f;// 最大缩放值，最小则会小于等于图片原始值
		// 用于控制模式
		int mode = NONE;
		// 是否是拖动或者缩放
		boolean isdrag_flag;

		public ImageZoomFragment() {
			super();
		}

		public String getBig_imageUrl() {
			return this.big_imageUrl;
		}

		/**
		 * Entry 0 is the large-image URL and entry 1 is the small one. The array needs at least
		 * two elements. It is also kept in the arguments, which a recreated fragment reads back.
		 */
		public static ImageZoomFragment newInstance(String[] urlArray) {
			ImageZoomFragment izf = new ImageZoomFragment();
			Bundle args = new Bundle();
			args.putStringArray(KEY_URL_ARRAY, urlArray);
			izf.setArguments(args);
			izf.big_imageUrl = urlArray[0];
			izf.small_imageUrl = urlArray[1];
			return izf;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The URLs are read back from the arguments because a fragment recreated by the
			// framework comes through the empty constructor and not through newInstance. The
			// arguments must therefore be present.
			String[] urlArray = getArguments().getStringArray(KEY_URL_ARRAY);
			big_imageUrl = urlArray[0];
			small_imageUrl = urlArray[1];
			// Filled with the display metrics in initView. center uses it as the screen size.
			dm = new DisplayMetrics();
			initView();
			initData();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mainView = (ViewGroup) inflater.inflate(
					R.layout.fragment_image_zoom, container, false);
			imgView = (ImageView) mainView
					.findViewById(R.id.fragment_image_zoom_iv);
			progressBar = (ProgressBar) mainView
					.findViewById(R.id.fragment_image_zoom_progressbar);
			tv_progress = (TextView) mainView
					.findViewById(R.id.fragment_image_zoom_tv_progressbar);
			vg_progressBar = (ViewGroup) mainView
					.findViewById(R.id.fragment_image_zoom_ll_progressbar);
			progressBar.setMax(100);
			// The cached big image is shown after a 100 ms delay through the handler. Touch and
			// click listeners are attached only together with a bitmap, so gestures never run on
			// an empty view.
			bitmap = ImageCache.getCacheBitmap(getActivity(), big_imageUrl);
			if (bitmap != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						imgView.setImageBitmap(bitmap);
						imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						imgView.setOnTouchListener(ImageZoomFragment.this);
						imgView.setOnClickListener(ImageZoomFragment.this);
					}
				}, 100L);
			}else{
				// A download starts only when the big URL is an http address. Until it ends, the
				// cached small image, if any, is shown under the progress bar.
				if (StringUtil.isHttpAddes(big_imageUrl)) {
					bitmap = ImageCache.getCacheBitmap(getActivity(),
							small_imageUrl);
					if (bitmap != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								imgView.setImageBitmap(bitmap);
								imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
								imgView.setOnTouchListener(ImageZoomFragment.this);
								imgView.setOnClickListener(ImageZoomFragment.this);
							}
						}, 100L);
					}
					vg_progressBar.setVisibility(View.VISIBLE);
					new Thread(downLoadBitmap).start();
				}
			}
			return mainView;
		}

		/**
		 * 读取相关数据
		 */
		private void initView() {
			// Runs from onCreate, while the fragment is already attached, so getActivity() returns
			// the host activity here.
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
		}

		private void initData() {

		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView imgView = (ImageView) v;
			// ACTION_MASK strips the pointer-index bits, so a second finger going down matches
			// ACTION_POINTER_DOWN whatever its index.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			// 主点按下
			case MotionEvent.ACTION_DOWN:
				isdrag_flag = false;
				// 保存当前矩阵
				savedMatrix.set(matrix);
				// 设置开始点位置
				start.set(event.getX(), event.getY());
				Log.d(TAG, "mode=DRAG");
				mode = DRAG;
				break;
			// 副点按下
			case MotionEvent.ACTION_POINTER_DOWN:
				// The view changes from FIT_CENTER to MATRIX so that setImageMatrix takes effect.
				// From here on, the image is drawn only by the matrix.
				imgView.setScaleType(ImageView.ScaleType.MATRIX);
				oldDist = spacing(event);
				// 如果连续两点距离大于10，则判定为多点模式
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
					isdrag_flag = true;
					Log.d(TAG, "mode=ZOOM");
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger ends the gesture. Moves are ignored until a new ACTION_DOWN
				// starts a drag.
				mode = NONE;
				Log.d(TAG, "mode=NONE");
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d(TAG, "412 MotionEvent.ACTION_MOVE");
				if (mode == DRAG) {
					// Each move starts again from savedMatrix, so the offset is the total since
					// the finger went down. A press at (100,200) that reaches (130,190) translates
					// by (30,-10) and does not add up over moves.
					matrix.set(savedMatrix);
					// Any movement beyond 10 px on either axis counts as a drag. Smaller jitter
					// keeps the touch a tap.
					if (Math.abs(event.getX() - start.x) > 10
							|| Math.abs(event.getY() - start.y) > 10) {
						isdrag_flag = true;
					}
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
				} else if (mode == ZOOM){
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The scale is relative to the gesture start. Fingers 200 px apart that
						// are now 300 px apart give 1.5, applied around the starting midpoint.
						float tScale = newDist / oldDist;
						isdrag_flag = true;
						matrix.postScale(tScale, tScale, mid.x, mid.y);
					}
				}
				break;
			}
			imgView.setImageMatrix(matrix);
			CheckView();
			return isdrag_flag;
		};

		private void CheckView() {
			Log.d(TAG, "441 CheckView()");
			// p[0] is the matrix's x-scale entry, which is the zoom factor when there is no
			// rotation or skew.
			float p[] = new float[9];
			matrix.getValues(p);
			if(bitmap != null){
				// The smaller ratio of view size to bitmap size fits the whole image. A 1080x1920
				// view showing a 2160x1440 bitmap gives x=0.5 and y=1.33, so minScaleR is 0.5.
				float x = (float) ((imgView.getWidth() + 0.0) / bitmap
						.getWidth());
				float y = (float) ((imgView.getHeight() + 0.0) / bitmap
						.getHeight());
				minScaleR = x < y ? x : y;
				Log.d(TAG, dm.toString());
				Log.d(TAG, "dm.heightPixels" + dm.heightPixels + "dm.widthPixels"
						+ dm.widthPixels);
				Log.d(TAG, "imgView.getWidth()" + imgView.getWidth()
						+ "imgView.getHeight()" + imgView.getHeight());
				Log.d(TAG, "bitmap.getWidth()" + bitmap.getWidth()
						+ "bitmap.getHeight()" + bitmap.getHeight());
			}
			// getDrawable() is not null here because the touch listener is attached only together
			// with setImageBitmap.
			int drawable_X = imgView.getDrawable().getBounds().width();
			int drawable_Y = imgView.getDrawable().getBounds().height();
			Log.d(TAG, "drawable_X = " + drawable_X + ", drawable_Y = "
					+ drawable_Y);
			// These limits apply only while pinching. setScale replaces the whole matrix, dropping
			// any translation, so center then places the image again.
			if (mode == ZOOM) {
				if (p[0] < minScaleR) {
					Log.d(TAG, "457 CheckView()");
					matrix.setScale(minScaleR, minScaleR);
				}
				if (p[0] > MAX_SCALE) {
					Log.d(TAG, "461 CheckView()");
					matrix.set(savedMatrix);
				}
			}
			center();
		}

		private void center() {
			center(true, true);
		}

		/**
		 * Maps the bitmap's bounds through the matrix to get its on-screen rectangle, then shifts
		 * the matrix along each enabled axis. Smaller than the screen, the image is centred.
		 * Larger, any gap at one edge is closed.
		 */
		protected void center(boolean horizontal, boolean vertical) {

			Matrix m = new Matrix();
			m.set(matrix);
			if (bitmap != null) {
				RectF rect = new RectF(0, 0, bitmap.getWidth(),
						bitmap.getHeight());
				Log.d(TAG, "496" + "bitmap.getWidth()" + bitmap.getWidth()
						+ "bitmap.getHeight()" + bitmap.getHeight());
				m.mapRect(rect);
	
				float height = rect.height();
				float width = rect.width();
	
				float deltaX = 0, deltaY = 0;
	
				if (vertical) {
					// 图片小于屏幕大小，则居中显示。大于屏幕，上方留空则往上移，下方留空则往下移
					int screenHeight = dm.heightPixels;
					Log.d(TAG, "493");
					if (height < screenHeight) {
						Log.d(TAG, "495");
						// With a screen 1920 px high, an image 1000 px high and its top at 100,
						// deltaY is (1920-1000)/2-100 = 360, which moves the top to 460.
						deltaY = (screenHeight - height) / 2 - rect.top;
					} else if (rect.top > 0) {
						deltaY = -rect.top;
					} else if (rect.bottom < screenHeight) {
						Log.d(TAG, "495" + imgView.getHeight());
						deltaY = imgView.getHeight() - rect.bottom;
					}
				}
	
				if (horizontal) {
					int screenWidth = dm.widthPixels;
					if (width < screenWidth) {
						// If the image is wider than a 1080 px screen and its right edge sits at
						// 1000, the last branch gives deltaX = 80, which aligns that edge with the
						// screen edge.
						deltaX = (screenWidth - width) / 2 - rect.left;
					} else if (rect.left > 0) {
						deltaX = -rect.left;
					} else if (rect.right < screenWidth) {
						deltaX = screenWidth - rect.right;
					}
				}
				Log.d(TAG, "528" + "deltaX=" + deltaX + "deltaY" + deltaY);
				matrix.postTranslate(deltaX, deltaY);
			}
		}
	
		@SuppressLint("NewApi")
		// 取两指的距离
		private float spacing(MotionEvent event) {
			// Euclidean distance between pointers 0 and 1. Callers invoke it only on
			// ACTION_POINTER_DOWN or in ZOOM mode, when at least two pointers are down.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
	
		}
	
		@SuppressLint("NewApi")
		// 取两指的中心点
		private void midPoint(PointF point, MotionEvent event) {
			// Average of the first two pointers, used as the pivot of the pinch scale.
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	
		@Override
		public void onClick(View v) {
			Log.d(TAG, "530 on Click");
			// The host activity must be ImageZoomFragmentActivity. A tap switches its header
			// between VISIBLE and GONE.
			ImageZoomFragmentActivity izf = (ImageZoomFragmentActivity) getActivity();
			Log.d(TAG, "532 on Click");
			View view_title = izf.getVgTitle();
			if (view_title.getVisibility() != View.VISIBLE) {
				view_title.setVisibility(View.VISIBLE);
			} else {
				view_title.setVisibility(View.GONE);
			}
		}
	
		/**
		 * Each call multiplies the running scale by 0.8 and builds a new scaled copy of the
		 * original bitmap. Starting at 1, two calls give 0.64.
		 */
		private void small() {
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			// 缩小当前的缩放倍率
			scaleWidth *= ZOOM_OUT_SCALE;
			scaleHeight *= ZOOM_OUT_SCALE;
			// 开始缩放
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			zoomedBMP = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight,
					matrix, true);
			imgView.setImageBitmap(zoomedBMP);
		}
	
		/**
		 * The same as small() with a factor of 1.25, so two calls give 1.5625. Exceptions from
		 * createBitmap are swallowed and the current image stays.
		 */
		private void enlarge() {
			try {
				int bmpWidth = bitmap.getWidth();
				int bmpHeight = bitmap.getHeight();
				// 放大当前的缩放倍率
				scaleWidth *= ZOOM_IN_SCALE;
				scaleHeight *= ZOOM_IN_SCALE;
				// 开始缩放
				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				zoomedBMP = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth,
						bmpHeight, matrix, true);
				imgView.setImageBitmap(zoomedBMP);
			} catch (Exception e) {
			}
		}

		/**
		 * Created with no looper argument, so it uses the looper of the thread that constructs the
		 * fragment. The download thread sends messages here so that views are touched only on that
		 * thread.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_DOWNLOAD_PROCESS:
					int progress = (Integer) msg.obj;
					progressBar.setProgress(progress);
					tv_progress.setText(progress + "%");
					break;
				case DOWN_LOAD_ERROR:
					// A failed download detaches the gesture listeners. Any small image already
					// shown stays on screen but can no longer be zoomed or tapped.
					imgView.setOnTouchListener(null);
					imgView.setOnClickListener(null);
					break;
				case DOWN_LOAD_FINISH:
					// Hides the progress bar and, 100 ms later, shows the downloaded big bitmap
					// with the same setup as the cached path.
					vg_progressBar.setVisibility(View.INVISIBLE);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							imgView.setImageBitmap(bitmap);
							imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imgView.setOnTouchListener(ImageZoomFragment.this);
							imgView.setOnClickListener(ImageZoomFragment.this);
						}
					}, 100L);
					break;
				}
				super.handleMessage(msg);
			}
		};

		private Runnable downLoadBitmap = new Runnable() {
			@Override
			public void run() {
				// Runs on the worker thread started in onCreateView. loadImageFromUrl returns the
				// bitmap after its listener callbacks have run, and only the progress and failure
				// callbacks are relayed to the handler.
				Bitmap bmp = ImageZoomFragmentActivity.mSyncImageLoader
						.loadImageFromUrl(getActivity(), big_imageUrl,
						new OnImageDownLoadListener() {
							@Override
							public void onDownLoading(int percent) {
								Message msg = new Message();
								msg.what = UPDATE_DOWNLOAD_PROCESS;
								msg.obj = percent;
								handler.sendMessage(msg);
							}

							@Override
							public void onDownLoadSuccessed() {
							}

							@Override
							public void onDownLoadFailed(int responseCode) {
								handler.sendEmptyMessage(DOWN_LOAD_ERROR);
							}

							@Override
							public void onDownLoadSuccessedOnMainThread(
									int responseCode) {
							}

							@Override
							public void onDownLoadFailedOnMainThread() {
							}
						});
				// A null result leaves bitmap unchanged, keeping the small image if one was
				// loaded. The big one is shown only once bitmap holds it.
				if (bmp != null) {
					bitmap = bmp;
					handler.sendEmptyMessage(DOWN_LOAD_FINISH);
				}
			}
		};
	}
}
