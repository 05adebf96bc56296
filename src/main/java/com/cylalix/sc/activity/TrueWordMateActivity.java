/*
 * Runs a timed matching screen: a worker thread fetches start info from TrueWordSDK, and mHandler
 * shows a GIF and a joke carousel, starts a one-second countdown and schedules a match attempt.
 * Each match attempt runs on its own thread, which sleeps and then asks the SDK for a match. A
 * match opens ProviderMessageActivity and finishes this screen; a null result retries while time
 * remains. At zero the restart layout shows, and the restart button begins the cycle again. Worker
 * threads and timer tasks touch no views themselves and post messages to mHandler instead.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.TrueWordJokeHolderView;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.sdk.TrueWordSDK;
import com.cylalix.sc.util.HtmlUtil;
import com.cylalix.sc.util.RuleUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

import pl.droidsonroids.gif.GifDrawable;

public class TrueWordMateActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Message codes routed through mHandler: start info loaded, match result ready, one countdown
	 * tick.
	 */
	private static final int GET_MATELOAD_INFO = 10;
	private static final int GET_MATCH = 11;
	private static final int UPDATE_TIME = 12;
	private static final String TAG = "TrueWordMateActiviy";
	private ConvenientBanner mRecommend;
	private Button mBtnRestart;
	private ImageButton mLeftBtn;
	private ImageButton mRightBtn;
	private ImageView mGifImg;
	private ImageView mTopbgImg;
	private LinearLayout mLayoutStart;
	private LinearLayout mLayoutRestart;
	private TextView mTxtWait;
	private String mGifUrl = "";
	private List<String> mJokeData = new ArrayList<String>();
	private ImageButton mBack;
	private Timer mTimer;
	/**
	 * Seconds left in the current round, counted down by UPDATE_TIME ticks and reset to 60 by the
	 * restart button.
	 */
	private int mWaitTime = 60;

	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_MATELOAD_INFO:
				if (msg.obj != null) {
					showRecommendAndGif((Map<String, Object>) msg.obj);
					// The countdown and the first match attempt start only when start info
					// arrived; a daemon timer does not keep the process alive.
					mTimer = new Timer(true);
					// 每秒更新一次
					mTimer.schedule(new TimerTask() {
						public void run() {
							Message message = new Message();
							message.what = UPDATE_TIME;
							mHandler.sendMessage(message);
						}
					}, 0, 1000);
					// 15-30s之间速配一次
					getMatch(new Random().nextInt(15) + 15);
				}
				// Runs whether or not info arrived, so the loading view showShows by getStartInfo
				// is always closed.
				shutLoading();
				break;
			case GET_MATCH:
				 if (msg.obj != null) {
					 MessageModel mm = (MessageModel) msg.obj;
					 String targetId = mm.getTarget();
					 String subjectId = mm.getSubjectId();
					 Intent intent = new Intent(TrueWordMateActivity.this,
					 ProviderMessageActivity.class);
					 intent.putExtra("targetId", targetId);
					 intent.putExtra("subjectId", subjectId);
					 startActivityForResult(intent, 1);
					 finish();
				 } else {
					 // A retry sleeps 15 s, so it is only queued while more than 15 s remain; with
					 // 20 s left it fires at about 5 s, with 15 s left no retry is made.
					 if (mWaitTime > 15) {
						 getMatch(15);
					 }
				 }
				break;
			case UPDATE_TIME:
				// 更新等待时间
				mWaitTime--;
				mTxtWait.setText("缘分正向你走来，出现在眼前的，会是谁呢？让我想一想"
						+ mWaitTime + "s...");
				// The first tick fires at once (delay 0), showing 59, so the count reaches 0 about
				// 59 seconds after the timer starts.
				if (mWaitTime == 0) {
					// 记时器停止
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
					// 更视图UI
					mLayoutStart.setVisibility(View.GONE);
					mLayoutRestart.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trueword_mate);
		init();
		getStartInfo();
	}

	private void init() {
		mTopbgImg = (ImageView) findViewById(R.id.img_bg_top);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.true_word_mate_top);
		fitWidth(bitmap, mTopbgImg);

		mGifImg = (ImageView) findViewById(R.id.gif_user_avatar);
		try {
			GifDrawable gbDrawable = new GifDrawable(getResources(),
					R.drawable.gif_default_loading);
			gbDrawable.start();
			mGifImg.setImageDrawable(gbDrawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mTxtWait = (TextView) findViewById(R.id.txt_wait_time);

		mRecommend = (ConvenientBanner) findViewById(R.id.vp_recommend);
		mLeftBtn = (ImageButton) findViewById(R.id.img_btn_left);
		mLeftBtn.setOnClickListener(this);
		mRightBtn = (ImageButton) findViewById(R.id.img_btn_right);
		mRightBtn.setOnClickListener(this);
		mBtnRestart = (Button) findViewById(R.id.btn_restart);
		mBtnRestart.setOnClickListener(this);

		mLayoutStart = (LinearLayout) findViewById(R.id.layout_start);
		mLayoutRestart = (LinearLayout) findViewById(R.id.layout_restart);

		mBack = (ImageButton) findViewById(R.id.btn_back);
		mBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.img_btn_left:
			// Paging is skipped when no jokes were loaded.
			if (mJokeData.size() >= 1) {
				mRecommend.leftPage();
			}
			break;
		case R.id.img_btn_right:
			if (mJokeData.size() >= 1) {
				mRecommend.rightPage();
			}
			break;
		case R.id.btn_restart:
			// The previous timer was cancelled and nulled when the count reached zero, so a new
			// one is created here.
			mWaitTime = 60;
			// 从新启动
			mTimer = new Timer(true);
			mTimer.schedule(new TimerTask() {
				public void run() {
					Message message = new Message();
					message.what = UPDATE_TIME;
					mHandler.sendMessage(message);
				}
			}, 0, 1000);
			mLayoutStart.setVisibility(View.VISIBLE);
			mLayoutRestart.setVisibility(View.GONE);
			// 重新速配
			getMatch(15);
			break;
		default:
			break;
		}
	}

	private void getStartInfo() {
		// Paired with shutLoading in the GET_MATELOAD_INFO case; the SDK call blocks, so it runs
		// off the main thread.
		showLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = TrueWordSDK.getInstance()
						.getMateLoadInfo(TrueWordMateActivity.this);
				Message msg = new Message();
				msg.what = GET_MATELOAD_INFO;
				msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private void showRecommendAndGif(Map<String, Object> map) {
		// pic_url holds a path that is prefixed with the configured host; if it is null or empty
		// the default loading GIF stays.
		mGifUrl = (String) map.get("pic_url");
		if (!RuleUtil.isNullOrEmpty(mGifUrl)) {
			mGifUrl = Config.getUrlHost() + mGifUrl;
			setImage();
		}
		List<RecommendEntity> listRec = (List<RecommendEntity>) map
				.get("recommend");
		// Content is stripped of HTML tags so each carousel page shows plain text.
		for (RecommendEntity re : listRec) {
			mJokeData.add(HtmlUtil.delHTMLTag(re.getContent()));
		}
		mRecommend
				.setPages(new CBViewHolderCreator<TrueWordJokeHolderView>() {
					@Override
					public TrueWordJokeHolderView createHolder() {
						return new TrueWordJokeHolderView(mHandler);
					}
				}, mJokeData);
		mRecommend.setDuration(100);
		// Manual swiping is enabled only with two or more pages.
		if (mJokeData.size() <= 1) {
			mRecommend.setManualPageable(false);
		} else {
			mRecommend.setManualPageable(true);
		}

	}

	private void getMatch(final int sec) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// sec is in seconds, converted to milliseconds; an interrupt only logs and
					// falls through to the match request.
					Thread.sleep(sec * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The user left while this thread slept: no match is asked for, none is opened.
				if (isFinishing()) {
					return;
				}
				// Blocking SDK call; a null result means no match yet and makes the handler
				// consider a retry.
				MessageModel mm = TrueWordSDK.getInstance().getMatch(
						TrueWordMateActivity.this);
				Message msg = new Message();
				msg.what = GET_MATCH;
				msg.obj = mm;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	private void fitWidth(Bitmap bitmap, ImageView imageView) {
		int orgWid = bitmap.getWidth();
		int orgHeight = bitmap.getHeight();
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int newWid = screenWidth;
		// Keeps the aspect ratio at screen width, rounding by adding 0.5 before truncation: a
		// 720x300 bitmap on a 1080-wide screen gives 1080 / 720 * 300 + 0.5 = 450.5, so 450.
		int newHeight = (int) (((double) newWid) / orgWid * orgHeight + 0.5);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				newWid, newHeight);
		imageView.setLayoutParams(params);
	}

	public void setImage() {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		// Downloads the GIF bytes from mGifUrl, which showRecommendAndGif sets before calling
		// this.
		asyncHttpClient.get(mGifUrl, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					GifDrawable drawable = new GifDrawable(responseBody);
					drawable.start();
					// The GIF replaces the default loading GIF set as the image in init().
					mGifImg.setImageDrawable(drawable);
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

			}
		});
	}

	@Override
	protected void initPageName() {
		// mPageName takes the TAG string.
		mPageName = TAG;
	}

}
