/*
 * Shows a one-sentence recommendation as a two-stage dialog. Views, click handlers and animations
 * are all built in onCreate, so none of those fields exist until the dialog is first shown. A tap
 * on the pass button turns the click panel away with one Rotate3dAnimation. When that animation
 * ends, MyAnimationListener swaps in the select panel, starts the second animation and moves state
 * from 0 to 1. From the select panel the user can open the recommendation in RecommendActivity,
 * close the dialog (logged-in users get the time recorded) or skip it with next.
 */
package com.cylalix.sc.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.RecommendActivity;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.UserSDK;

/**
 * 一句话推荐的dialog
 */
public class RecommendDialog extends Dialog
{
	/**
	 * Filled by windowDeploy during onCreate.
	 */
	private Window		window = null;
	
	/** [2]:标签关联 */
	private LinearLayout		mRecommendDialog;
	private RelativeLayout		mRecommendselect;
	private LinearLayout		mRecommendClick;
	
	/** [3]:按键 */
	private Button				mPass;
	private ImageView			mImgButton1, mImgButton2, mImgButton3;
	private Button				mClose, mNext;
	
	/** [1]:外部参数 */
	RecommendEntity				rm;
	
	/** [2]:动画 */
	private Rotate3dAnimation	mAnimation1;
	private Rotate3dAnimation	mAnimation2;
	
	private View				mView;
	
