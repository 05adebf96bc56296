/*
 * Runs once per start intent on the IntentService worker thread. A push start (sid extra present)
 * first shows a notification; then, for a logged-in user, it asks ProviderSDK for new messages in
 * the affected conversations. When the replies arrive, the conversation row in the provider or
 * user table is updated and "broadmess" is broadcast. A start without sid re-initialises push,
 * syncs followed providers and fetches every conversation. The run ends with a check-in, started
 * at most once per date text, and onDestroy replays pushes queued during the run as new starts.
 */
package com.cylalix.sc.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.cylalix.sc.R;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.receiver.NotificationReceiver;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.sdk.ProviderSDK;
import com.cylalix.sc.sdk.UserSDK;
import com.cylalix.sc.util.RuleUtil;
import com.igexin.sdk.PushManager;

import org.json.JSONArray;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息服务：登录成功后（无参数）和收到推送时（title、content、sid、key）启动，每次启动执行一遍。
 * 推送的sid为发送者id（服务号pid或用户id），key为"trueword"、网页地址或空。
 * 推送发通知；拉取会话的新消息，更新最后一条消息和未读数，发送"broadmess"广播；每天签到一次；
 * 登录后以当前用户id重新注册推送（绑定别名）并同步关注的服务号。
 * 服务运行期间到达的推送由MessageReceiver存入tb_tempmessage，服务结束时逐条取出（删除）再交给服务处理。
 */
public class StartIntentService extends IntentService {

	public StartIntentService() {
		super("StartIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cleared only in onDestroy, so it stays true for the whole run, including the early
		// return for a logged-out user.
		Config.isMessageServiceRunning = true;
		Context ctx = getApplicationContext();
		String uid = Account.getUser_Id(ctx);
		// A null intent is handled like a start without sid.
		String sid = intent == null ? null : intent.getStringExtra("sid");
		if (sid != null) {
			// The notification comes before the login check, so it is shown even when no user is
			// logged in.
			showNotification(ctx, uid, intent);
		}
		if (!Account.isLogin(ctx)) {
			return;
		}

		List<String> tids = new ArrayList<String>();
		// sid null means a login start. sid "" fetches nothing here, and showNotification shows it
		// only when the key is trueword or a web link.
		if (sid == null) {
			// 登录成功：以当前用户id绑定别名，同步关注的服务号，拉取所有会话
			PushManager.getInstance().initialize(ctx);
			syncProviders(ctx, uid);
			// Read after syncProviders, so providers that were just followed are fetched too.
			for (ProviderModel pm : ProviderDBManager.getInstance(ctx).findMyFollowProvider(uid)) {
				tids.add(pm.getPid());
			}
			for (UserModel um : UserDBManager.getInstance(ctx).findMyUsers(uid)) {
				tids.add(um.getUserid());
			}
		} else if (!"".equals(sid)) {
			tids.add(sid);
		}
		// fetch only starts a request for each conversation; the results are handled in the
		// callback that fetch registers.
		for (String tid : tids) {
			fetch(ctx, uid, tid);
		}

		// Date text in the default locale's default style. Check-in starts only when none is
		// running and this text differs from Config.checkIn_Date.
		String today = DateFormat.getDateInstance().format(new Date());
		if (!Config.isCheckInRunning && !today.equals(Config.checkIn_Date)) {
			// The flag is set before the call, so a second run that starts right away does not
			// start another check-in.
			Config.isCheckInRunning = true;
			new UserSDK(ctx, null).checkin();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Config.isMessageServiceRunning = false;
		// Each stored row (sid, title, content) becomes a fresh start of this service, and the
		// starts are handled one after another. No key is stored, so a replayed push always takes
		// the sid branch of showNotification.
		for (String[] m : MessageDBManager.getInstance(this).takeTempMessages()) {
			startService(new Intent(this, StartIntentService.class).putExtra("sid", m[0]).putExtra("title", m[1])
					.putExtra("content", m[2]));
		}
	}

	/**
	 * 推送通知，点击后由NotificationReceiver打开对应页面；发送者未知或服务号关闭了提醒时不通知
	 */
	private void showNotification(Context ctx, String uid, Intent payload) {
		String sid = payload.getStringExtra("sid");
		String key = payload.getStringExtra("key");
		String title = payload.getStringExtra("title");
		Intent click = new Intent(ctx, NotificationReceiver.class);
		// Branches are tried in order: the trueword key, then a key starting with "http", then a
		// non-empty sid. A push with an empty sid and any other key shows nothing.
		if (NotificationReceiver.TRUEWORD_MESSAGE.equals(key)) {
			click.putExtra("action", NotificationReceiver.TRUEWORD_MESSAGE);
		} else if (key != null && key.startsWith("http")) {
			click.putExtra("action", NotificationReceiver.WEBVIEW_MESSAGE);
			click.putExtra("title", title);
			click.putExtra("url", key);
			click.putExtra("pid", sid);
		} else if (!"".equals(sid)) {
			ProviderModel pm = ProviderDBManager.getInstance(ctx).findProviderInfo(uid, sid);
			// A followed provider with new_notice 0 gets no notification. A sender that is not a
			// followed provider is treated as a private chat.
			if (pm != null && pm.getNew_notice() == 0) {
				return;
			}
			if (pm != null) {
				click.putExtra("action", NotificationReceiver.PROVIDER_MESSAGE);
				click.putExtra("pid", sid);
			} else {
				click.putExtra("action", NotificationReceiver.PRIVATE_MESSAGE);
				click.putExtra("targetId", sid);
			}
		} else {
			return;
		}

		// The id combines action and sender, so repeated pushes from one sender reuse one
		// notification and one PendingIntent, whose extras FLAG_UPDATE_CURRENT refreshes.
		// Different senders get separate notifications.
		int id = (click.getStringExtra("action") + sid).hashCode();
		PendingIntent pi = PendingIntent.getBroadcast(ctx, id, click, PendingIntent.FLAG_UPDATE_CURRENT);
		// 设置中关闭了声音时（soundChecked为"false"）只亮灯
		int defaults = "false".equals(Account.getString(ctx, "soundChecked")) ? Notification.DEFAULT_LIGHTS
				: Notification.DEFAULT_ALL;
		Notification n = new NotificationCompat.Builder(ctx)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(RuleUtil.isNullOrEmpty(title) ? ctx.getString(R.string.app_name) : title)
				.setContentText(payload.getStringExtra("content"))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.build();
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}

	/**
	 * 同步关注的服务号；头像更新了的服务号通过"broadmess"的pavatar通知界面
	 */
	private void syncProviders(Context ctx, String uid) {
		// Avatar update dates by pid, taken before the server sync and compared with the table
		// afterwards.
		Map<String, String> avatars = new HashMap<String, String>();
		for (ProviderModel pm : ProviderDBManager.getInstance(ctx).findMyFollowProvider(uid)) {
			avatars.put(pm.getPid(), pm.getAvatar_update_date());
		}
		new ProviderSDK(ctx, new Handler(Looper.getMainLooper())).getMyFollowProvidersFormServer();
		for (ProviderModel pm : ProviderDBManager.getInstance(ctx).findMyFollowProvider(uid)) {
			String before = avatars.get(pm.getPid());
			// Only providers present before the sync whose avatar date changed trigger a pavatar
			// broadcast; newly followed ones have no earlier value and are skipped.
			if (before != null && !before.equals(pm.getAvatar_update_date())) {
				Intent broad = new Intent("broadmess");
				broad.putExtra("pavatar", pm.getPid());
				ctx.sendBroadcast(broad);
			}
		}
	}

	/**
	 * 拉取与tid的会话中本地最后一条之后的消息
	 */
	private void fetch(final Context ctx, final String uid, final String tid) {
		ArrayList<MessageModel> last = MessageDBManager.getInstance(ctx).getMessageList(uid, tid, null, true, 1);
		// Send time of the newest local message, or "0" for an empty conversation. The same value
		// bounds the local query in newMessages.
		final String t = last.size() > 0 ? last.get(0).getSend_at() : "0";
		new ProviderSDK(ctx, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only a 126 reply with arg2 > 0 triggers an update; other replies are ignored.
				// The handler is bound to the main looper, so newMessages runs on the main thread,
				// not on the service thread.
				if (msg.what == 126 && msg.arg2 > 0) {
					newMessages(ctx, uid, tid, t);
				}
			}
		}).getMessage(1, t, "0", tid);
	}

