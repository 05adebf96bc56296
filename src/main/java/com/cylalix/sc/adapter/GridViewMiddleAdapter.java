/*
 * The grid's item count and rows follow the list's current contents, and a null list fails on the
 * first getCount.
 */
package com.cylalix.sc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.model.AdModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Home grid of icon ads: picture and title of each AdModel. It reads the list object it is given,
 * so the owner refills that list and calls notifyDataSetChanged.
 */
public class GridViewMiddleAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AdModel> list;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    public GridViewMiddleAdapter(Context ctx, List<AdModel> list) {
        inflater = LayoutInflater.from(ctx);
        this.list = list;
        // These options match BaseActivity.defaultOptions, but each adapter builds its own copy.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when the grid has none to recycle; a recycled row is refilled in
        // full below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item_middle, parent, false);
        }
        // Views are looked up on every call, since the adapter keeps no holder.
        ImageView icon = (ImageView) convertView.findViewById(R.id.grid_item_icon);
        TextView title = (TextView) convertView.findViewById(R.id.grid_item_title);
        AdModel ad = list.get(position);
        // The host has no trailing slash, so pic_url must supply the separator; a null or empty
        // pic_url makes a URL of just the host.
        imageLoader.displayImage(Config.getUrlHost() + ad.getPic_url(), icon, options);
        title.setText(ad.getTitle());
        return convertView;
    }
}
