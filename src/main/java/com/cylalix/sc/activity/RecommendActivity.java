/*
 * Shows one recommendation passed in the "rm" intent extra and lets the user respond to it before
 * leaving. onCreate picks a layout by the entity's type ("text", "all" or "point"). The first two
 * types share init, which fills the bad and praise counters and wires them to the shared listener.
 * Every button in the listener sends its stat to UserSDK on a new thread and then finishes, while
 * onKeyDown holds the back key so the screen is left through one of those buttons.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.HtmlUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RecommendActivity extends BaseActivity {

	private ImageLoader mLoader;
	private RecommendEntity mRm;
	private final static int ACTIVITY_FINISH = 10;

	private TextView mTtitle;
	private TextView mContent;
	private ImageView mImg;
	private TextView mBad, mPraise;
	private Button mBtnGain;
	private TextView mTvPoint;
	private final String STRING_BAD = "bad";
	private final String STRING_PRAISE = "praise";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null entity or an unmatched type leaves the activity with no content view and no
		// listeners.
		mRm = (RecommendEntity) getIntent().getSerializableExtra("rm");

		overridePendingTransition(R.anim.activity_alpha_in,
				R.anim.activity_alpha_out);
		if (mRm != null && "text".equals(mRm.getType())) {
			setContentView(R.layout.activity_recommend);
			mTtitle = (TextView) findViewById(R.id.recommend_title);
			mTtitle.setText(mRm.getTitle());

			mContent = (TextView) findViewById(R.id.recommend_content);
			// "text" renders the content as HTML directly, whereas the "all" branch strips tags
			// with HtmlUtil first.
			mContent.setText(Html.fromHtml(mRm.getContent()));
			init();
		} else if (mRm != null && "all".equals(mRm.getType())) {
			setContentView(R.layout.activity_recommend_all);
			mImg = (ImageView) findViewById(R.id.recommend_img);
			mLoader = ImageLoader.getInstance();

			// The image URL is the host plus the entity's relative image path, with a source=1
			// query appended.
			mLoader.displayImage(Config.getUrlHost() + mRm.getImage()
					+ "?source=1", mImg, defaultOptions);

			mContent = (TextView) findViewById(R.id.recommend_content);
			mContent.setText(Html.fromHtml(HtmlUtil.delHTMLTag(mRm.getContent())));

			init();
		} else if (mRm != null && "point".equals(mRm.getType())) {
			setContentView(R.layout.activity_recommend_point);

			mTvPoint = (TextView) findViewById(R.id.tv_point);
			// For this type the content is read as the point amount; the same value is reported
			// and returned by the btn_gain case.
			mTvPoint.setText("恭喜您获得" + mRm.getContent() + "乐币");
			mBtnGain = (Button) findViewById(R.id.btn_gain);
			mBtnGain.setOnClickListener(listener);

		}

	}

	/**
	 * Needs a layout holding recommend_bad and recommend_praise, so only the "text" and "all"
	 * branches call it.
	 */
	private void init() {
		mBad = (TextView) findViewById(R.id.recommend_bad);
		mBad.setText(mRm.getBad_count() + "");
		mBad.setOnClickListener(listener);

		mPraise = (TextView) findViewById(R.id.recommend_praise);
		mPraise.setText(mRm.getPraise_count() + "");
		mPraise.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.recommend_bad:
				// Removing the listener first stops a second tap from counting the same vote
				// twice.
				mBad.setOnClickListener(null);
				String c1 = mBad.getText().toString();
				// The counter text was set from the count in init, so it parses back; "12" shows
				// as "13" just before the screen closes.
				mBad.setText(Integer.parseInt(c1) + 1 + "");
				new Thread(new Runnable() {
					@Override
					public void run() {
						new UserSDK(RecommendActivity.this, null)
								.updateRcommendStats(mRm.getId(), STRING_BAD);
					}
				}).start();
				finish();
				break;
			case R.id.recommend_praise:
				mPraise.setOnClickListener(null);
				String c2 = mPraise.getText().toString();
				mPraise.setText(Integer.parseInt(c2) + 1 + "");
				new Thread(new Runnable() {
					@Override
					public void run() {
						new UserSDK(RecommendActivity.this, null)
								.updateRcommendStats(mRm.getId(), STRING_PRAISE);
					}
				}).start();
				finish();
				break;
			case R.id.btn_gain:
				new Thread(new Runnable() {
					@Override
					public void run() {
						new UserSDK(RecommendActivity.this, null)
								.updateRcommendStats(mRm.getContent());
					}
				}).start();
				// Hands the point amount back to the caller with result code 126 under the "point"
				// extra.
				Intent intent = new Intent();
				intent.putExtra("point", mRm.getContent());
				RecommendActivity.this.setResult(126, intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Returning true consumes the back press, so the activity stays until a vote or the
			// gain button closes it.
			Toast.makeText(getApplicationContext(), "评价后退出", Toast.LENGTH_SHORT)
					.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applying the fade here as well makes the closing transition match the opening one.
		overridePendingTransition(R.anim.activity_alpha_in,
				R.anim.activity_alpha_out);
	}

	@Override
	protected void initPageName() {
		mPageName = "RecommendActivity";

	}
}