	/**
	 * 新消息已保存：更新会话的最后一条消息，对方发来的计入未读，再通知界面
	 */
	private static void newMessages(Context ctx, String uid, String tid, String t) {
		// Reads the stored messages from t with a limit of 100; an empty result changes nothing
		// and sends no broadcast.
		ArrayList<MessageModel> list = MessageDBManager.getInstance(ctx).getMessageList(uid, tid, t, false, 100);
		if (list.isEmpty()) {
			return;
		}
		int unread = 0;
		for (MessageModel m : list) {
			// Only messages owned by the other party count as unread. Example: three new messages,
			// two of them owned by tid, give an unread count of 2.
			if (tid.equals(m.getOwner())) {
				unread++;
			}
		}
		// The last element supplies the preview text and time stored on the conversation row.
		MessageModel last = list.get(list.size() - 1);
		String word = lastWord(last);
		Intent broad = new Intent("broadmess");
		ProviderModel pm = ProviderDBManager.getInstance(ctx).findProviderInfo(uid, tid);
		if (pm != null) {
			ProviderDBManager.getInstance(ctx).updateLastMessage(uid, tid, word, last.getSend_at(), unread);
			// Type 500 providers broadcast the total unread count across all type-500 providers as
			// a string. Type 10 selects the "my" tab, and any other type selects "provider".
			if (pm.getProvider_type() == 500) {
				broad.putExtra("snsunreadcount",
						String.valueOf(ProviderDBManager.getInstance(ctx).getSpecialProviderUnReadCount(uid, 500)));
			} else {
				broad.putExtra("index", pm.getProvider_type() == 10 ? "my" : "provider");
			}
		} else {
			// A return of 0 means no conversation row existed, so a new user row is added with the
			// same preview, time and count.
			if (UserDBManager.getInstance(ctx).updateLastMessage(uid, tid, word, last.getSend_at(), unread) == 0) {
				UserModel um = new UserModel();
				um.setMyid(uid);
				um.setUserid(tid);
				um.setLastword(word);
				um.setLasttime(last.getSend_at());
				um.setUnreadcount(unread);
				UserDBManager.getInstance(ctx).doAddMessageUser(um);
			}
			broad.putExtra("index", "my");
		}
		ctx.sendBroadcast(broad);
	}

	/**
	 * 会话列表中显示的最后一条消息
	 */
	private static String lastWord(MessageModel m) {
		// Text is shown as it is and pictures and subjects get fixed labels. Any other type is
		// read as a JSON array, and the title of its first object is shown; content that cannot be
		// parsed gives "".
		String type = m.getContent_type();
		if ("text".equals(type)) {
			return m.getContent();
		} else if ("pic".equals(type)) {
			return "[图片]";
		} else if ("subject".equals(type)) {
			return "[真心话]";
		}
		try {
			return new JSONArray(m.getContent()).getJSONObject(0).getString("title");
		} catch (Exception e) {
			return "";
		}
	}
}
