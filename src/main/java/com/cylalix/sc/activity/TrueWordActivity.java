/*
 * Entry screen for the true-word feature: onCreate binds the views, then getStartInfo shows
 * loading and fetches a TrueWordEntity from TrueWordSDK on a background thread. The result is
 * posted to mHandler, which runs on the main thread and applies it through updateStartStatus. When
 * the session is open the start button leads to TrueWordMateActivity; otherwise the start time and
 * a reminder checkbox are shown. Tapping the reminder row flips the checkbox at once and sends the
 * new value in the background, and mHandler flips it back if that call fails.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.model.TrueWordEntity;
import com.cylalix.sc.sdk.TrueWordSDK;

public class TrueWordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes for mHandler: start info arrived, or the reminder update failed.
     */
    private static final int GET_START_INFO = 10;
    private static final int UPDATE_NOTICE_FAIL = 11;

    private Button mNoStartBtn, mStartBtn;
    private LinearLayout mLayoutNoStart, mLayoutNotice;
    private ImageButton mBack;
    private TextView mNoStartTime;
    private CheckBox mCbNotice;

    private static final String TAG = "TrueWordActiviy";

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_START_INFO:
                    // A null entity leaves the views as init set them, but loading is still
                    // closed.
                    if (msg.obj != null) {
                        updateStartStatus((TrueWordEntity) msg.obj);
                    }
                    shutLoading();
                    break;
                case UPDATE_NOTICE_FAIL:
                    // Revert the checkbox since the server update failed
                    if (mCbNotice.isChecked()) {
                        mCbNotice.setChecked(false);
                    } else {
                        mCbNotice.setChecked(true);
                    }
                    Toast.makeText(TrueWordActivity.this, "提醒设置失败",
                            Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trueword);
        init();

        getStartInfo();

    }

    private void init() {
        mStartBtn = (Button) findViewById(R.id.btn_start);
        mStartBtn.setOnClickListener(this);
        mLayoutNoStart = (LinearLayout) findViewById(R.id.layout_no_start);
        mNoStartBtn = (Button) findViewById(R.id.btn_no_start);
        mNoStartBtn.setOnClickListener(this);
        mNoStartTime = (TextView) findViewById(R.id.txt_time);
        mBack = (ImageButton) findViewById(R.id.btn_back);
        mBack.setOnClickListener(this);
        mLayoutNotice = (LinearLayout) findViewById(R.id.layout_notice);
        mLayoutNotice.setOnClickListener(this);
        mCbNotice = (CheckBox) findViewById(R.id.cb_notice);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_start:
                // Finishing after starting the match screen means back from there does not return
                // here.
                Intent intent = new Intent(this, TrueWordMateActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.layout_notice:
                // The checkbox changes before the server answers; "1" asks for a reminder and "0"
                // cancels it.
                if (mCbNotice.isChecked()) {
                    mCbNotice.setChecked(false);
                    setNotice("0");
                } else {
                    mCbNotice.setChecked(true);
                    setNotice("1");
                }
                break;
            default:
                break;
        }

    }

    /**
     * The SDK call runs off the main thread and only the Message crosses back, so views are
     * touched only in mHandler.
     */
    private void getStartInfo() {
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrueWordEntity twe = TrueWordSDK.getInstance().getStartInfo(
                        TrueWordActivity.this);
                Message msg = new Message();
                msg.what = GET_START_INFO;
                msg.obj = twe;
                mHandler.sendMessage(msg);
            }
        }).start();

    }

    private void updateStartStatus(TrueWordEntity twe) {
        // A countdown of 0 with no error means the session is running, so the not-started layout
        // gives way to the start button.
        if (twe.getCountdown() == 0 && twe.getErr_code() == 0) {
            mLayoutNoStart.setVisibility(View.GONE);
            mStartBtn.setVisibility(View.VISIBLE);
        } else if (twe.getCountdown() > 0 && twe.getErr_code() == 0) {
            mCbNotice.setVisibility(View.VISIBLE);
            mNoStartTime.setText(getResources().getString(R.string.true_word_start_time)
                    + twe.getStart_time() + " - " + twe.getEnd_time());
            if (twe.getNotice() == 0) {
                mCbNotice.setChecked(false);
            } else {
                mCbNotice.setChecked(true);
            }
        }

        // Any error code hides the reminder row, whatever the countdown.
        if (twe.getErr_code() != 0) {
            mLayoutNotice.setVisibility(View.GONE);
        }
    }

    protected void initPageName() {
        mPageName = TAG;
    }

    private void setNotice(final String notice) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean bool = TrueWordSDK.getInstance().setNotice(
                        TrueWordActivity.this, notice);
                // Only failures are reported; success sends nothing, since the checkbox already
                // shows the new state.
                if (!bool) {
                    mHandler.sendEmptyMessage(UPDATE_NOTICE_FAIL);
                }
            }
        }).start();

    }
}
