/*
 * Lists providers a user can follow, each row showing an avatar and name with either an add button
 * or a followed mark. Clicking add on an unfollowed row marks it followed at once, stores the
 * model in following, and starts a two-step request through ProviderSDK: getProvider first, then
 * setFollow once myhandler receives the provider. myhandler ends the loading indicator on the
 * final reply or on a failure, and calls followFailed on failure to revert the row. The context
 * must be a BaseActivity, because the loading indicator is shown and closed through a cast.
 */
package com.cylalix.sc.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.UserLoginActivity;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.StatusCode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class SeProviderItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    private List<ProviderModel> dataList = new ArrayList<ProviderModel>();
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions options;
    public SeProviderItemAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(this.context);
        // Avatars are rounded and cached in memory and on disk, with default_image as the
        // placeholder while loading, for an empty URL and on failure.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnFail(R.drawable.default_image)
                .cacheInMemory(true).cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * This overload leaves follow unset on the model, while the four-argument one sets it. getView
     * shows the add button only when follow is 0.
     */
    public void addProvider(String pid, String nickname,String description) {
        ProviderModel model = new ProviderModel();
        model.setPid(pid);
        model.setNickname(nickname);
        model.setDescription(description);
        dataList.add(model);
    }

    public void addProvider(String pid, String nickname,String description, int follow) {
        ProviderModel model = new ProviderModel();
        model.setPid(pid);
        model.setNickname(nickname);
        model.setDescription(description);
        model.setFollow(follow);
        dataList.add(model);
    }

    /**
     * Removes only the first row with this pid and refreshes the list; pid must be non-null. The
     * break right after the removal matters, because continuing the for-each over the changed list
     * could throw ConcurrentModificationException.
     */
    public void remove(String pid) {
        for (ProviderModel pm : dataList) {
            if (pid.equals(pm.getPid())) {
                dataList.remove(pm);
                this.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public void clean() {
        // Clears without notifying, so callers refresh the view themselves.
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
        ViewHolder1 holder1;
        // Recycled rows reuse their holder. The description view is hidden once at inflation and
        // stays hidden, though its text is still set on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item2, parent,
                    false);
            holder1 = new ViewHolder1();
            holder1.sp_icon = (ImageView) convertView.findViewById(R.id.sp_icon);
            holder1.sp_name = (TextView) convertView.findViewById(R.id.sp_name);
            holder1.sp_description = (TextView) convertView.findViewById(R.id.sp_description);
            holder1.sp_description.setVisibility(View.GONE);
            holder1.sp_add = (TextView) convertView.findViewById(R.id.sp_add);
            holder1.sp_check = (TextView) convertView.findViewById(R.id.sp_check);
            convertView.setTag(holder1);
        } else {
            holder1 = (ViewHolder1) convertView.getTag();
        }
        final ProviderModel model = dataList.get(position);
        if (model != null) {
            holder1.sp_name.setText(model.getNickname());
            holder1.sp_description.setText(model.getDescription());
            // Uses the same avatar endpoint with source=2 as the provider chat list.
            imageLoader.displayImage(Config.getUrlHost() + "/avatar/" + model.getPid()+"?source=2",
                    holder1.sp_icon,
                    options);
            // follow 0 shows the add button; any other value shows the followed mark.
            if(model.getFollow()==0) {
                holder1.sp_add.setVisibility(View.VISIBLE);
                holder1.sp_check.setVisibility(View.GONE);
            }else{
                holder1.sp_add.setVisibility(View.GONE);
                holder1.sp_check.setVisibility(View.VISIBLE);
            }
            final ViewHolder1 finalHolder = holder1;
            // A new listener is set on every bind so a click acts on the model now at this
            // position, not on the one this recycled row showed before.
            holder1.sp_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Logged-out users are sent to the login screen, and the row is left
                    // unchanged.
                    if(!Account.isLogin(context)){
                        Intent intentlogin = new Intent(context, UserLoginActivity.class);
                        context.startActivity(intentlogin);
                    }else {
                        // Once the row's provider is marked followed, later clicks do nothing, so
                        // one provider gets at most one follow request. The row shows checked
                        // before the network reply, and shows the add button again if it fails.
                        if (model.getFollow() == 0) {
                            view.setVisibility(View.GONE);
                            finalHolder.sp_check.setVisibility(View.VISIBLE);
                            model.setFollow(1);
                            following = model;
                            follow(model.getPid());
                        }
                    }
                }
            });
        }
        return convertView;
    }


    public class ViewHolder1 {
        ImageView sp_icon;
        TextView sp_name;
        TextView sp_description;
        TextView sp_add;
        TextView sp_check;
    }
    /**
     * With no network it shows a toast and reverts the row at once. Otherwise it repeats the login
     * check, then shows the loading indicator and sends getProvider, whose reply arrives at
     * myhandler.
     */
    private void follow(String pid) {
        if (!NetUtil.checkNet(context)) {
            Toast.makeText(context,
                    StatusCode.getMsg(StatusCode.NoNetWork),
                    Toast.LENGTH_SHORT).show();
            followFailed();
        } else {
            if (!Account.isLogin(context)) {
                Toast.makeText(context,"你登录了么？亲",
                        Toast.LENGTH_SHORT).show();
            } else {
                ((BaseActivity)context).showLoading();
                new ProviderSDK(context,myhandler).getProvider(pid);
            }
        }
    }
    /** The provider whose follow is under way. */
    private ProviderModel following;

    /** A failed follow leaves the provider unfollowed, so its row shows the add button again. */
    private void followFailed() {
        following.setFollow(0);
        notifyDataSetChanged();
    }

    /**
     * Created without a looper argument, the handler binds to the looper of the thread that builds
     * the adapter, so both request replies are handled on that thread.
     */
    private Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                // A non-null provider in this reply starts the setFollow request with the same
                // handler. A null one ends the loading indicator, shows a failure toast and
                // reverts the row.
                case 118: {
                    if(msg.obj!=null) {
                        ProviderModel pm = (ProviderModel) msg.obj;
                        new ProviderSDK(context,myhandler).setFollow(pm.getPid());
                    }else{
                        ((BaseActivity)context).shutLoading();
                        Toast.makeText(context,"关注失败！",Toast.LENGTH_SHORT).show();
                        followFailed();
                    }
                } break;
                // The setFollow reply ends loading. An arg1 of 1 counts as success, and any other
                // value reverts the row through followFailed.
                case 122: {
                    ((BaseActivity)context).shutLoading();
                    if(msg.arg1==1){
                        Toast.makeText(context,"已添加！",Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context,"关注失败！",Toast.LENGTH_SHORT).show();
                        followFailed();
                    }
                } break;
                case 128: {
                    ProviderModel pm = (ProviderModel) msg.obj;
                } break;
            }
        }
    };
}
