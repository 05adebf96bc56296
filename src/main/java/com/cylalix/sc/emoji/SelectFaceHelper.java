/*
 * Builds the emoji keyboard as a seven-column grid inside the given panel, with one cell per entry
 * of ParseEmojiMsgUtil.NAMES plus a final delete cell. A tap on a face passes its code, rendered
 * by getExpressionString at chat-bubble size, to the listener. A tap on the last cell asks the
 * listener to delete.
 */
package com.cylalix.sc.emoji;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.cylalix.sc.R;

/**
 * The emoji keyboard: a grid of the emoji set and a last "删除" cell, put into the given panel.
 * A face hands its code with its picture to onFaceSelected; the last cell calls onFaceDeleted.
 */
public class SelectFaceHelper {

	public interface OnFaceOprateListener {
		void onFaceSelected(SpannableString span);

		void onFaceDeleted();
	}

	private final Context context;
	private OnFaceOprateListener listener;

	/**
	 * toolView must be a ViewGroup, because the grid is added to it through a cast.
	 */
	public SelectFaceHelper(Context context, View toolView) {
		this.context = context;
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setAdapter(new FaceAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 to NAMES.length - 1 are faces; with 12 names, position 12 is the
				// delete cell. setFaceOpreateListener must be called before the first tap, because
				// listener is used without a check.
				if (position < ParseEmojiMsgUtil.NAMES.length) {
					String code = "[" + ParseEmojiMsgUtil.NAMES[position] + "]";
					listener.onFaceSelected(ParseEmojiMsgUtil.getExpressionString(SelectFaceHelper.this.context, code, 0));
				} else {
					listener.onFaceDeleted();
				}
			}
		});
		((ViewGroup) toolView).addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setFaceOpreateListener(OnFaceOprateListener listener) {
		this.listener = listener;
	}

	private class FaceAdapter extends BaseAdapter {

		public int getCount() {
			return ParseEmojiMsgUtil.NAMES.length + 1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Both visibilities are set on every call, because a recycled view may last have shown the
		 * other kind of cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.emoji_item, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.emoji_icon);
			View delete = convertView.findViewById(R.id.emoji_delete);
			boolean isDelete = position == ParseEmojiMsgUtil.NAMES.length;
			if (!isDelete) {
				icon.setImageResource(ParseEmojiMsgUtil.ICONS[position]);
			}
			icon.setVisibility(isDelete ? View.GONE : View.VISIBLE);
			delete.setVisibility(isDelete ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
