/*
 * Lists content providers in a chat-style row. addProvider fills ProviderModel entries, and
 * getView binds each one to a recycled list_item1 row with avatar, name, last message and an
 * unread badge. Providers with ptype 10 get a bundled icon and no badge; the others load their
 * avatar from the server through ImageLoader with the constructor's rounded, cached options. clean
 * changes the list without notifying, so callers call notifyDataSetChanged afterwards.
 */
package com.cylalix.sc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.customview.BadgeView;
import com.cylalix.sc.model.ProviderModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class MyProviderItemAdapter extends BaseAdapter {

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    private LayoutInflater inflater;
    private ArrayList<ProviderModel> dataList = new ArrayList<ProviderModel>();
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions options;
    private Context mContext;
    public MyProviderItemAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        // Uses the same rounded, memory- and disk-cached avatar options as the private chat list,
        // falling back to default_image while loading, for an empty URL and on failure.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Appends one row. getView reads only name, lastword, follow, unreadcount, ptype and pid;
     * description, type, param and provider_type are stored for callers that read getItem.
     */
    public void addProvider(String pid, String name, String description, String lastword, int follow, int unreadcount, int ptype, String type, String param , int provider_type) {
        ProviderModel model = new ProviderModel();
        model.setPid(pid);
        model.setNickname(name);
        model.setDescription(description);
        model.setLastword(lastword);
        model.setFollow(follow);
        model.setUnreadcount(unreadcount);
        model.setPtype(ptype);
        model.setType(type);
        model.setParam(param);
        model.setProvider_type(provider_type);
        dataList.add(model);
    }

    public void clean() {
        dataList.clear();
    }

    @Override
    public int getCount() {

        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        viewHolder1 holder1;
        // Recycled rows keep their holder in the view tag. Each visibility below is set on every
        // call so a reused row drops the previous provider's state.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item1, parent,
                    false);
            holder1 = new viewHolder1();
            holder1.llMyListItem = (LinearLayout) convertView.findViewById(R.id.llMyListItem);
            holder1.proicon = (ImageView) convertView.findViewById(R.id.proicon);
            holder1.proname = (TextView) convertView.findViewById(R.id.proname);
            holder1.proword = (TextView) convertView.findViewById(R.id.proword);
            holder1.protip = (TextView) convertView.findViewById(R.id.protip);
            holder1.protime = (TextView) convertView.findViewById(R.id.protime);
            convertView.setTag(holder1);
        } else {
            holder1 = (viewHolder1) convertView.getTag();
        }

        ProviderModel m = dataList.get(position);
        // Builds the avatar URL from the provider id with a source=2 query; it goes unused when
        // ptype is 10.
        final String usericon = Config.getUrlHost()
                + "/avatar/" + m.getPid() + "?source=2";
        // 名称
        holder1.proname.setTextColor(Color.BLACK);
        holder1.proname.setText(m.getNickname());
        // 处理最新消息和更新时间的显示
        holder1.protime.setVisibility(View.GONE);
        final String lastword = m.getLastword();
        if (lastword != null && lastword.length() != 0) {
            holder1.proword.setVisibility(View.VISIBLE);
            // Shown as plain text, without the emoji parsing the private chat list applies.
            holder1.proword.setText(lastword);
        } else {
            // 隐藏最新消息
            holder1.proword.setVisibility(View.GONE);
        }
        // 处理未读消息数量的显示
        if(m.getPtype()==10){
            holder1.protip.setText("");
            holder1.protip.setVisibility(View.GONE);
            imageLoader.displayImage("drawable://" + R.drawable.provider_110, holder1.proicon, options);
        }else{
            // A badge needs a followed provider (follow 1) and unread messages. For example,
            // follow 0 with 5 unread shows nothing, and follow 1 with 120 unread shows "...".
            if (m.getFollow() == 1 && m.getUnreadcount() > 0) {
                if (m.getUnreadcount() > 99) {
                    holder1.protip.setText("...");
                } else {
                    holder1.protip.setText(String.valueOf(m.getUnreadcount()));
                }
                ((BadgeView) holder1.protip).setBackground(9, Color.RED);
                holder1.protip.setVisibility(View.VISIBLE);
            } else {
                // 不显示未读消息数量
                holder1.protip.setText("");
                holder1.protip.setVisibility(View.GONE);
            }
            imageLoader.displayImage(usericon, holder1.proicon, options);
        }
        return convertView;
    }

    public class viewHolder1 {
        LinearLayout llMyListItem;
        ImageView proicon;  //头像
        TextView proname;    //昵称
        TextView proword;    //最新消息
        TextView protip;     //未读消息数量
        TextView protime;    //最新消息更新时间
    }
}
