/*
 * Supplies page views for a convenientbanner carousel of HTML-formatted strings. createView builds
 * a ScrollView around a TextView and keeps that TextView; UpdateUI later fills it with a page's
 * text.
 */
package com.cylalix.sc.customview;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.cylalix.sc.R;

public class TrueWordJokeHolderView implements Holder<String> {
	private TextView mTextView;
	private Handler	 mHandler;

	public TrueWordJokeHolderView(Handler handler) {
		mHandler = handler;
	}

	@Override
	public View createView(Context context) {
		return createJokeView(context);
	}

	@Override
	public void UpdateUI(Context context, int position, String data) {
		// createView must have run first; the scroll is reset to the top so new text does not open
		// at the previous offset.
		ScrollView s = (ScrollView) mTextView.getParent();
		s.scrollTo(0, 0);
		mTextView.setText(Html.fromHtml(data));
	}

	private View createJokeView(Context context) {
		mTextView = new TextView(context);
		mTextView.setTextColor(context.getResources().getColor(R.color.gray_1));
		// Adds no extra spacing and sets lines at 1.2 times the font height; the size 15 is in sp.
		mTextView.setLineSpacing(1f, 1.2f);
		mTextView.setTextSize(15);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		ScrollView sc = new ScrollView(context);
		sc.addView(mTextView);
		sc.setLayoutParams(lp);
		return sc;
	}
}
