/*
 * Shows the current account's avatar full size.
 */
package com.cylalix.sc.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.sdk.Account;

public class ShowBigImageActivity extends BaseActivity {
    private ImageView ivBigPicture;


    @Override
    protected void initPageName() {
        mPageName = "ShowBigImageActivity";

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showbigimage);

        ivBigPicture = (ImageView) findViewById(R.id.ivBigPicture);
        // The URL is host + "/avatar/" + the user id from Account, loaded by the inherited
        // imageLoader with defaultOptions.
        imageLoader.displayImage(
                Config.getUrlHost() + "/avatar/" + Account.getUser_Id(this), ivBigPicture,defaultOptions);
    }
}