	/**
	 * 0 while the click panel is showing and 1 once the swap to the select panel has happened; the
	 * pass button only starts the flip at 0.
	 */
	private int					state	= 0;
	Activity					mParentActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_recommend, null);
		
		mRecommendDialog = (LinearLayout) mView.findViewById(R.id.recommend_dialog);
		mRecommendselect = (RelativeLayout) mView.findViewById(R.id.recommend_select);
		mRecommendClick = (LinearLayout) mView.findViewById(R.id.recommend_click);
		
		mPass = (Button) mView.findViewById(R.id.recommend_pass);
		mPass.setOnClickListener(listener);
		
		mImgButton1 = (ImageView) mView.findViewById(R.id.recommend_01);
		mImgButton2 = (ImageView) mView.findViewById(R.id.recommend_02);
		mImgButton3 = (ImageView) mView.findViewById(R.id.recommend_03);
		mImgButton1.setOnClickListener(listener);
		mImgButton2.setOnClickListener(listener);
		mImgButton3.setOnClickListener(listener);
		
		mClose = (Button) mView.findViewById(R.id.recommend_close);
		mNext = (Button) mView.findViewById(R.id.recommend_next);
		mClose.setOnClickListener(listener);
		mNext.setOnClickListener(listener);
		// Back presses and outside taps cannot close the dialog, so the close, next and
		// recommendation buttons are the user's only ways out.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		// The animations must exist before any click, since the pass handler starts mAnimation1
		// directly.
		initAnimation(new MyAnimationListener());
		
		windowDeploy();
		
		setContentView(mView);
	}
	
	/**
	 * Only this constructor sets rm, which the recommendation buttons send to the server and pass
	 * to RecommendActivity.
	 */
	public RecommendDialog(Context context, RecommendEntity rm)
	{
		super(context, R.style.customDialog);
		mParentActivity = (Activity) context;
		
		this.rm = rm;
	}
	
	public RecommendDialog(Context context)
	{
		super(context, R.style.customDialog);
		mParentActivity = (Activity) context;
	}
	
	private void initAnimation(MyAnimationListener listener)
	{
		// Both animations take pixel coordinates converted from dp by dpTopx, last 300 ms and keep
		// their final frame through setFillAfter. They share one listener, which tells them apart
		// by identity.
		mAnimation1 = new Rotate3dAnimation(0, 90, dpTopx(mParentActivity, 150), dpTopx(mParentActivity, 130), 300, true);
		mAnimation1.setDuration(300);
		mAnimation1.setFillAfter(true);
		mAnimation1.setAnimationListener(listener);
		
		mAnimation2 = new Rotate3dAnimation(270, 360, dpTopx(mParentActivity, 150), dpTopx(mParentActivity, 120), 150, false);
		mAnimation2.setDuration(300);
		mAnimation2.setFillAfter(true);
		mAnimation2.setAnimationListener(listener);
	}
	
	@Override
	public void dismiss()
	{
		if (mParentActivity != null && !mParentActivity.isFinishing())
		{
			super.dismiss();
		}
	}
	
	/**
	 * Converts dp to pixels with the screen density and rounds to nearest: 150 dp at density 2.75
	 * gives 412.5 + 0.5, truncated to 413.
	 */
	public static int dpTopx(Context context, int dp)
	{
		float temp = context.getResources().getDisplayMetrics().density;
		return (int) (dp * temp + 0.5f);
	}
	
	/**
	 * 设置窗口显示
	 */
	public void windowDeploy(){
	    window = getWindow(); //得到对话框
	    window.setWindowAnimations(R.style.dialogWindowAnim); //设置窗口弹出动画
	}
	
	class MyAnimationListener implements Animation.AnimationListener
	{
		@Override
		public void onAnimationEnd(Animation animation)
		{
			// Only the end of the first animation triggers the swap; the second animation ends
			// with no further action.
			if (animation == mAnimation1)
			{
				mRecommendClick.setVisibility(View.GONE);
				mRecommendselect.setVisibility(View.VISIBLE);
				mRecommendselect.startAnimation(mAnimation2);
				// From here on, pass taps are ignored.
				state = 1;
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
		
		@Override
		public void onAnimationStart(Animation animation) {}
	}
	
	/**
	 * Instance initializers run before the constructor body, so this listener already exists when
	 * onCreate attaches it.
	 */
	View.OnClickListener		listener	= new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													switch (v.getId())
													{
														case R.id.recommend_pass:
														{ // 点击一次一句话
															// state only becomes 1 when the first animation
															// ends, so a tap during that animation restarts it.
															if (state == 0)
															{
																mRecommendClick.startAnimation(mAnimation1);
															}
														}
														break;
														case R.id.recommend_01:
														case R.id.recommend_02:
														case R.id.recommend_03:
														{ // 点击一句推荐时
															
															// 关闭dialog
															RecommendDialog.this.dismiss();
															
															// 启动线程更新推荐状态为已浏览
															new Thread(new Runnable() {
																
																@Override
																public void run()
																{
																	// Runs on its own thread so the server call does not
																	// block the UI; rm must have been set by the
																	// two-argument constructor.
																	new UserSDK(mParentActivity, null).updateRcommendStats(rm.getId(), STRING_BROWSE);
																}
															}).start();
															
															// 跳转推荐页面
															Intent _it = new Intent(mParentActivity, RecommendActivity.class);
															Bundle bundle = new Bundle();
															// The entity travels as a Serializable extra under
															// the key rm, and request code 1 returns the result
															// to the parent's onActivityResult.
															bundle.putSerializable("rm", rm);
															_it.putExtras(bundle);
															mParentActivity.startActivityForResult(_it, 1);
														}
														break;
														case R.id.recommend_close:
														{ // 点击关闭按钮
															// The close time is stored only for logged-in users,
															// as milliseconds in a string keyed by Rcolse_ plus
															// the user id.
															if (Account.isLogin(mParentActivity))
															{
																String _uid = Account.getUser_Id(mParentActivity);
																// 记录弹窗关闭时间
																long _nowTime = System.currentTimeMillis();
																Account.saveString(mParentActivity, "Rcolse_" + _uid, "" + _nowTime);
															}
															
															// 关闭dialog
															RecommendDialog.this.dismiss();
														}
														break;
														// Unlike close, next only dismisses and records
														// nothing.
														case R.id.recommend_next:
														{// 点击下一次按钮
															// 关闭dialog
															RecommendDialog.this.dismiss();
														}
														break;
														default:
														break;
													}
												}
											};
	/**
	 * Status string sent to the server when a recommendation is opened.
	 */
	private final String	STRING_BROWSE	= "browse";
}
