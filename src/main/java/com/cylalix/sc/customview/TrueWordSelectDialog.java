/*
 * Lets the user pick one of up to three questions and reports the pick to the host
 * ProviderMessageActivity. onCreate inflates the layout and calls showQuestion, which copies each
 * list entry's text and id onto a button. A tap on a question button posts that id to the
 * activity's handler and dismisses the dialog, while the close image only dismisses.
 */
package com.cylalix.sc.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.ProviderMessageActivity;
import com.cylalix.sc.model.TrueWordEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 掌实的多问题形式选择dialog
 */
public class TrueWordSelectDialog extends Dialog implements
		android.view.View.OnClickListener {
	private Button				mBtnQuestion1, mBtnQuestion2, mBtnQuestion3;
	private ImageView			mImgClose;

	private View				mView;
	private Window 				window = null;

	Activity					mParentActivity;

	/**
	 * The two-argument constructor sets this list; the one-argument one leaves it empty (no
	 * question buttons). showQuestion reads it during onCreate.
	 */
	private List<TrueWordEntity>	list = new ArrayList<TrueWordEntity>();

	/**
	 * 回调
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_trueword_select, null);
		mImgClose = (ImageView) mView.findViewById(R.id.img_close);
		mImgClose.setOnClickListener(this);
		mBtnQuestion1 = (Button) mView.findViewById(R.id.btn_question1);
		mBtnQuestion2 = (Button) mView.findViewById(R.id.btn_question2);
		mBtnQuestion3 = (Button) mView.findViewById(R.id.btn_question3);
		
		windowDeploy();
		
		setContentView(mView);
		
		showQuestion();
		
	}

	@Override
	public void onClick(View v) {
		// Question buttons get this listener only in showQuestion, so only buttons backed by a
		// list entry reach these cases.
		switch (v.getId()) {
		case R.id.img_close: {
			this.dismiss();
		}
			break;
		case R.id.btn_question1:
		case R.id.btn_question2: 
		case R.id.btn_question3: {
			// The tag is the entry's id set in showQuestion, so this cast needs getId to return a
			// String.
			String qid =(String) v.getTag();
			Message msg =new Message();
			// 通知宿主页面所选问题
			msg.what = 157;
			msg.obj = qid;
			((ProviderMessageActivity)mParentActivity).myhandler.sendMessage(msg);
			this.dismiss();
		}
			break;
		default:
			break;
		}
	}

	public TrueWordSelectDialog(Context context) {
		super(context, R.style.customDialog);
		mParentActivity = (Activity) context;
	}

	public TrueWordSelectDialog(Context context, List<TrueWordEntity> list) {
		super(context, R.style.customDialog);
		mParentActivity = (Activity) context;
		this.list = list;
	}

	@Override
	public void dismiss() {
		// Skips the dismiss when the host Activity is null or already finishing.
		if (mParentActivity != null && !mParentActivity.isFinishing()) {
			super.dismiss();
		}
	}
	
	/**
	 * 设置窗口显示
	 */
	public void windowDeploy(){
	    window = getWindow(); //得到对话框
	    window.setWindowAnimations(R.style.dialogWindowAnim); //设置窗口弹出动画
	}
	
	/**
	 * 显示问题
	 */
	private void showQuestion(){
		// Entry i goes to button i + 1, and entries past the third are ignored. Buttons with no
		// entry keep the layout's own visibility and get no listener or tag.
		for(int i = 0;i < list.size(); i++){
			if(i == 0){
				mBtnQuestion1.setText(list.get(i).getQuestion());
				mBtnQuestion1.setVisibility(View.VISIBLE);
				mBtnQuestion1.setOnClickListener(this);
				mBtnQuestion1.setTag(list.get(i).getId());
				continue;
			}
			if(i == 1){
				mBtnQuestion2.setText(list.get(i).getQuestion());
				mBtnQuestion2.setVisibility(View.VISIBLE);
				mBtnQuestion2.setOnClickListener(this);
				mBtnQuestion2.setTag(list.get(i).getId());
				continue;
			}
			if(i == 2){
				mBtnQuestion3.setText(list.get(i).getQuestion());
				mBtnQuestion3.setVisibility(View.VISIBLE);
				mBtnQuestion3.setOnClickListener(this);
				mBtnQuestion3.setTag(list.get(i).getId());
				continue;
			}
		}
	}

}
