/*
 * sync() is the only place that talks to the server and redraws the list, so onCreate and the send
 * button both go through it. The adapter shows the reply list taken from the conversation once in
 * onCreate.
 */
package com.cylalix.sc.activity;

import java.util.List;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

/**
 * Feedback (意见反馈): the conversation with the developers, the user's replies on the right and
 * the developers' on the left; a typed reply is added and sent with a sync.
 */
public class CustomActivity extends BaseActivity {
	/**
	 * Shared by the send button and sync(); it is set in onCreate before either can run.
	 */
	private Conversation mComversation;
	private ReplyAdapter adapter;
	private ListView lvCustomReply;
	private EditText etCustomReply;

	@Override
	protected void initPageName() {
		mPageName = "CustomActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom);
		lvCustomReply = (ListView) findViewById(R.id.lvCustomReply);
		etCustomReply = (EditText) findViewById(R.id.etCustomReply);
		Button btnSend = (Button) findViewById(R.id.btnCustomSend);
		Button btnBack = (Button) findViewById(R.id.btnCustomBack);

		mComversation = new FeedbackAgent(this).getDefaultConversation();
		adapter = new ReplyAdapter(mComversation.getReplyList());
		lvCustomReply.setAdapter(adapter);
		sync();

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a reply of only spaces counts as empty and is rejected with a toast.
				String content = etCustomReply.getText().toString().trim();
				if (content.length() == 0) {
					Toast.makeText(CustomActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
					return;
				}
				// The field is cleared before the reply is added, so a second tap right after
				// sends nothing.
				etCustomReply.setText("");
				mComversation.addUserReply(content);
				sync();
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Both listener callbacks are empty, so the list is redrawn here from whatever the reply list
	 * holds when sync returns. It then scrolls to the last row, which on an empty list is position
	 * -1.
	 */
	private void sync() {
		mComversation.sync(new SyncListener() {
			@Override
			public void onSendUserReply(List<Reply> replyList) {
			}

			@Override
			public void onReceiveDevReply(List<Reply> replyList) {
			}
		});
		adapter.notifyDataSetChanged();
		lvCustomReply.setSelection(adapter.getCount() - 1);
	}

	private class ReplyAdapter extends BaseAdapter {
		private List<Reply> replies;

		ReplyAdapter(List<Reply> replies) {
			this.replies = replies;
		}

		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_custom_reply, parent, false);
			}
			Reply reply = replies.get(position);
			// Any type other than the user one is drawn as a developer reply, on the left.
			boolean fromUser = Reply.TYPE_USER_REPLY.equals(reply.type);
			TextView txtContent = (TextView) convertView.findViewById(R.id.txtCustomReplyContent);
			txtContent.setText(reply.content);
			txtContent.setBackgroundColor(fromUser ? 0xFFC8E6C9 : 0xFFE0E0E0);
			((LinearLayout) convertView).setGravity(fromUser ? Gravity.RIGHT : Gravity.LEFT);
			return convertView;
		}
	}
}
