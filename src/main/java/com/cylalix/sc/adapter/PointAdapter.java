/*
 * Binds a caller-supplied list of PointModel records to list_item_point rows that show a time, a
 * description and a signed score change.
 */
package com.cylalix.sc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.model.PointModel;

import java.util.List;

public class PointAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return data.size();
    }

    private List<PointModel> data;
    private Context mContext;

    public PointAdapter(Context context, List<PointModel> data) {
        // Keeps the caller's list itself, so later changes to that list show after
        // notifyDataSetChanged.
        this.data = data;
        mContext = context;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        viewHolder holder = null;
        // The inflater is fetched on every call but used only when no recycled row is passed in.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_point, parent, false);
            holder = new viewHolder();
            // The holder fields map to pointRule1, pointRule2 and pointRule3 in order: time,
            // description, score.
            holder.create_at = (TextView) convertView.findViewById(R.id.pointRule1);
            holder.description = (TextView) convertView.findViewById(R.id.pointRule2);
            holder.into_score = (TextView) convertView.findViewById(R.id.pointRule3);
            convertView.setTag(holder);
        } else{
            holder = (viewHolder)convertView.getTag();
        }
        PointModel pm = data.get(position);
        holder.create_at.setText(pm.getCreate_at());
        holder.description.setTextColor(Color.BLACK);
        holder.description.setText(pm.getDescription());
        int score = pm.getInto_score();
        // Scores of zero or more get an explicit plus sign: 5 shows "+5积分" and 0 shows "+0积分",
        // while -3 keeps its own minus as "-3积分".
        if(score>=0)
            holder.into_score.setText("+"+score+"积分");
        else
            holder.into_score.setText(score+"积分");
        return convertView;
    }

    class viewHolder {
        TextView create_at;
        TextView description;
        TextView into_score;
    }
}
