/*
 * Calls a remote service with signed HTTP GET requests to list, fetch, search, follow and unfollow
 * providers, pull messages, record menu clicks and read categories, and mirrors the results into
 * the local provider and message databases. Each network method first builds a list from the
 * request path, the GET action, a signing key, the access token and its own parameters in a fixed
 * order. SignatureUtil turns that list into a signature, and the same values are appended as query
 * parameters. Most methods work on a new thread and end by posting a Message: its what code tells
 * the caller's Handler which call finished, and its arg1, arg2 or obj carry the outcome. In most
 * methods, server err_code 9 calls the inherited logout, 11 calls freeze, and 7 makes several
 * methods fetch a fresh token and try again.
 */
package com.cylalix.sc.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.model.ActionType;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderCategoryModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.ResEntity;
import com.cylalix.sc.util.HttpUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.SignatureUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderSDK extends BaseSDK {
	private static final String TAG = "ProviderSDK";
	private Context context;
	/**
	 * Receives every result Message. The what codes used here are 102, 103, 110, 111, 118, 121,
	 * 122, 124, 126, 127, 8 and 9, plus a caller-given code in the two-argument getProvider.
	 */
	private Handler handler;
	/**
	 * Read and changed only by getProvidersProperty to bound err_code 6 retries; the other methods
	 * declare their own local flag, which hides this field. It is never reset, so across one
	 * instance's life the retry fires at most twice (at 0, then at 1), and after that err_code 6
	 * is ignored.
	 */
	private int flag = 0;
	public ProviderSDK(Context _context, Handler _handler){
		this.context = _context;
		this.handler = _handler;
	}
	/**
	 * 将服务号json对象转为ProviderModel对象*/
	public static ProviderModel format(String uid, JSONObject item)	throws JSONException {
		// Tags the model with the given user id. id, nickname and level are read with getString
		// and getInt, so if any of them is missing a JSONException goes to the caller; every other
		// server field falls back to a default when absent.
		ProviderModel pm = new ProviderModel();//服务号属性
		pm.setUid(uid);//当前用户id
		pm.setPid(item.getString("id"));
		pm.setNickname(item.getString("nickname"));
		pm.setDescription(item.has("description")?item.getString("description"):"");
		pm.setAddress(item.has("address")?item.getString("address"):"");
		pm.setLevel(item.getInt("level"));
		pm.setLocation(item.has("location")?item.getString("location"):"");
		// The server's status value is stored as the isdel flag, or 0 when it is missing.
		pm.setIsdel(item.has("status")?item.getInt("status"):0);
		pm.setMenus(item.has("menus")?item.getString("menus"):"");
		pm.setPtype(item.has("ptype")?item.getInt("ptype"):0);
		pm.setMenu_type(item.has("menu_type")?item.getInt("menu_type"):0);
		pm.setAvatar_update_date(item.has("avatar_update_date")?item.getString("avatar_update_date"):"");//头像更新时间
		// A missing type defaults to "service_window" and a missing provider_type to 200; other
		// optional strings default to "" and ints to 0.
		pm.setType(item.has("type")?item.getString("type"):"service_window");
		pm.setParam(item.has("param")?item.getString("param"):"");
		pm.setRecommend(item.has("recommend")?item.getString("recommend"):"");
		pm.setMobile(item.has("mobile")?item.getString("mobile"):"");
		// The fields from mobile_checked through unreadcount are local state and always start
		// cleared here; updateMyProviders and getSearchData set follow afterwards.
		pm.setMobile_checked(0);
		pm.setTop(0);
		pm.setFollow(0);
		pm.setLastword("");
		pm.setLasttime("");
		pm.setUnreadcount(0);
		pm.setProvider_type(item.has("provider_type")?item.getInt("provider_type"):200);
		pm.setWeight(item.has("weight")?item.getInt("weight"):0);
		return pm;
	}
	
	/**
	 * 获取我关注的服务号（网络）*/
	public void getMyFollowProvidersFormServer() {
		// Runs on the calling thread and reports through the handler. It posts 102 with the
		// provider count after saving. It posts 103 on an empty response, on a response with
		// neither a handled err_code nor items, or on any exception. err_code 9 and 11 post
		// nothing.
		try {
			String uid = Account.getUser_Id(context);
			String access_token = Account.getAccessToken(context);
			String actionUrl = "/interface/providers";
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(actionUrl);
			arr.add(ActionType.GET);
			arr.add("YOUR_SIGN_KEY");
			arr.add(access_token);
			arr.add(uid);
			String signature = SignatureUtil.getSignature(arr);
			String urlString = Config.getUrlHost() + actionUrl;
			urlString += "?access_token="+ access_token;
			urlString += "&signature="+ signature;
			urlString += "&uid=" + uid;
			
			// 创建一个新的连接
			String result = HttpUtil.doHttpGet(urlString);
			if (!RuleUtil.isNullOrEmpty(result)) {
				JSONObject data = new JSONObject(result);
				// err_code 7 fetches a new token and, if one came back, repeats the whole request
				// by calling this method again; if the refresh returns empty, nothing is posted.
				if(data != null && data.has("err_code")&&data.getInt("err_code")==7){
					if(!RuleUtil.isNullOrEmpty(Account.getAccessTokenFromServer(context))){
						getMyFollowProvidersFormServer();
					}
				}else if(data != null && data.has("err_code")&&data.getInt("err_code")==9){
					logout(context);
				}else if(data != null && data.has("err_code")&&data.getInt("err_code")==11){
					freeze(context);
				}else if (data != null&& data.has("items")) {
					List<ProviderModel> list = new ArrayList<ProviderModel>();
					JSONArray items = data.getJSONArray("items");
					int len = items.length();
					for (int i = 0; i < len; i++) {
						JSONObject obj = (JSONObject) items.get(i);
						ProviderModel pm = format(uid,obj);
						list.add(pm);
					}
					// Saves the list as returned; an empty items array still reaches this point
					// and posts 102 with arg1 0.
					ProviderDBManager.getInstance(context).SaveProvider2(list);
					Message msg = handler.obtainMessage();
					msg.what = 102;
					msg.arg1 = list.size();
					handler.sendMessage(msg);
				}else{
					handler.sendEmptyMessage(103);
				}
			}else{
				handler.sendEmptyMessage(103);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(103);
		}
	}
	
	/**
	 * 获取我关注的服务号
	 */
	public void getMyFollowProviderList(){
		// Wraps the synchronous fetch in a new thread, so results reach the caller only through
		// the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getMyFollowProvidersFormServer();
			}
		}).start();
	}
	
	/**
	 * 获取服务号列表(q=查询参数,p=页码)
	 * 
	 * @param q
	 */
	public void getProviderList(final String q, final int p, final String c) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Becomes arg1 of the final 110 message. It is 1 when items was present and
				// parsed, and 0 for an empty response or for err_code 9 or 11 after logout or
				// freeze.
				int flag = 0;
				List<ProviderModel> list = null;
				try {
					String uid = Account.getUser_Id(context);
					String access_token = Account.getAccessToken(context);
					// An empty stored token is replaced by one fetched from the server before
					// signing.
					if(RuleUtil.isNullOrEmpty(access_token)){
						access_token = Account.getAccessTokenFromServer(context);
					}
					// The first element of getLocation is sent as lat and the second as lon.
					String[] myLocation = Account.getLocation(context);
					String actionUrl = "/interface/provider/list";
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(actionUrl);
					arr.add(ActionType.GET);
					arr.add("YOUR_SIGN_KEY");
					arr.add(access_token);
					// The signature covers the raw q, while the query string carries q URL-encoded
					// as UTF-8.
					arr.add(q);
					arr.add(String.valueOf(p));
					arr.add(myLocation[0]);
					arr.add(myLocation[1]);
					arr.add(c);
					arr.add(uid);
					String signature = SignatureUtil.getSignature(arr);
					String urlString = Config.getUrlHost() + actionUrl;
					urlString += "?access_token=" + access_token;
					urlString += "&signature=" + signature;
					urlString += "&q=" + URLEncoder.encode(q, "utf-8");
					urlString += "&p=" + String.valueOf(p);
					urlString += "&lat=" + myLocation[0];
					urlString += "&lon=" + myLocation[1];
					urlString += "&c=" + c;
					urlString += "&uid=" + uid;
					String result = HttpUtil.doHttpGet(urlString);
					if (!RuleUtil.isNullOrEmpty(result)) {
						JSONObject data = new JSONObject(result);
						if (data != null && data.has("items")) {
							JSONArray items = data.getJSONArray("items");
							int len = items.length();
							// list stays null when items is empty, so in that case the handler
							// gets obj null together with arg1 1.
							if (len > 0) {
								list = new ArrayList<ProviderModel>();
							}
							for (int i = 0; i < len; i++) {
								JSONObject obj = (JSONObject) items.get(i);
								ProviderModel pm = format(uid,obj);
								list.add(pm);
							}
							flag = 1;
						}else if(data.has("err_code")&&data.getInt("err_code")==9){
							logout(context);
						}else if(data != null && data.has("err_code")&&data.getInt("err_code")==11){
							freeze(context);
						}else{
							// Any other JSON reply posts a bare 110, which the handler sees with
							// arg1 0 and obj null.
							handler.sendEmptyMessage(110);
							return;
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(110);
					return;
				}
				// This 110 message is sent on every path that has not sent one above, carrying flag
				// and list.
				Message msg = handler.obtainMessage();
				msg.what = 110;
				msg.arg1 = flag;
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 根据服务号id获取服务号信息
	 * 
	 * @param pid
	 */
	public void getProvider(final String pid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// pm stays null unless a reply with id was parsed and saved. So message 118
				// carries null after a missing token, a server error, a parse failure or an
				// exception.
				ProviderModel pm = null;
				try {
					int flag = 0;
					// Allows one retry on err_code 7. On the first pass flag is 0; err_code 7 with
					// a fresh token raises it to 1 and the loop runs again. The second pass bumps
					// it to 2 at the top, so even another err_code 7 leaves it at 3 and the loop
					// ends.
					do {
						if(flag == 1)flag++;
						String access_token = Account.getAccessToken(context);
						if (RuleUtil.isNullOrEmpty(access_token))
							break;
						String actionUrl = "/interface/provider";
						ArrayList<String> arr = new ArrayList<String>();
						arr.add(actionUrl);
						arr.add(ActionType.GET);
						arr.add("YOUR_SIGN_KEY");
						arr.add(access_token);
						arr.add(pid);
						String signature = SignatureUtil.getSignature(arr);
						String urlString = Config.getUrlHost() + actionUrl;
						urlString += "?access_token=" + access_token;
						urlString += "&signature=" + signature;
						urlString += "&pid=" + pid;
						String result = HttpUtil.doHttpGet(urlString);
						if (!RuleUtil.isNullOrEmpty(result)) {
							JSONObject data = new JSONObject(result);
							if(data.has("err_code")&&data.getInt("err_code")==7){
								String token = Account.getAccessTokenFromServer(context);
								if(!RuleUtil.isNullOrEmpty(token)){
									flag++;
								}
							}else if(data.has("err_code")&&data.getInt("err_code")==9){
								logout(context);
							}else if(data != null && data.has("err_code")&&data.getInt("err_code")==11){
								freeze(context);
							}else if (data != null && data.has("id")) {
								String uid = Account.getUser_Id(context);
								pm = format(uid,data);
								// Each fetched provider is stored locally through SaveOne before
								// the handler is told.
								ProviderDBManager.getInstance(context).SaveOne(pm);
							}
						}
					} while (flag==1);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = 118;
				msg.obj = pm;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	public void getProvider(final String pid,final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same flow as the one-argument getProvider, but the result is posted under the
				// caller's what code instead of 118, so different callers can tell their replies
				// apart.
				ProviderModel pm = null;
				try {
					int flag = 0;
					do {
						if(flag == 1)flag++;
						String access_token = Account.getAccessToken(context);
						if (RuleUtil.isNullOrEmpty(access_token))
							break;
						String actionUrl = "/interface/provider";
						ArrayList<String> arr = new ArrayList<String>();
						arr.add(actionUrl);
						arr.add(ActionType.GET);
						arr.add("YOUR_SIGN_KEY");
						arr.add(access_token);
						arr.add(pid);
						String signature = SignatureUtil.getSignature(arr);
						String urlString = Config.getUrlHost() + actionUrl;
						urlString += "?access_token=" + access_token;
						urlString += "&signature=" + signature;
						urlString += "&pid=" + pid;
						String result = HttpUtil.doHttpGet(urlString);
						if (!RuleUtil.isNullOrEmpty(result)) {
							JSONObject data = new JSONObject(result);
							if(data.has("err_code")&&data.getInt("err_code")==7){
								String token = Account.getAccessTokenFromServer(context);
								if(!RuleUtil.isNullOrEmpty(token)){
									flag++;
								}
							}else if(data.has("err_code")&&data.getInt("err_code")==9){
								logout(context);
							}else if(data != null && data.has("err_code")&&data.getInt("err_code")==11){
								freeze(context);
							}else if (data != null && data.has("id")) {
								String uid = Account.getUser_Id(context);
								pm = format(uid,data);
								ProviderDBManager.getInstance(context).SaveOne(pm);
							}
						}
					} while (flag==1);
				} catch (Exception e) {
				}
				Message msg = handler.obtainMessage();
				msg.what = what;
				msg.obj = pm;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 关注一个服务号
	 * 
	 * @param pid
	 */
	public void setFollow(final String pid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Becomes arg1 of message 122. It is 1 when the server reports is_follow true or
				// err_code 500, and only then is the follow written to the local database.
				int flag = 0;
				String uid = Account.getUser_Id(context);
				String access_token = Account.getAccessToken(context);
				// With no stored token the thread returns without posting 122, so the caller gets
				// no reply.
				if (RuleUtil.isNullOrEmpty(access_token))
					return;
				String actionUrl = "/interface/follow";
				ArrayList<String> arr = new ArrayList<String>();
				arr.add(actionUrl);
				arr.add(ActionType.GET);
				arr.add("YOUR_SIGN_KEY");
				arr.add(access_token);
				arr.add(pid);
				arr.add(uid);
				String signature = SignatureUtil.getSignature(arr);
				String urlString = Config.getUrlHost() + actionUrl;
				urlString += "?access_token=" + access_token;
				urlString += "&signature=" + signature;
				urlString += "&pid=" + pid;
				urlString += "&uid=" + uid;
				String result = HttpUtil.doHttpGet(urlString);
				if (!RuleUtil.isNullOrEmpty(result)) {
					try {
						JSONObject data = new JSONObject(result);
						if(data != null && data.has("is_follow")){
							if(data.getBoolean("is_follow"))flag = 1;
						}else if(data != null && data.has("err_code")){
							int err_code = data.getInt("err_code");
							// err_code 500 counts as success, the same as is_follow true.
							if(err_code == 500)flag = 1;
							else if (err_code == 9)logout(context);
							else if(err_code == 11)freeze(context);
						}
						if(flag==1){
							ProviderDBManager.getInstance(context).followProvider(Account.getUser_Id(context), pid);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage();
				msg.what = 122;
				msg.arg1 = flag;
				msg.obj = pid;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 取消关注一个服务号
	 * @param pid
	 */
	public void setUnollow(final String pid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Mirrors setFollow for unfollowing. Success means is_follow false or err_code
				// 500; then the local row is unfollowed and 124 is posted with arg1 flag and obj
				// pid. An empty token returns without a message.
				int flag = 0;
				String uid = Account.getUser_Id(context);
				String access_token = Account.getAccessToken(context);
				if (RuleUtil.isNullOrEmpty(access_token))
					return;
				String actionUrl = "/interface/unfollow";
				ArrayList<String> arr = new ArrayList<String>();
				arr.add(actionUrl);
				arr.add(ActionType.GET);
				arr.add("YOUR_SIGN_KEY");
				arr.add(access_token);
				arr.add(pid);
				arr.add(uid);
				String signature = SignatureUtil.getSignature(arr);
				String urlString = Config.getUrlHost() + actionUrl;
				urlString += "?access_token=" + access_token;
				urlString += "&signature=" + signature;
				urlString += "&pid=" + pid;
				urlString += "&uid=" + uid;
				String result = HttpUtil.doHttpGet(urlString);
				if (!RuleUtil.isNullOrEmpty(result)) {
					try {
						JSONObject data = new JSONObject(result);
						if(data != null && data.has("is_follow")){
							if(!data.getBoolean("is_follow"))flag = 1;
						}else if(data != null && data.has("err_code")){
							int err_code = data.getInt("err_code");
							if(err_code == 500)flag = 1;
							else if (err_code == 9)logout(context);
							else if(err_code == 11)freeze(context);
						}
						if(flag==1){
							ProviderDBManager.getInstance(context).unFollowProvider(Account.getUser_Id(context), pid);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage();
				msg.what = 124;
				msg.arg1 = flag;
				msg.obj = pid;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	
	
	/**
	 * 从服务端获取消息
	 * 
	 * */
	public void getMessage(final int p,final String t,final String b,final String tid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends through the inherited httpGet with a parameter map instead of building the
				// URL by hand. The err code in its ResEntity picks the branch, and only 0 goes on
				// to parse the data.
				String uid = Account.getUser_Id(context);
				String access_token = Account.getAccessToken(context);
				String actionUrl = "/interface/message/new";
				ArrayList<String> arr = new ArrayList<String>();
				arr.add(actionUrl);
				arr.add(ActionType.GET);
				arr.add("YOUR_SIGN_KEY");
				arr.add(access_token);
				arr.add(t);
				arr.add(b);
				arr.add(tid);
				arr.add(String.valueOf(p));
				arr.add(uid);
				String signature = SignatureUtil.getSignature(arr);
				String url = Config.getUrlHost() + actionUrl;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("access_token", access_token);
				map.put("signature", signature);
				map.put("t", t);
				map.put("b", b);
				map.put("tid", tid);
				map.put("p", String.valueOf(p));
				map.put("uid", uid);
				ResEntity ent = httpGet(context,url,map);
				// err_code 9 and 11 end in logout or freeze and then fall through to message 127.
				if (ent.getErrCode()==9) {//重新登录
					logout(context);
				}else if (ent.getErrCode()==11) {//账户冻结
					freeze(context);
				}else if (ent.getErrCode()==0) {
					try {
						JSONObject data = new JSONObject(ent.getData());
						if (data != null&& data.has("items")) {
							List<MessageModel> list = new ArrayList<MessageModel>();
							JSONArray items = data.getJSONArray("items");
							int len = items.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = (JSONObject) items.get(i);
								// Items without a non-empty content_type are skipped. Kept items
								// need id, owner, target, content, is_last, read_at, send_at,
								// belong and locid, or a JSONException sends the whole batch to
								// 127.
								if (obj.has("content_type")&& !RuleUtil.isNullOrEmpty(obj.getString("content_type"))) {
									String content_type = obj.getString("content_type");
									MessageModel mm = new MessageModel();
									mm.setMsgid(obj.getString("id"));
									mm.setOwner(obj.getString("owner"));
									mm.setTarget(obj.getString("target"));
									mm.setContent(obj.getString("content"));
									mm.setContent_type(content_type);
									mm.setIs_last(obj.getBoolean("is_last")?1:0);
									mm.setRead_at(obj.getString("read_at"));
									mm.setSend_at(obj.getString("send_at"));
									mm.setBelong(obj.getString("belong"));
									mm.setLocid(obj.getString("locid"));
									list.add(mm);
								}
							}
							// The count returned by SaveMessageList goes out as arg2 of message
							// 126.
							int newCount = MessageDBManager.getInstance(context).SaveMessageList(Account.getUser_Id(context), tid, list);
							Message msg = handler.obtainMessage();
							msg.what = 126;
							// arg1 is 1 only when b equals "1": b "1" gives 1 and b "0" gives 0. A
							// null b would throw NullPointerException here.
							msg.arg1 = b.compareTo("1")==0 ? 1 : 0;
							msg.arg2 = newCount;
							msg.obj = null;
							handler.sendMessage(msg);
							return;
						}
					} catch (JSONException e) {
					}
				}
				// Reached after err_code 9 or 11, any other non-zero err code, a missing items key
				// or a parse failure.
				handler.sendEmptyMessage(127);
			}
		}).start();
	}
	
	/**
	 * 记录菜单点击量*/
	public void menuDoClick(final String uid,final String pid,final String c) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Becomes 1 only when the response carries err_code 0, and is posted as arg1 of
				// message 121 after the loop.
				int arg1 = 0;
				int flag = 0;
				// Uses the same one-retry pattern as getProvider: err_code 7 with a non-empty
				// refreshed token sets flag to 1 for one more pass, and the bump to 2 at the top
				// prevents a third.
				do {
					if (flag==1) flag++;
					try {
						String access_token = Account.getAccessToken(context);
						// Leaving the loop here still posts 121, with arg1 0.
						if (RuleUtil.isNullOrEmpty(access_token)) break;
						
						String actionUrl = "/interface/click";
						ArrayList<String> arr = new ArrayList<String>();
						arr.add(actionUrl);
						arr.add(ActionType.GET);
						arr.add("YOUR_SIGN_KEY");
						arr.add(access_token);
						arr.add(uid);
						arr.add(pid);
						arr.add(c);
						String signature = SignatureUtil.getSignature(arr);
						String urlString = Config.getUrlHost() + actionUrl;
						urlString += "?access_token=" + access_token;
						urlString += "&signature="+ signature;
						urlString += "&uid=" + uid;
						urlString += "&pid="+ pid;
						urlString += "&c="+ c;
						String result = HttpUtil.doHttpGet(urlString);
						if (!RuleUtil.isNullOrEmpty(result)) {
							JSONObject data = new JSONObject(result);
							if(data.has("err_code")&&data.getInt("err_code")==7){
								String token = Account.getAccessTokenFromServer(context);
								if(!RuleUtil.isNullOrEmpty(token)){
									flag++;
								}
							}else if(data.has("err_code")&& data.getInt("err_code") == 0) {
								arg1 = 1;
							}
						}
					} catch (Exception e) {
					}
				} while (flag==1);
				Message msg = handler.obtainMessage();
				msg.what = 121;
				msg.arg1 = arg1;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	
	/**
	 * 更新我关注的服务号
	 */
	public void updateMyProviders(final String user_id){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Returns without any message and without setting Config.isupdate when user_id is
				// empty.
				if (RuleUtil.isNullOrEmpty(user_id)) return;
				int flag = 0;
				do {
					if (flag==1) flag++;
					String access_token = Account.getAccessToken(context);
					if (RuleUtil.isNullOrEmpty(access_token)) break;
					String actionUrl = "/interface/providers";
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(actionUrl);
					arr.add(ActionType.GET);
					arr.add("YOUR_SIGN_KEY");
					arr.add(access_token);
					arr.add(user_id);
					String signature = SignatureUtil.getSignature(arr);
					String urlString = Config.getUrlHost() + actionUrl;
					urlString += "?access_token="+ access_token;
					urlString += "&signature=" + signature;
					urlString += "&uid=" + user_id;
					String result = HttpUtil.doHttpGet(urlString);
					// An empty response leaves the loop at once, and Config.isupdate is still set
					// afterwards.
					if (RuleUtil.isNullOrEmpty(result)) break;
					try {
						JSONObject data = new JSONObject(result);
						if (data != null) {
							// err_code 7 goes on to the token refresh below.
							if(data != null && data.has("err_code") && data.getInt("err_code") != 7){
								// err codes other than 7, 9 and 11 match neither inner branch, so
								// flag stays 0, the loop ends and no message is posted.
								int err_code = data.getInt("err_code");
								if (err_code == 9){
									logout(context);
									break;
								}else if(err_code == 11){
									freeze(context);
									break;
								}
							}else if (data.has("items")) {
								List<ProviderModel> list = new ArrayList<ProviderModel>();
								JSONArray items = data.getJSONArray("items");
								String follows = "";
								int len = items.length();
								// An empty items array ends the update without touching local
								// follows or posting 102.
								if(len==0) break;
								for (int i = 0; i < len; i++) {
									JSONObject obj = (JSONObject) items.get(i);
									ProviderModel pm = format(user_id,obj);
									pm.setFollow(1);
									list.add(pm);
									// Builds a comma-joined id list such as "p1,p2,". The check
									// below looks for ",id," in it with a comma put in front.
									follows+= pm.getPid()+",";
								}
								if (RuleUtil.isNullOrEmpty(follows)) break;
								// A local follow missing from the server list is unfollowed only
								// when its ptype is 0. For example, with follows "p1,p2", a local
								// p3 is looked up as ",p3," in ",p1,p2,", is not found, and is
								// unfollowed if its ptype is 0; follows with other ptype values
								// are kept.
								List<ProviderModel> list_temp = ProviderDBManager.getInstance(context).findMyFollowProvider(user_id);
								for (ProviderModel pml : list_temp) {
									if ((","+follows).indexOf(","+pml.getPid()+",")<0 && pml.getPtype()==0) {
										ProviderDBManager.getInstance(context).unFollowProvider(user_id
																								, pml.getPid());
									}
								}
								ProviderDBManager.getInstance(context).SaveProvider(list);
								// Records the sync time only after the list has been saved.
								Account.saveUpdateTime(context, System.currentTimeMillis());
								Message msg_update = new Message();
								msg_update.what = 102;
								// arg1 is the number of providers the server returned.
								msg_update.arg1 = len;
								handler.sendMessage(msg_update);
								break;
							}else if(data.has("err_code")&&data.getInt("err_code")==7){
								// err_code 7 reaches this branch because the first branch excludes
								// it; a fresh token sets flag to 1 for the one retry.
								String token = Account.getAccessTokenFromServer(context);
								if(!RuleUtil.isNullOrEmpty(token)){
									flag++;
								}
							}
						}
					} catch (Exception e) {
						break;
					}
				} while (flag==1);
				// Set once the loop ends, whether by a break or by the loop condition, and whether
				// or not the update succeeded.
				Config.isupdate = true;
			}
		}).start();
	}
	
	/**
	 * 获取服务号属性
	 * @param user_id
	 * @param c
	 */
	public void getProvidersProperty(final String user_id ,final String c){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// The two location values go out as lat and lon. Only c is URL-encoded in the
					// query; the signature covers it raw, together with the fixed page "1".
					String[] myLocation = Account.getLocation(context);
					String access_token = Account.getAccessToken(context);
					String actionUrl = "/interface/providers/property"; 
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(actionUrl);
					arr.add(ActionType.GET);
					arr.add("YOUR_SIGN_KEY");
					arr.add(access_token);
					arr.add(user_id);
					arr.add(c);
					arr.add(myLocation[0]);
					arr.add(myLocation[1]);
					arr.add("1");
					String signature = SignatureUtil.getSignature(arr);
					String urlString = Config.getUrlHost() + actionUrl; 
					urlString += "?access_token=" + access_token;
					urlString += "&signature=" + signature;
					urlString += "&uid=" + user_id;
					urlString += "&c=" + URLEncoder.encode(c, "utf-8");
					urlString += "&lat=" + myLocation[0];
					urlString += "&lon=" + myLocation[1];
					urlString += "&p=1";
					String result = HttpUtil.doHttpGet(urlString);
					if(!RuleUtil.isNullOrEmpty(result)){
						JSONObject data = new JSONObject(result);
						// type 1 posts message 8 with the providerId string. type 2 posts message
						// 9 with the parsed provider list. Other replies post nothing.
						if(data.has("type")&&data.getInt("type")==1){//服务号
							Message msg = new Message();
							msg.what = 8;
							msg.obj = data.getString("providerId");
							handler.sendMessage(msg);
						}else if(data.has("type")&&data.getInt("type")==2){//类型
							List<ProviderModel> list = new ArrayList<ProviderModel>();
							String uid = Account.getUser_Id(context);
							JSONArray items = data.getJSONArray("items");
							int len = items.length();
							for (int i = 0; i < len; i++) {
								JSONObject obj = (JSONObject) items.get(i);
								ProviderModel pm = format(uid,obj);
								list.add(pm);
							}
							Message msg = new Message();
							msg.what = 9;
							msg.obj = list;
							handler.sendMessage(msg);
						}else if(data.has("err_code")&&data.getInt("err_code")==6){
							// Re-requests on err_code 6 by starting this whole method again on
							// another new thread, bounded by the shared flag field.
							if(flag <= 1){
								flag++;
								getProvidersProperty(user_id ,c);
							}
						}
					}
				}catch(Exception e){
					// Parse or network failures are only printed; the handler receives nothing.
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 获取服务号分类*/
	public void getProviderCategory(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sent as obj of message 111. It stays null when the response is empty, is not an
				// array, has no entries, or anything throws.
				List<ProviderCategoryModel> list = null;
				try{
					String access_token = Account.getAccessToken(context);
					String actionUrl = "/interface/category";
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(actionUrl);
					arr.add(ActionType.GET);
					arr.add("YOUR_SIGN_KEY");
					arr.add(access_token);
					String signature = SignatureUtil.getSignature(arr);
					String urlString = Config.getUrlHost() + actionUrl;
					urlString += "?access_token="+ access_token;
					urlString += "&signature="+ signature;
					String result = HttpUtil.doHttpGet(urlString);
					JSONArray data = null;
					if(!RuleUtil.isNullOrEmpty(result)){
						try{
							// A successful reply is a bare JSON array. Anything else is parsed
							// again as an object only to look for err_code 9 or 11, and if that
							// parse also fails, the outer catch takes over.
							data = new JSONArray(result);
						}catch(JSONException e) {
							JSONObject obj = new JSONObject(result);
							if (obj.has("err_code")&&obj.getInt("err_code")==9) logout(context);
							else if(obj.has("err_code")&&obj.getInt("err_code")==11) freeze(context);
						}
						if(data!=null){
							int len = data.length();
							if(len>0){
								list = new ArrayList<ProviderCategoryModel>();
							}
							for (int i = 0; i < len; i++) {
								JSONObject obj = (JSONObject) data.get(i);
								ProviderCategoryModel pcm = new ProviderCategoryModel();
								// Each category needs title, _id, update_at and sub as strings, or
								// the outer catch ends parsing.
								pcm.setTitle(obj.getString("title"));
								pcm.set_id(obj.getString("_id"));
								pcm.setUpdate_at(obj.getString("update_at"));
								pcm.setSub(obj.getString("sub"));
								list.add(pcm);
							}
						}else{
							handler.sendEmptyMessage(111);
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Posted after every path through the try, including the path that already sent an
				// empty 111 above.
				Message msg = new Message();
				msg.what = 111;
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * 获取服务号统计记录*/
	public void getProviderLogRecord(final String uid,final String pid){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The response is read only for err_code 9 or 11, and no handler message is
				// posted.
				try{
					String access_token = Account.getAccessToken(context);
					String actionUrl = "/interface/providers/statistic";
					ArrayList<String> arr = new ArrayList<String>();
					arr.add(actionUrl);
					arr.add(ActionType.GET);
					arr.add("YOUR_SIGN_KEY");
					arr.add(access_token);
					arr.add(uid);
					arr.add(pid);
					String signature = SignatureUtil.getSignature(arr);
					String urlString = Config.getUrlHost() + actionUrl;
					urlString += "?access_token="+ access_token;
					urlString += "&signature="+ signature;
					urlString += "&uid=" + uid;
					urlString += "&pid=" + pid;
					String result = HttpUtil.doHttpGet(urlString);
					if(!RuleUtil.isNullOrEmpty(result)){
						JSONObject obj = new JSONObject(result);
						if (obj.has("err_code")&&obj.getInt("err_code")==9) logout(context);
						else if(obj.has("err_code")&&obj.getInt("err_code")==11) freeze(context);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * 根据关键字搜索符合条件的服务号
	 * 
	 * @param q=搜索条件,p=页码
	 * @return Map
	 */
	public Map<String, List> getSearch(String q, String p) {
		// Runs on the calling thread. It returns a map whose keys follows and items each hold a
		// list of maps with only nickname; both keys are present even when their lists are empty.
		String tip = "1";
		String uid = Account.getUser_Id(context);
		String access_token = Account.getAccessToken(context);
		String[] myLocation = Account.getLocation(context);
		String actionUrl = "/interface/provider/search";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.GET);
		arr.add("YOUR_SIGN_KEY");
		arr.add(access_token);
		arr.add(uid);
		arr.add(myLocation[0]);
		arr.add(myLocation[1]);
		arr.add(q);
		arr.add(tip);// 0或1，0是搜索，1是提示
		arr.add(p);
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&uid=");
		sb.append(uid);
		sb.append("&lat=");
		sb.append(myLocation[0]);
		sb.append("&lon=");
		sb.append(myLocation[1]);
		sb.append("&q=");
		try {
			// If UTF-8 encoding is unsupported, q is left out but the rest of the URL is still
			// built.
			sb.append(URLEncoder.encode(q, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.append("&tip=");
		sb.append(tip);
		sb.append("&p=");
		sb.append(p);
		// c is sent as an empty value and is not part of the signature.
		sb.append("&c=");
		String result = HttpUtil.doHttpGet(sb.toString());
		Map<String, List> mapResult = new HashMap<String, List>();
		List<Map<String, Object>> listFollows = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// Any response text containing err_code is skipped entirely, so server errors give two
		// empty lists instead of logout or freeze.
		if(!result.contains("err_code")){
			try {
				JSONObject obj = new JSONObject(result);
				if (obj.has("follows")) {
					// follows and items are read as strings and parsed again as arrays; every
					// entry must have a nickname, or the catch keeps only what was collected so
					// far.
					JSONArray data = new JSONArray(obj.getString("follows"));
					int len = data.length();
					for (int i = 0; i < len; i++) {
						JSONObject provider = (JSONObject) data.get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("nickname", provider.getString("nickname"));
						listFollows.add(map);
					}
				}
				if (obj.has("items")) {
					JSONArray data = new JSONArray(obj.getString("items"));
					int len = data.length();
					for (int i = 0; i < len; i++) {
						JSONObject provider = (JSONObject) data.get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("nickname", provider.getString("nickname"));
						listItems.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		mapResult.put("follows", listFollows);
		mapResult.put("items", listItems);
		return mapResult;
	}
	
	/**
	 * 根据关键字搜索符合条件的服务号
	 * 
	 * @param q=搜索条件,p=页码
	 * @return List
	 */
	public List<ProviderModel> getSearchData(String q, String p) {
		// Runs on the calling thread and returns a list of ProviderModel, which may be empty; tip
		// "0" asks for full results.
		String tip = "0";
		String uid = Account.getUser_Id(context);
		String access_token = Account.getAccessToken(context);
		String[] myLocation = Account.getLocation(context);
		String actionUrl = "/interface/provider/search";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.GET);
		arr.add("YOUR_SIGN_KEY");
		arr.add(access_token);
		arr.add(uid);
		arr.add(myLocation[0]);
		arr.add(myLocation[1]);
		arr.add(q);
		arr.add(tip);// 0或1，0是搜索，1是提示
		arr.add(p);
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&uid=");
		sb.append(uid);
		sb.append("&lat=");
		sb.append(myLocation[0]);
		sb.append("&lon=");
		sb.append(myLocation[1]);
		sb.append("&q=");
		try {
			sb.append(URLEncoder.encode(q, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sb.append("&tip=");
		sb.append(tip);
		sb.append("&p=");
		sb.append(p);
		sb.append("&c=");
		String result = HttpUtil.doHttpGet(sb.toString());
		List<ProviderModel> list = new ArrayList<ProviderModel>();
		// Any response text containing err_code returns an empty list; an exception while parsing
		// returns the items gathered up to that point.
		if(!result.contains("err_code")){
			try {
				JSONObject obj = new JSONObject(result);
				if (obj.has("items")) {
					JSONArray data = new JSONArray(obj.getString("items"));
					int len = data.length();
					for (int i = 0; i < len; i++) {
						JSONObject temp = (JSONObject) data.get(i);
						ProviderModel pm = format(uid,temp);
						// The server's is_follow value replaces the follow value that format
						// cleared to 0.
						pm.setFollow(temp.has("is_follow")?temp.getInt("is_follow"):0);
						list.add(pm);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return list;
	}
	
}
