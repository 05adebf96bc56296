/*
 * Lists a user's private conversations. Callers fill the adapter with addUser, and getView binds
 * each UserModel to a recycled list_item1 row showing avatar, nickname, the emoji-rendered last
 * message with its time, an unread badge, a gender icon, age and distance. Avatars load
 * asynchronously through the shared ImageLoader with the rounded, cached options built in the
 * constructor. clean and remove change the list without notifying the list view, so the caller
 * calls notifyDataSetChanged afterwards. remove also records a change type that the caller can
 * read back.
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
import com.cylalix.sc.emoji.EmojiParser;
import com.cylalix.sc.emoji.ParseEmojiMsgUtil;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.util.DateTimeHelp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyPrivateItemAdapter extends BaseAdapter {

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    private String locLat;
    private String locLon;
    private LayoutInflater inflater;
    private ArrayList<UserModel> dataList = new ArrayList<UserModel>();
    public ImageLoader imageLoader = ImageLoader.getInstance();
    public DisplayImageOptions options;
    /**
     * Starts at 0, remove sets it to 1, and it is read back through getChangeType.
     */
    private int changeType = 0;
    private Context mContext;
    public MyPrivateItemAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        // Only entries 0 and 1 of this array are read, once, so it must hold at least two entries
        // or the constructor throws.
        String[] location = Account.getLocation(context);
        locLat = location[0];
        locLon = location[1];
        // Every avatar shows default_image while loading, for an empty URL and on failure. RGB_565
        // uses 2 bytes per pixel instead of the 4 of ARGB_8888 by dropping alpha, and
        // RoundedBitmapDisplayer(10) rounds the corners with a 10 pixel radius.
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
     * Appends one row at the end of the list. In getView, unreadcount drives the badge, gender 1
     * or 2 picks an icon, birthday is parsed as yyyy-MM-dd and distance is shown as given.
     */
    public void addUser(String myid, String uid, String name, String lastword, String lasttime, int unreadcount, int gender, String birthday, String distance) {
        UserModel model = new UserModel();
        model.setMyid(myid);
        model.setUserid(uid);
        model.setNickname(name);
        model.setLastword(lastword);
        model.setUnreadcount(unreadcount);
        model.setLasttime(lasttime);
        model.setGender(gender);
        model.setBirthday(birthday);
        model.setDistance(distance);
        dataList.add(model);
    }

    public void clean() {
        dataList.clear();
    }

    @Override
    public int getCount() {

        return dataList.size();
    }

    /**
     * Removes by index, so position must lie in 0..getCount()-1, and every later row shifts up by
     * one.
     */
    public void remove(int position) {
        setChangeType(1);
        dataList.remove(position);
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getChangeType() {
        return changeType;
    }

    private void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        viewHolder1 holder1;
        // A new row caches its child views in its tag so recycled rows skip findViewById. Every
        // view below is set on each call because a recycled row still shows the previous user's
        // values.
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
            holder1.imgGender = (ImageView) convertView.findViewById(R.id.img_gender);
            holder1.tvBirthday = (TextView) convertView.findViewById(R.id.tv_birthday);
            holder1.distance = (TextView) convertView.findViewById(R.id.distance);
            convertView.setTag(holder1);
        } else {
            holder1 = (viewHolder1) convertView.getTag();
        }

        UserModel m = dataList.get(position);
        final String usericon = Config.getUrlHost()
                + "/avatar/" + m.getUserid();
        // 名称
        holder1.proname.setTextColor(Color.BLACK);
        holder1.proname.setText(m.getNickname());
        // 处理最新消息和更新时间的显示
        final String lastword = m.getLastword();
        String lasttime = DateTimeHelp.getInstance().formatlastTime(
                m.getLasttime());
        if (lastword != null && lastword.length() != 0) {
            holder1.proword.setVisibility(View.VISIBLE);
            // The message takes two passes: EmojiParser converts the raw text, then
            // ParseEmojiMsgUtil builds the text the view displays.
            String unicode = EmojiParser.getInstance(mContext).parseEmoji(lastword);
            holder1.proword.setText(ParseEmojiMsgUtil.getExpressionString(mContext, unicode, 1));
            holder1.protime.setVisibility(View.VISIBLE);
            holder1.protime.setText(lasttime);
        } else {
            // 隐藏最新消息和更新时间
            holder1.proword.setVisibility(View.GONE);
            holder1.protime.setVisibility(View.GONE);
        }
        // 处理未读消息数量的显示
        if (m.getUnreadcount() > 0) {
            // For example, 150 unread shows "...", 7 shows "7", and 0 hides the badge.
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

        // Gender 1 and 2 pick an icon and an age text color. Any other value hides the icon and
        // colors the age gray_7.
        if (m.getGender() == 1) {
            holder1.imgGender.setImageResource(R.drawable.gender_boy);
            holder1.imgGender.setVisibility(View.VISIBLE);
            holder1.tvBirthday.setTextColor(mContext.getResources().getColor(R.color.gender_boy));
        } else if (m.getGender() == 2) {
            holder1.imgGender.setImageResource(R.drawable.gender_girle);
            holder1.imgGender.setVisibility(View.VISIBLE);
            holder1.tvBirthday.setTextColor(mContext.getResources().getColor(R.color.gender_girle));
        } else {
            holder1.imgGender.setVisibility(View.GONE);
            holder1.tvBirthday.setTextColor(mContext.getResources().getColor(R.color.gray_7));
        }
        // A null distance and an empty one both hide the field.
        if(m.getDistance()!=null && !"".equals(m.getDistance())){
            holder1.distance.setText(m.getDistance());
            holder1.distance.setVisibility(View.VISIBLE);
        }else{
            holder1.distance.setVisibility(View.GONE);
        }
        // A null birthday passes this test, but parsing it throws and the catch hides the age.
        // Unparsable text and a future date, which getAgeByBirthday rejects, are hidden the same
        // way. An age of 0 or below leaves the view visible with empty text.
        if (!"".equals(m.getBirthday())) {
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date date = sf.parse(m.getBirthday());
                holder1.tvBirthday.setText(getAgeByBirthday(date) > 0 ? "" + getAgeByBirthday(date) : "");
                holder1.tvBirthday.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                holder1.tvBirthday.setVisibility(View.GONE);
            }
        } else {
            holder1.tvBirthday.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * 根据一个日期，返回年龄
     */
    public int getAgeByBirthday(Date birthday) {
        // Returns whole years between birthday and now: the year difference, minus one while this
        // year's birthday is still ahead. Example: on the 10th of the birth month with a birthday
        // on the 20th, the months are equal and 10 < 20, so age drops by one. On the 20th itself
        // it does not.
        Calendar cal = Calendar.getInstance();
        // A birthday later than the current instant throws IllegalArgumentException, which getView
        // catches to hide the age.
        if (cal.getTime().before(birthday)) {
            throw new IllegalArgumentException(
                    "The birthDay is before Now.It's unbelievable!");
        }
        int yearNow = cal.get(Calendar.YEAR);  //当前年份
        // Calendar.MONTH is zero-based, so both months add 1; only their comparison matters below.
        int monthNow = cal.get(Calendar.MONTH) + 1;  //当前月份
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH); //当前日期
        // Reusing cal for the birthday works only because the current year, month and day were
        // copied out first.
        cal.setTime(birthday);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH) + 1;
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        int age = yearNow - yearBirth;   //计算整岁数
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;//当前日期在生日之前，年龄减一
                }
            } else {
                age--;//当前月份在生日之前，年龄减一
            }
        }
        return age;
    }

    /**
     * Holds one inflated row's child views so getView looks each one up only once per row.
     */
    public class viewHolder1 {
        LinearLayout llMyListItem;
        ImageView proicon;  //用户头像
        TextView proname;    //用户昵称
        TextView proword;    //用户最新消息
        TextView protip;     //未读消息数量
        TextView protime;    //最新消息更新时间
        TextView tvBirthday; //年龄
        ImageView imgGender; //性别
        TextView distance;   //距离
    }
}
