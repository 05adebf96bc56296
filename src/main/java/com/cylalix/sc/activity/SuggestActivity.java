/*
 * Feedback form: the user types a suggestion of up to SUGGEST_COUNT characters and submits it
 * through UserSDK.setSuggest. A TextWatcher keeps the remaining-count label current, trims input
 * beyond the limit and enables submit only for non-blank text. The result arrives at mHandler,
 * which closes the screen on success and stays open on failure so the text can be sent again.
 */
package com.cylalix.sc.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.sdk.UserSDK;

public class SuggestActivity extends BaseActivity {

    /**
     * Character limit shared by the counter label and the trimming in afterTextChanged.
     */
    private static final int SUGGEST_COUNT = 140;

    private Button mBtnSubmit;
    private ImageButton btnSuggestBack;
    private EditText mSuggest;
    private TextView mCount;
    /**
     * Message code mHandler expects for a submit reply; arg1 of 0 means success.
     */
    public static final int SUGGEST_SUBMIT_RESULT = 1;


    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SUGGEST_SUBMIT_RESULT:
                    // Any non-zero arg1 counts as failure and leaves the form filled in.
                    if (msg.arg1 == 0) {
                        Toast.makeText(SuggestActivity.this, "提交成功",
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(SuggestActivity.this, "提交失败",
                                Toast.LENGTH_LONG).show();
                    }

                    break;
            }
        }
    };

    @Override
    protected void initPageName() {
        mPageName = "SuggestActivity";

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);

        btnSuggestBack = (ImageButton) findViewById(R.id.btnSuggestBack);
        btnSuggestBack.setOnClickListener(listener);

        initView();
    }


    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.btnSuggestBack:
                    back();
                    break;
                case R.id.et_suggest_submit:
                    Log.d("SuggestActivity", "Start---->");
                    String suggest = mSuggest.getText().toString();
                    // mHandler is handed to the SDK, and its SUGGEST_SUBMIT_RESULT case acts on
                    // the outcome.
                    UserSDK sdk=new UserSDK(SuggestActivity.this, mHandler);
                    sdk.setSuggest(suggest);
                    break;

            }

        }
    };

    private void back() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled here; held-key repeats go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {

        mSuggest = (EditText) findViewById(R.id.et_suggest);
        mBtnSubmit = (Button) findViewById(R.id.et_suggest_submit);
        mBtnSubmit.setOnClickListener(listener);
        mCount = (TextView) findViewById(R.id.suggest_count);
        mSuggest.addTextChangedListener(new TextWatcher() {

            // temp holds the latest text from onTextChanged; afterTextChanged checks its length
            // against the limit.
            private CharSequence temp;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The label shows characters left: 100 typed gives "40", and 141 gives "-1" before
                // the trim below runs.
                int number = SUGGEST_COUNT - s.length();
                mCount.setText(number + "");
                selectionStart = mSuggest.getSelectionStart();
                selectionEnd = mSuggest.getSelectionEnd();
                // Over the limit: drop the last typed character
                if (temp.length() > SUGGEST_COUNT) {
                    // Removes the character just before the cursor, the one just typed, then puts
                    // the text back and moves the cursor to the old selection end.
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    mSuggest.setText(s);
                    mSuggest.setSelection(tempSelection);
                }

                // The blank check strips every whitespace run first, so text of only spaces or
                // newlines keeps submit disabled.
                if ("".equals(mSuggest.getText().toString().replaceAll("\\s*", ""))) {
                    mBtnSubmit.setEnabled(false);
                } else {
                    mBtnSubmit.setEnabled(true);
                }
            }
        });

    }
}
