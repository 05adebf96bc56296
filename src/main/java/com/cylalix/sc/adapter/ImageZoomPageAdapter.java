/*
 * Feeds a view pager one zoomable image page per entry of a list of string arrays, building each
 * page's fragment through ImageZoomFragment.newInstance.
 */
package com.cylalix.sc.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cylalix.sc.activity.ImageZoomFragmentActivity;

import java.util.ArrayList;

public class ImageZoomPageAdapter extends FragmentStatePagerAdapter{
    private static final String TAG = "ImageZoomPageAdapter";
    private ArrayList<String[]> urlArray;

    public ImageZoomPageAdapter(FragmentManager fm, ArrayList<String[]> urlArray) {
        super(fm);
        this.urlArray=urlArray;
    }

    @Override
    public Fragment getItem(int position) {
        // Each page gets the whole array at its position, and a page scrolled away may be
        // destroyed and rebuilt here later.
        return ImageZoomFragmentActivity.ImageZoomFragment.newInstance(urlArray.get(position));
    }

    @Override
    public int getCount() {
        return urlArray.size();
    }
}
