/*
 * Wraps the app's user-facing HTTP interface: profile edits, login, verification codes, text and
 * picture messages, daily check-in, community and city lists, recommendations and batch user
 * lookups. Each request follows one path: read the access token and user id from Account, put the
 * action path, HTTP verb, APP_SECRET and the request values into a list for
 * SignatureUtil.getSignature, then send token, signature and parameters to Config.getUrlHost()
 * plus the action path. Replies are JSON; err_code 9 calls logout and 11 calls freeze from
 * BaseSDK, and in several methods err_code 7 refreshes the token and repeats the request. Results
 * go to the constructor's handler as Messages with numeric what codes, after parsed users and
 * messages are written to the local database managers. Some methods start their own thread or use
 * AsyncHttpClient callbacks; the rest wait on the network on the caller's thread.
 */
package com.cylalix.sc.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.db.MyDBManager;
import com.cylalix.sc.db.ProviderDBManager;
import com.cylalix.sc.db.SettingDBManager;
import com.cylalix.sc.db.UserDBManager;
import com.cylalix.sc.model.ActionType;
import com.cylalix.sc.model.Community;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.ProviderModel;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.model.ResEntity;
import com.cylalix.sc.model.UserModel;
import com.cylalix.sc.util.HttpUtil;
import com.cylalix.sc.util.RuleUtil;
import com.cylalix.sc.util.SignatureUtil;
import com.cylalix.sc.util.SystemUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets httpGet, logout and freeze from BaseSDK. Apart from the check-in retry counter it keeps no
 * per-request state, so one instance can serve many calls, but every call reports to the same
 * handler and receivers must tell results apart by what code.
 */
public class UserSDK extends BaseSDK {
	private static final String TAG = "UserSDK";
	/**
	 * APP_SECRET goes into every signature list in this class, and APP_ID only into the login
	 * signature and body. Changing either changes every signature computed here.
	 */
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	private static final String APP_ID = "YOUR_APP_ID";
	//checkin 重试次数
	private int checkinRetries = 0;
	/**
	 * Used for every Account lookup and to reach the database manager singletons; its lifetime
	 * therefore bounds the background threads started here.
	 */
	private Context context;
	/**
	 * Receives every result message. Most methods call it without a null check, so only
	 * sendMessageForTrueWord can be used with a null handler.
	 */
	private Handler handler;
	
	public UserSDK(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
	}
	/**
	 * Starts a worker thread, sends the new nickname through BaseSDK.httpGet and always ends with
	 * exactly one message with what 140: obj holds the requested nickname on success and is null
	 * otherwise.
	 */
	public void setMyNickname(final String nickname){
		 new Thread(new Runnable() {
	          @Override
	          public void run() {
	        	  // Token and user id are read when the thread runs, not when the method is
	        	  // called, so a login change in between affects the request.
	        	  String uid = Account.getUser_Id(context);
	        	  String access_token = Account.getAccessToken(context);
	        	  
	        	  // The same "/interface/user/set" path also serves setCommunity, setMyGender and
	        	  // setMyBirth; each sends a different field set and signs only its own values.
	        	  String actionUrl = "/interface/user/set"; 
	        	  ArrayList<String> arr = new ArrayList<String>();
	        	  arr.add(actionUrl);
	        	  arr.add(ActionType.GET);
	        	  arr.add(APP_SECRET);
	        	  arr.add(access_token);
	        	  arr.add(nickname);
	        	  arr.add(uid);
	        	  // The signature is computed over the list in exactly this order (path, verb,
	        	  // secret, token, nickname, uid); adding, dropping or reordering entries changes
	        	  // the signature even if the query map is unchanged.
	        	  String signature = SignatureUtil.getSignature(arr);
	        	  
		    		String url = Config.getUrlHost()+actionUrl;
		    		HashMap<String, String> map = new HashMap<String, String>();
		    		map.put("access_token", access_token);
		    		map.put("signature", signature);
		    		// The signature uses the raw nickname, while the request carries the UTF-8
		    		// encoded form, so non-ASCII names are signed before encoding.
		    		map.put("nickname", SignatureUtil.encodeUtf8(nickname));
		    		map.put("uid",uid);
		    		
		    		// httpGet returns a ResEntity whose error code and data string are read below;
		    		// the code assumes it is never null.
		    		ResEntity ent = httpGet(context, url, map);
		        	
		        	// On err_code 9 the user is logged out, and control still reaches the empty
		        	// 140 message at the end of run.
		        	if (ent.getErrCode() == 9) {
		        		logout(context);
		        	}else{
		        		if (ent.getErrCode() == 0) {
		        			try {
		        				JSONObject data = new JSONObject(ent.getData());
				        		// Success requires both err_code 0 and an "id" in the returned
				        		// data; err_code 0 without an id is reported like a failure.
				        		if (data!=null&&data.has("id")) {
				        			UserModel mm = new UserModel();
				        			mm.setUserid(data.getString("id"));
				        			mm.setNickname(data.getString("nick_name"));
				        			
				        			// Updates only the nickname column of the signed-in user's
				        			// local row, using the nick_name the server returned rather
				        			// than the argument.
				        			MyDBManager.getInstance(context).updateOneField(Account.getUser_Id(context), "nickname", data.getString("nick_name"));
				        			// The success message carries the nickname that was requested,
				        			// and the return stops the fallback empty message below from
				        			// also being sent.
				        			Message msg = handler.obtainMessage();
				        			msg.what = 140;
				        			msg.obj = nickname;
						        	handler.sendMessage(msg);
						        	return;
				        		}
							} catch (JSONException e) {
							}
		        		}
		        	}
		        	// Reached for every non-success outcome, including a JSON parse error, so
		        	// receivers can tell success only by a non-null obj.
		        	handler.sendEmptyMessage(140);
	          }
	 
	      }).start();
	}
	
	/**
	 * Builds the multipart request on the caller's thread and returns at once; AsyncHttpClient
	 * reports through the callbacks below, which post 2 at start, 131 on success and 132 on
	 * failure.
	 */
	public void uploadUserPicture(final File file){
		  String uid = Account.getUser_Id(context);
    	  String access_token = Account.getAccessToken(context);
    	  
    	  String actionUrl = "/interface/upload/avatar"; 
    	  ArrayList<String> arr = new ArrayList<String>();
    	  arr.add(actionUrl);
    	  arr.add(ActionType.POST);
    	  arr.add(APP_SECRET);
    	  arr.add(access_token);
    	  arr.add(uid);
    	  // The file itself is not part of the signature; only path, verb, secret, token and uid
    	  // are signed.
    	  String signature = SignatureUtil.getSignature(arr);
    	  
    	  RequestParams params = new RequestParams();
    	  params.put("access_token", access_token);
    	  params.put("signature", signature);
    	  params.put("uid",uid);
    	  // If the file cannot be opened the stack trace is printed and the request is still
    	  // posted without a "file" part.
    	  try {
			params.put("file", file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

   		String url = Config.getUrlHost()+actionUrl;
	    AsyncHttpClient client = new AsyncHttpClient();
	    client.post(url, params, new BaseJsonHttpResponseHandler<String>(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String response, String rawResponse) {
				// A null or empty body becomes "", which JSONObject rejects, so that case ends in
				// the catch and posts 132.
				response = RuleUtil.isNullOrEmpty(response)?"":response;
				JSONObject data;
				try {
					data = new JSONObject(response);
					// Only err_code 0 counts as success; a reply without err_code falls to the
					// last branch and posts 132.
					if (data!=null&&data.has("err_code")&&data.getInt("err_code") == 0) {
						Message msg = handler.obtainMessage();	        	
						msg.what = 131;
			        	handler.sendMessage(msg);
					}else if(data.has("err_code")&&data.getInt("err_code") == 9){
	    				// Logout on err_code 9 posts no handler message, so the caller receives
	    				// only the earlier 2 from onStart.
	    				logout(context);
					}else{
						handler.sendEmptyMessage(132);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(132);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String response, String rawResponse) {
	        	handler.sendEmptyMessage(132);
			}

			@Override
			protected String parseResponse(String response, boolean isFailure)
					throws Throwable {
				// Returning null means the typed result argument is always null; onSuccess works
				// from the raw string argument instead.
				return null;
			}
			
	    	@Override
	        public void onStart() {
	        	// Posted before the request goes out, so a receiver sees 2 first and then either
	        	// 131 or 132 unless the account is logged out.
	        	handler.sendEmptyMessage(2);
	        }
	    	
	    });

	}
	/**
	 * Runs getUserInfo on a new thread, for callers that are on the main thread.
	 */
	public void getUserInfoExt(final String userId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getUserInfo(userId);
			}
		}).start();
	}
	/**
	 * Fetches one user's profile on the caller's thread and stores it by user_type: 1 goes to
	 * UserDBManager, 2 to ProviderDBManager. Posts 105 with the userId on success or 106 on
	 * failure; nothing is posted when the response is empty.
	 */
	public void getUserInfo(String userId) {

		String access_token = Account.getAccessToken(context);

		String actionUrl = "/interface/user/info";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.GET);
		arr.add(APP_SECRET);
		arr.add(access_token);
		// The signed order is own uid then target userId, while the query lists userId first; only
		// the list order affects the signature.
		arr.add(Account.getUser_Id(context));
		arr.add(userId);
		String signature = SignatureUtil.getSignature(arr);

		String urlString = Config.getUrlHost() + actionUrl;
		urlString += "?access_token=" + access_token;
		urlString += "&signature=" + signature + "&userId=" + userId;
		urlString += "&uid=" + Account.getUser_Id(context);

		// A null or empty body skips all handling, so no message is sent for network failures.
		String result = HttpUtil.doHttpGet(urlString);
		if (!RuleUtil.isNullOrEmpty(result)) {
			JSONObject data;
			try {
				data = new JSONObject(result);
				// The "id" check runs before any err_code check, so a reply carrying an id is
				// always treated as a profile.
				if (data != null && data.has("id")) {
					
					// getInt throws if user_type is missing, which lands in the catch below and
					// posts 106.
					int user_type = data.getInt("user_type");
					if(user_type == 1){
						UserModel mm = new UserModel();
						mm.setMyid(Account.getUser_Id(context));
						mm.setNickname(data.getString("nick_name"));
						mm.setUserid(data.getString("id"));
						// Optional fields fall back to empty strings; nick_name, id, level and
						// devices are required and a missing one aborts with 106.
						mm.setBirthday(data.has("birthday") ? data.getString("birthday"): "");
						mm.setLevel(data.getInt("level"));
						mm.setAddress(data.has("address") ? data.getString("address")
								: "");
						mm.setMobile(data.has("mobile") ? data.getString("mobile") : "");
						mm.setScore(data.has("score") ? data.getString("score") : "");
						mm.setDevices(data.getString("devices"));
						mm.setLastword("");
						mm.setLasttime("");

						if (data.has("gender")
								&& !RuleUtil.isNullOrEmpty(data
										.getString("gender"))) {
							// Maps a boolean gender to 2 for true and 1 for false; a missing or
							// empty gender leaves the model's default untouched.
							mm.setGender(data.getBoolean("gender") ? 2 : 1);
						}
	
						if (data.has("location")) {
							JSONArray location = new JSONArray(
									data.getString("location"));
							// location is a JSON array read as lat at index 0 and lon at index 1,
							// only when it has at least two entries. For ["31.2","121.5"] this
							// stores lat "31.2" and lon "121.5"; a one-entry array stores "" for
							// both.
							mm.setLat(location.length() > 1 ? location
									.getString(0) : "");
							mm.setLon(location.length() > 1 ? location
									.getString(1) : "");
						}

						// Stored through doAddMessageUser, the same call used for a first-seen
						// user in getTargetInfo.
						UserDBManager.getInstance(context).doAddMessageUser(mm);
					}else if(user_type == 2){
						ProviderModel pm = new ProviderModel();
						pm.setUid(Account.getUser_Id(context));
						pm.setPid(data.getString("id"));
						pm.setNickname(data.getString("nickname"));
						pm.setDescription(data.has("description") ? data
								.getString("description") : "");
						pm.setAddress(data.has("address") ? data
								.getString("address") : "");
						pm.setLevel(data.getInt("level"));
						// Location, mobile check flag, last message, unread count, top and delete
						// flags are set to fixed local defaults, and follow is set to 1,
						// regardless of the reply.
						pm.setLocation("");
						pm.setMobile(data.has("mobile") ? data
								.getString("mobile") : "");
						pm.setMobile_checked(0);
						pm.setRecommend(data.has("recommend") ? data
								.getString("recommend") : "");
						pm.setLastword("");
						pm.setLasttime("");
						pm.setUnreadcount(0);
						pm.setTop(0);
						pm.setFollow(1);
						pm.setIsdel(0);
						pm.setMenus(data.has("menus") ? data.getString("menus"): "");

						ProviderDBManager.getInstance(context).doAddMessageUser(pm);
					}
					
					
					// Posted for any user_type once "id" is present, including types other than 1
					// and 2 for which nothing is stored.
					Message msg = handler.obtainMessage();
					msg.what = 105;
					msg.obj = userId;
		        	handler.sendMessage(msg);

				} else if (data != null && data.has("err_code") && data.getInt("err_code") == 7) {
					// After a successful token refresh the method calls itself with the same
					// userId; if the refresh returns an empty token, nothing is posted.
					String token = Account.getAccessTokenFromServer(context);
					if (!RuleUtil.isNullOrEmpty(token)) {
						getUserInfo(userId);
					}
				} else if (data.has("err_code")
						&& data.getInt("err_code") == 9) {
    				logout(context);
				}else if (data.has("err_code")
						&& data.getInt("err_code") == 11) {
    				freeze(context);
				}else{
					// Any other reply, such as an unlisted err_code, is reported as 106.
					Message msg = handler.obtainMessage();
					msg.what = 106;
		        	handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing required field or malformed JSON also ends as 106.
				handler.sendEmptyMessage(106);
			}

		}

	}
	/**
	 * Same request as getUserInfo, but for user_type 1 it compares the reply with the cached
	 * record and only writes and notifies when something changed. It runs on the caller's thread
	 * and posts nothing on errors.
	 */
	public void getTargetInfo(String userId) {

		String access_token = Account.getAccessToken(context);

		String actionUrl = "/interface/user/info";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.GET);
		arr.add(APP_SECRET);
		arr.add(access_token);
		arr.add(Account.getUser_Id(context));
		arr.add(userId);
		String signature = SignatureUtil.getSignature(arr);

		String urlString = Config.getUrlHost() + actionUrl;
		urlString += "?access_token=" + access_token;
		urlString += "&signature=" + signature + "&userId=" + userId;
		urlString += "&uid=" + Account.getUser_Id(context);

		String result = HttpUtil.doHttpGet(urlString);
		if (!RuleUtil.isNullOrEmpty(result)) {
			JSONObject data;
			try {
				data = new JSONObject(result);
				if (data != null && data.has("id")) {
					
					int user_type = data.getInt("user_type");
					if(user_type == 1){
						
						String myId = Account.getUser_Id(context);
						// The cache is keyed by the signed-in user's id and the target id, so each
						// account keeps its own copy of the target.
						UserModel mm = UserDBManager.getInstance(context).getUserInfo(
								myId, userId);
						boolean flag = false;
						// On first sight the record is built from the reply and inserted; it then
						// goes through the same avatar and version comparisons below.
						if (mm == null) {
							mm = new UserModel();
							mm.setMyid(Account.getUser_Id(context));
							mm.setNickname(data.getString("nick_name"));
							mm.setUserid(data.getString("id"));
							mm.setBirthday(data.has("birthday") ? data.getString("birthday"): "");
							mm.setLevel(data.getInt("level"));
							mm.setAddress(data.has("address") ? data.getString("address")
									: "");
							mm.setMobile(data.has("mobile") ? data.getString("mobile") : "");
							mm.setScore(data.has("score") ? data.getString("score") : "");
							mm.setDevices(data.getString("devices"));
							mm.setLastword("");
							mm.setLasttime("");

							if (data.has("gender")
									&& !RuleUtil.isNullOrEmpty(data
											.getString("gender"))) {
								mm.setGender(data.getBoolean("gender") ? 2 : 1);
							}

							if (data.has("location")) {
								JSONArray location = new JSONArray(
										data.getString("location"));
								mm.setLat(location.length() > 1 ? location
										.getString(0) : "");
								mm.setLon(location.length() > 1 ? location
										.getString(1) : "");
							}

							UserDBManager.getInstance(context).doAddMessageUser(mm);
						}
						// avatar_update_date is compared as a string with the cached value; any
						// difference marks the record for saving and posts 112 with no obj.
						if (data.has("avatar_update_date")
								&& !data.getString("avatar_update_date")
										.equals(mm.getAvatar_update_date())) {
							flag = true;
							mm.setAvatar_update_date(data
									.has("avatar_update_date") ? data
									.getString("avatar_update_date") : null);
							Message msg = handler.obtainMessage();
							msg.what = 112;
				        	handler.sendMessage(msg);
						}

						// A different "v" than the cached one refreshes every profile field and
						// posts 109 with the updated model. Example: cached v 3 and reply v 4 sets
						// v to 4, posts 109 and saves.
						if (data.has("v") && data.getInt("v") != mm.getV()) {
							flag = true;
							mm.setMyid(Account.getUser_Id(context));
							mm.setNickname(data.getString("nick_name"));
							mm.setUserid(data.getString("id"));
							mm.setMyid(myId);
							mm.setBirthday(data.has("birthday") ? data.getString("birthday"): "");
							mm.setLevel(data.getInt("level"));
							mm.setAddress(data.has("address") ? data.getString("address")
									: "");
							mm.setMobile(data.has("mobile") ? data.getString("mobile") : "");
							mm.setScore(data.has("score") ? data.getString("score") : "");
							mm.setDevices(data.getString("devices"));
							mm.setLastword("");
							mm.setLasttime("");

							mm.setLasttime("");
							mm.setLasttime("");
							// Storing the reply's v makes the next call with the same server data
							// skip this branch.
							mm.setV(data.has("v") ? data.getInt("v") : 0);
							if (data.has("gender")
									&& !RuleUtil.isNullOrEmpty(data
											.getString("gender"))) {
								mm.setGender(data.getBoolean("gender") ? 2 : 1);
							}
	
							if (data.has("location")) {
								JSONArray location = new JSONArray(
										data.getString("location"));
								mm.setLat(location.length() > 1 ? location
										.getString(0) : "");
								mm.setLon(location.length() > 1 ? location
										.getString(1) : "");
							}
							
							Message msg = handler.obtainMessage();
							msg.what = 109;
							msg.obj = mm;
				        	handler.sendMessage(msg);
						}

						// saveOne runs only when the avatar date or version differed, so an
						// unchanged record is never rewritten.
						if (flag) {
							UserDBManager.getInstance(context).saveOne(mm);
						}
					}					

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}
    
	//发送文本消息
	public void sendMessageForText(final String tid, final String content) {
		// Runs on its own thread and always posts 119; arg1 is 1 on success and stays 0 on every
		// other outcome.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String uid = Account.getUser_Id(context);
				String access_token = Account.getAccessToken(context);
				String content_type = "text";

				String actionUrl = "/interface/message/send";
				ArrayList<String> arr = new ArrayList<String>();
				arr.add(actionUrl);
				arr.add(ActionType.GET);
				arr.add(APP_SECRET);
				arr.add(access_token);
				arr.add(tid);
				arr.add(content);
				arr.add(content_type);
				arr.add(uid);
				// Signed over path, verb, secret, token, target, raw content, content type and uid
				// in this order; the request sends the content encoded under "c".
				String signature = SignatureUtil.getSignature(arr);

				String url = Config.getUrlHost() + actionUrl;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("access_token", access_token);
				map.put("signature", signature);
				map.put("tid", tid);
				map.put("c", SignatureUtil.encodeUtf8(content));
				map.put("ct", content_type);
				map.put("uid", uid);

				ResEntity ent = httpGet(context, url, map);

				// obtainMessage returns a message with arg1 0, so failures need no explicit
				// assignment.
				Message msg = handler.obtainMessage();
	        	msg.what = 119;
				// err_code 9 logs out and still posts 119 with arg1 0.
				if (ent.getErrCode() == 9) {
    				logout(context);
				}else if(ent.getErrCode() == 0){
                	msg.arg1 = 1;
                }
	        	handler.sendMessage(msg);	

				
			}

		}).start();

	}
	//发送图片消息
	public void sendMessageForPic(String tid, ArrayList<String> content) {

		// Sends one or more images to tid as a multipart POST through AsyncHttpClient and returns
		// immediately; the callbacks post 119 with arg1 1 only when the reply has err_code 0.
		String uid = Account.getUser_Id(context);
		String access_token = Account.getAccessToken(context);
		String content_type = "pic";

		String actionUrl = "/interface/message/send";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.POST);
		arr.add(APP_SECRET);
		arr.add(access_token);
		arr.add(tid);
		// The empty string in the signature matches the empty "c" parameter sent with picture
		// messages.
		arr.add("");
		arr.add(content_type);
		arr.add(uid);
		String signature = SignatureUtil.getSignature(arr);

		RequestParams params = new RequestParams();
		params.put("tid", tid);
		params.put("c", "");
		params.put("ct", content_type);
		params.put("access_token", access_token);
		params.put("signature", signature);
		params.put("uid", uid);

		ArrayList<File> files = new ArrayList<File>();
		// Each path becomes a part named "file" plus its index. A path that cannot be opened is
		// skipped with a stack trace but keeps its index, so paths [a, b, c] with b missing send
		// file0 and file2.
		for(int i=0;i<content.size();i++){
			try {
				params.put("file" + i, new File(content.get(i)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		String url = Config.getUrlHost() + actionUrl;
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new BaseJsonHttpResponseHandler<String>() {

			@Override
			protected String parseResponse(String rawJson, boolean isFailure)
					throws Throwable {
				return null;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					String rawResponse, String errorResponse) {
				
				// Transport failures post 119 with arg1 0, the same as a rejected send.
				Message msg = handler.obtainMessage();
	        	msg.what = 119;
	        	handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response,
					String parsedResponse) {
				// An empty body becomes "", fails to parse, and still reaches the final send with
				// arg1 0.
				response = RuleUtil.isNullOrEmpty(response)?"":response;
				Message msg = handler.obtainMessage();
	        	msg.what = 119;	        	
				JSONObject data;
				try {
					data = new JSONObject(response);
					// Any err_code other than 0 or 9 leaves arg1 at 0; a reply without err_code is
					// also a failure.
					if (data != null && data.has("err_code")) {
						int err_code = data.getInt("err_code");
						if (err_code == 0) {
		                	msg.arg1 = 1;
						} else if (err_code == 9) {
							logout(context);
						}
					}
				} catch (JSONException e) {

				}
	        	handler.sendMessage(msg);				
			}

		});

	}

	/**
	 * Mobile-and-password login; the third-party fields are sent and signed as empty strings.
	 */
	public void userLogin(String m, String p) {
		userLogin(m,p,"","","");
	}
	/**
	 * Third-party login from lt, openid and at; mobile and password are sent and signed as empty
	 * strings.
	 */
	public void userLogin(String lt, String openid, String at) {
		userLogin("","",lt,openid,at);
	}
	/**
	 * Runs the login on a worker thread and posts one message with what 1. arg1 is 0 on failure, 1
	 * when the account has a mobile number, 2 when it has none or the reply has err_code 10, and 3
	 * on err_code 11; obj carries an Intent only in the no-mobile case.
	 */
	public void userLogin(final String m, final String p,final String lt, final String openid, final String at) {
		 new Thread(new Runnable() {
	          @Override
	          public void run() {
	      		// Starts at 0 so that any path not setting it, including exceptions, reports
	      		// failure.
	      		int loginsuccess = 0;
	    		Intent userIntent = null;
	    		
	    		//token 失效时刷新后重试一次
	    		int flag = 0;
	    		// The loop repeats only while flag equals 1. A first pass that refreshes the token
	    		// moves flag from 0 to 1, the second pass bumps it to 2 at the top, and even a
	    		// second refresh (2 to 3) then ends the loop, so the request is sent at most
	    		// twice.
	    		do {
					if (flag == 1) {
						flag++;
					}
		    		 
		    		try {
			    		String access_token = Account.getAccessToken(context);
			    		
			    		// With no stored token the loop is left at once and the result message
			    		// reports 0.
			    		if (RuleUtil.isNullOrEmpty(access_token)) {
			    			break;
			    		}
			    		 
			    		String dn = "android";
			    		String dt = "2";
			    		String an = "android";
			    		// The device id, together with the fixed device name, type and app name
			    		// strings, is part of both the signature and the body.
			    		String did = SystemUtil.getDeviceId(context);
			    		
			    		String actionUrl = "/interface/user/signin";
			    		// The signature list puts APP_ID before the secret and the verb after
			    		// them, unlike most other requests here; the fourteen entries must stay in
			    		// this order.
			    		String[] arr = {actionUrl,APP_ID,APP_SECRET,ActionType.POST,access_token,did,dt,dn,an,m,p,lt,openid,at};
			    		String signature = SignatureUtil.getSignature(arr);
			    		
			    		String urlString = Config.getUrlHost()+actionUrl;
			    		String body = "access_token="+access_token;
			    		body += "&signature="+signature;
			    		body += "&appid="+APP_ID;
			    		body += "&did="+did;
			    		body += "&dn="+dn;
			    		body += "&dt="+dt;
			    		body += "&an="+an;
			    		// Only mobile and password are URL-encoded in the body; lt, openid and at
			    		// are appended as given.
			    		body += "&m="+SignatureUtil.encodeUtf8(m);
			    		body += "&p="+SignatureUtil.encodeUtf8(p);
			    		body += "&lt="+lt;
			    		body += "&openid="+openid;
			    		body += "&at="+at;

			    		String result = HttpUtil.doHttpPost(urlString, body);
		    			if (!RuleUtil.isNullOrEmpty(result)) {
		    				JSONObject data = new JSONObject(result);
		    				if(data!=null){
		    					// err_code 7 raises flag only when the refresh yields a token,
		    					// which is what makes the loop run again.
		    					if(data.has("err_code")&&data.getInt("err_code") == 7){
				    				String token = Account.getAccessTokenFromServer(context);
				    				if (!RuleUtil.isNullOrEmpty(token)) {
				    					flag++;
				    				}
		    					}else if(data.has("err_code")&&data.getInt("err_code") == 11){
						    		loginsuccess = 3;
		    					}else if(data.has("err_code")&&data.getInt("err_code") == 10){
						    		// err_code 10 gives arg1 2 with a null obj, which receivers
						    		// can tell from the no-mobile case by obj.
						    		loginsuccess = 2;
				    		    }else if (data.has("id") && data.getString("id") != null) {
									String mobile = data.has("mobile") ? data.getString("mobile"): "";
					    			
					    			UserModel temp = new UserModel();
					    			temp.setMyid(data.getString("id"));
					    			temp.setUserid(data.getString("id"));
					    			temp.setNickname(data.getString("nick_name"));
					    			temp.setMobile(mobile);
				
					    			temp.setStatus(data.getInt("status"));
					    			temp.setLevel(data.getInt("level"));
					    			temp.setCurrent_score(data.has("current_score") ? data.getInt("current_score"): 0);
					    			temp.setBirthday(data.has("birthday") ? data.getString("birthday"): "");
					    			
					    			temp.setFollows(data.has("follows") ? data.getString("follows"): "");
					    			temp.setWeixin(data.has("weixin") ? data.getString("weixin"): "");
					    			temp.setQq(data.has("qq") ? data.getString("qq"): "");
									temp.setWeibo(data.has("weibo") ? data.getString("weibo"): "");
									temp.setCommunity(data.has("community") ? data.getString("community"): "");
									temp.setCommunity_id(data.has("community_id") ? data.getString("community_id"): "");
									if (data.has("gender")&& !RuleUtil.isNullOrEmpty(data.getString("gender"))) {
										temp.setGender(data.getBoolean("gender") ? 2: 1);
									}
									
									
									temp.setBirthday(data.has("birthday") ? data.getString("birthday"): "");
				
									// The profile is saved locally before the mobile check, so
									// both success branches leave a stored record.
									MyDBManager.getInstance(context).saveOne(temp);
				    			
					    			// Only when a mobile number is present is the login persisted
					    			// through Account.saveLogin and arg1 set to 1.
					    			if (mobile.length() > 0) {
					    				new Account().saveLogin(context, temp.getUserid(), mobile);
					    				loginsuccess = 1;
									}else{
										// Without a mobile number the Intent carries the new user
										// id, nickname and the third-party credentials so the
										// receiver can continue the sign-up.
										userIntent = new Intent();
										userIntent.putExtra("user_id", temp.getUserid());
										userIntent.putExtra("nick_name", temp.getNickname());
										userIntent.putExtra("lt", lt);
										userIntent.putExtra("openid", openid);
										userIntent.putExtra("at", at);
										loginsuccess = 2;
									}
					    			
				    			} else if(data.has("err_code")&&data.getInt("err_code") == 9){
				    				logout(context);
		    					}
		    				}
		    			}
		    		} catch (Exception e) {

		    		 }
	    		} while (flag == 1);
	    		Message msg = handler.obtainMessage();
	        	msg.what = 1;
	        	msg.arg1 = loginsuccess;
	        	msg.obj = userIntent;
	        	handler.sendMessage(msg);	
	      
	          }
	 
	      }).start();
	}
	/**
	 * Requests a verification code for a mobile number and type on a worker thread, using the same
	 * at-most-twice refresh loop as userLogin; posts what 4 with arg1 1 only on err_code 0.
	 */
	public void sendCheckCode(final String mobile,final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int ok = 0;
				int flag = 0;
				do {
					if (flag == 1) {
						flag++;
					}
					
					try {
						String access_token = Account.getAccessToken(context);
			    		
			    		if (RuleUtil.isNullOrEmpty(access_token)) {
			    			break;
			    		}
			    		
						String actionUrl = "/interface/user/sendCheckCode";
						// mobile and type are signed and sent raw in the query, without URL
						// encoding.
						String[] arr = { actionUrl, APP_SECRET,ActionType.GET,access_token,mobile,type };
						String signature = SignatureUtil.getSignature(arr);

						String urlString = Config.getUrlHost() + actionUrl;
						urlString += "?access_token=" + access_token;
						urlString += "&signature=" + signature;
						urlString += "&mobile=" + mobile;
						urlString += "&type=" + type;

						String result = HttpUtil.doHttpGet(urlString);
						if (!RuleUtil.isNullOrEmpty(result)) {
							JSONObject data = new JSONObject(result);
							if (data.has("err_code")&&data.getInt("err_code") == 7) {
								String token = Account.getAccessTokenFromServer(context);
								if (!RuleUtil.isNullOrEmpty(token)) {
									flag++;
								}
							} else if (data.has("err_code")&&data.getInt("err_code") == 9) {
			    				logout(context);
							} else if (data.has("err_code")&&data.getInt("err_code") == 0) {
								// Only err_code 0 sets ok; a reply without err_code leaves it 0.
								ok = 1;
							}
						}
					} catch (Exception e) {
					}
				} while (flag == 1);
				Message msg = handler.obtainMessage();
	        	msg.what = 4;
	        	msg.arg1 = ok;
	        	handler.sendMessage(msg);	
				
	          }
	 
	      }).start();
	}
	/**
	 * Fetches the signed-in user's own profile on a worker thread with the same refresh loop,
	 * saves it through MyDBManager and posts 104 with the UserModel, or null on any failure,
	 * missing token or exception.
	 */
	public void getMyInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				UserModel userModel = null;
				try {
					int flag = 0;
					do {
						if (flag == 1) {
							flag++;
						}
						String access_token = Account.getAccessToken(context);
			    		if (RuleUtil.isNullOrEmpty(access_token)) {
			    			break;
			    		}
			    		
						String user_id = Account.getUser_Id(context);
						String actionUrl = "/interface/user/info";
						// The signed-in user's id appears twice, once as the requesting uid and
						// once as the requested userId.
						String[] arr = { actionUrl, APP_SECRET,ActionType.GET,access_token,user_id,user_id };
						String signature = SignatureUtil.getSignature(arr);

						String urlString = Config.getUrlHost() + actionUrl;
						urlString += "?access_token=" + access_token;
						urlString += "&signature=" + signature + "&userId="+ user_id;
						urlString += "&uid=" + user_id;

						String result = HttpUtil.doHttpGet(urlString);

						if (!RuleUtil.isNullOrEmpty(result)) {
							JSONObject data = new JSONObject(result);
							// err_code 7 leads to at most one repeat; 9 logs out and 11 freezes,
							// and in both cases obj stays null.
							if (data.has("err_code")&&data.getInt("err_code") == 7) {
								String token = Account.getAccessTokenFromServer(context);
								if (!RuleUtil.isNullOrEmpty(token)) {
									flag++;
								}
							} else if (data.has("err_code")&&data.getInt("err_code") == 9) {
			    				logout(context);
							} else if(data.has("err_code")&&data.getInt("err_code") == 11){
								freeze(context);
		    				}else if (data.has("id") && data.getString("id") != null) {

								UserModel temp = new UserModel();
								// For the own profile myid and userid are both set to the returned
								// id.
								temp.setMyid(data.getString("id"));
								temp.setUserid(data.getString("id"));
								temp.setNickname(data.getString("nick_name"));
								temp.setMobile(data.has("mobile") ? data.getString("mobile")
										: "");

								temp.setStatus(data.getInt("status"));
								temp.setLevel(data.getInt("level"));
								temp.setCurrent_score(data.has("current_score") ? data
										.getInt("current_score") : 0);
								temp.setBirthday(data.has("birthday") ? data
										.getString("birthday") : "");

								temp.setFollows(data.has("follows") ? data
										.getString("follows") : "");
								temp.setWeixin(data.has("weixin") ? data
										.getString("weixin") : "");
								temp.setQq(data.has("qq") ? data.getString("qq")
										: "");
								temp.setWeibo(data.has("weibo") ? data
										.getString("weibo") : "");
								temp.setCommunity(data.has("community") ? data
										.getString("community") : "");
								temp.setCommunity_id(data
										.has("community_id") ? data
										.getString("community_id") : "");
								if (data.has("gender")
										&& !RuleUtil.isNullOrEmpty(data
												.getString("gender"))) {
									temp.setGender(data.getBoolean("gender") ? 2
											: 1);
								}

								temp.setBirthday(data.has("birthday") ? data
										.getString("birthday") : "");

								MyDBManager.getInstance(context).saveOne(temp);

								// Assigned only after the local save, so a non-null obj means the
								// database already holds the record.
								userModel = temp;
							}
						}
					} while (flag == 1);
				} catch (Exception e) {

				}
	        	Message msg = handler.obtainMessage();
	        	msg.what = 104;
	        	msg.obj = userModel;
	        	handler.sendMessage(msg);	
				
	          }
	 
	      }).start();
	}
	/**
	 * Changes the password on a worker thread. The server's err_code is posted directly as the
	 * message's what value, so receivers read what as that code; nothing is posted when the reply
	 * is empty, lacks err_code or fails to parse.
	 */
	public void editPwd(final String oldPwd,final  String newPwd){
		new Thread(new Runnable() {
	          @Override
	          public void run() {
	        		String access_token = Account.getAccessToken(context);
		    		
	        		String user_id = Account.getUser_Id(context);
					String actionUrl = "/interface/user/repassword";
					// The signature uses the raw old and new passwords, while the body below sends
					// them URL-encoded as op and np.
					String[] arr = { actionUrl, APP_SECRET,ActionType.POST,access_token,user_id,oldPwd, newPwd};
					String signature = SignatureUtil.getSignature(arr);

					String urlString = Config.getUrlHost() + actionUrl;
					String body = "access_token=" + access_token;
					body += "&signature=" + signature +"&uid="+user_id;
					body += "&op="+SignatureUtil.encodeUtf8(oldPwd) +"&np="+ SignatureUtil.encodeUtf8(newPwd);

					String result = HttpUtil.doHttpPost(urlString, body);

					if (!RuleUtil.isNullOrEmpty(result)) {
						JSONObject data;
						try {
							data = new JSONObject(result);
							if(data.has("err_code")){
								Message msg_edit_pwd = new Message();
								msg_edit_pwd.what = data.getInt("err_code");
								handler.sendMessage(msg_edit_pwd);
							}			
						
						} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
					
	          }
	      }).start();
	}
	/**
	 * Binds or unbinds a third-party account on a worker thread and always posts 145: arg1 is 1
	 * only on err_code 0, and obj is an Intent carrying lt and openid.
	 */
	public void toggleBinding(final String lt,final String openid,final String at) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int flag = 0;
				String access_token = Account.getAccessToken(context);
				String user_id = Account.getUser_Id(context);
				String actionUrl = "/interface/user/togglebinding";
				String[] arr = { actionUrl, APP_SECRET, ActionType.GET,access_token,
						user_id, lt, openid, at };
				String signature = SignatureUtil.getSignature(arr);

				String urlString = Config.getUrlHost() + actionUrl;
				urlString += "?access_token=" + access_token;
				urlString += "&signature=" + signature;
				urlString += "&uid=" + user_id;
				urlString += "&lt=" + lt;
				urlString += "&openid=" + openid;
				urlString += "&at=" + at;

				String result = HttpUtil.doHttpGet(urlString);

				if (!RuleUtil.isNullOrEmpty(result)) {
					JSONObject data;
					try {

						data = new JSONObject(result);
						if (data.has("err_code") && data.getInt("err_code") == 0) {
							// lt is used as the column name and openid as its value in the
							// signed-in user's local row, the same way setMyNickname passes
							// "nickname".
							MyDBManager.getInstance(context).updateOneField(user_id, lt, openid);
							flag = 1;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
				// Posted on every path, including an empty reply or a parse error, with flag then
				// 0.
				Message msg = handler.obtainMessage();
	        	msg.what = 145;
	        	msg.arg1 = flag;
	        	Intent intent = new Intent();
	        	intent.putExtra("lt", lt);
	        	intent.putExtra("openid", openid);
	        	msg.obj = intent;
	        	handler.sendMessage(msg);	
	          }
		}).start();
	}
	
	/**
	 * Sends feedback text on a worker thread and posts what 1 with arg1 set to the reply's
	 * err_code, or -1 when there is no reply, no err_code or a parse error.
	 */
	public void setSuggest(final String suggest) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String access_token = Account.getAccessToken(context);
				String user_id = Account.getUser_Id(context);
				String actionUrl = "/interface/suggestion";
				String[] arr = {actionUrl, APP_SECRET, ActionType.GET,access_token, user_id, suggest};
				String signature = SignatureUtil.getSignature(arr);
				StringBuffer sb = new StringBuffer();
				sb.append(Config.getUrlHost());
				sb.append(actionUrl);
				sb.append("?access_token=");
				sb.append(access_token);
				sb.append("&signature=");
				sb.append(signature);
				sb.append("&uid=");
				sb.append(user_id);
				sb.append("&content=");
				try {
					// Encoding is applied only to the query value; the signature above uses the
					// raw text.
					sb.append(URLEncoder.encode(suggest,"utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String result = HttpUtil.doHttpGet(sb.toString());
				// -1 keeps "no answer" apart from any err_code the server returns.
				int err_code = -1;
				if (!RuleUtil.isNullOrEmpty(result)) {
					JSONObject data;
					try {
						data = new JSONObject(result);
						if (data.has("err_code")) {
							err_code = data.getInt("err_code");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				Message msg_set_suggest = new Message();
				msg_set_suggest.what = 1;
				msg_set_suggest.arg1 = err_code  ;
				handler.sendMessage(msg_set_suggest);
			}
		}).start();
	}
	/**
	 * Checks the latest point record time on a worker thread against the locally stored
	 * "point_time" setting and posts 143 with the new time when they differ.
	 */
	public void getRecentPointTime(final String uid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
			   	try {
						String access_token = Account.getAccessToken(context);
						String actionUrl = "/interface/point/recentrecord";
						ArrayList<String> arr = new ArrayList<String>();
						arr.add(actionUrl);
						arr.add(ActionType.GET);
						arr.add(APP_SECRET);
						arr.add(access_token);
						arr.add(uid);
						String signature = SignatureUtil.getSignature(arr);

						String urlString = Config.getUrlHost() + actionUrl;
						urlString += "?access_token=" + access_token;
						urlString += "&signature=" + signature;
						urlString += "&uid=" + uid;

						String result = HttpUtil.doHttpGet(urlString);
						if (!RuleUtil.isNullOrEmpty(result)) {
							JSONObject data;

							data = new JSONObject(result);
							// err_code 7 refreshes the token; no message is posted in that case.
							if (data.has("err_code")
									&& data.getInt("err_code") == 7) {
								String token = Account
										.getAccessTokenFromServer(context);
								if (!RuleUtil.isNullOrEmpty(token)) {
								}
							} else if (data.has("err_code")
									&& data.getInt("err_code") == 9) {
			    				logout(context);
							} else if (data != null && data.has("create_at")) {
								// The stored value comes from SettingDBManager and is compared as
								// a plain string with create_at.
								String t = SettingDBManager.getInstance(context)
										.getSetting("point_time");
								String nt = data.getString("create_at");
								// The first time seen is only stored and posts nothing, so the
								// first call never notifies.
								if (RuleUtil.isNullOrEmpty(t)) {
									SettingDBManager.getInstance(context)
											.saveSetting("point_time", nt);
								} else if (!t.equals(nt)) {
									Message msg = handler.obtainMessage();
				                	msg.what = 143;
				                	msg.obj = nt;
									handler.sendMessage(msg);
								}
							}
						}
					} catch (Exception e) {

					}
	        }
		}).start();
	}
	
	/**
	 * Reports the app version, OS release and location to the check-in endpoint on the caller's
	 * thread. Every exit, including errors, clears Config.isCheckInRunning, and err_code 0 or 602
	 * records today's date in Config.checkIn_Date.
	 */
	public void checkin() {
		
		// A CommunitySDK with a null handler is made only to read the app version name.
		CommunitySDK sdk = new CommunitySDK(context,null);

		String appVersion = sdk.getAppVersionName();
		String device = "android";
		String os = Build.VERSION.RELEASE;
		// Indexes 0 and 1 are read as latitude and longitude, so Account.getLocation must return
		// at least two entries.
		String[] myLocation = Account.getLocation(context);

		try {
			String uid = Account.getUser_Id(context);
			String access_token = Account.getAccessToken(context);

			// Without a user id or token the method returns before any request, clearing the
			// running flag.
			if (RuleUtil.isNullOrEmpty(uid)
					|| RuleUtil.isNullOrEmpty(access_token)) {
				Config.isCheckInRunning = false;
				return;
			}
			String actionUrl = "/interface/checkin";
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(actionUrl);
			arr.add(ActionType.GET);
			arr.add(APP_SECRET);
			arr.add(access_token);
			arr.add(uid);
			arr.add(appVersion);
			arr.add(device);
			arr.add(os);
			arr.add(myLocation[0]);
			arr.add(myLocation[1]);
			// Signed as path, verb, secret, token, uid, version, device, os, lat, lon, while the
			// query lists version after os; only the list order matters for the signature.
			String signature = SignatureUtil.getSignature(arr);

			String urlString = Config.getUrlHost() + actionUrl;
			urlString += "?access_token=" + access_token;
			urlString += "&signature=" + signature;
			urlString += "&uid=" + uid;
			urlString += "&device=" + device;
			urlString += "&os=" + os;
			urlString += "&version=" + appVersion;
			urlString += "&lat=" + myLocation[0];
			urlString += "&lon=" + myLocation[1];

			
			String result = HttpUtil.doHttpGet(urlString);

			if (!RuleUtil.isNullOrEmpty(result)) {
				JSONObject data;
				data = new JSONObject(result);
				// After a successful token refresh checkin calls itself; the nested call clears
				// the running flag, and the outer call clears it again on return.
				if (data.has("err_code")&&data.getInt("err_code") == 7) {
					String token = Account.getAccessTokenFromServer(context);
					if (!RuleUtil.isNullOrEmpty(token)) {
						checkin();
					}
				} else if (data.has("err_code")&&data.getInt("err_code") == 9) {
					logout(context);
				} else if(data.has("err_code")&&data.getInt("err_code") == 11){
					freeze(context);
				}else if (data.has("err_code")
						&& data.getInt("err_code") == 6) {
					// err_code 6 repeats the check-in while checkinRetries is at most 1. With
					// three 6 replies in a row: 0 becomes 1 and retries, 1 becomes 2 and retries,
					// then 2 stops, so one object repeats at most twice in its lifetime since the
					// counter is only ever incremented.
					if (checkinRetries <= 1) {
						checkinRetries++;
						checkin();
					}
				}else if (data.has("err_code")) {
					int err_code = data.getInt("err_code");
					// Both 0 and 602 count as a completed check-in; the date is stored in the
					// default locale's default date style.
					if (err_code == 0 || err_code == 602) {
						Config.checkIn_Date = DateFormat.getDateInstance().format(new Date());
					}
				}
			}
			Config.isCheckInRunning = false;
		} catch (Exception e) {
			Config.isCheckInRunning = false;
		}
	}
	/**
	 * Loads one page of communities for cityName on the caller's thread and posts a message whose
	 * what is 1 on success and 2 on failure; obj is a list of the List<Community> and the total
	 * count.
	 */
	public void getCommunityList(final String cityName,String page) {
		
			// A null page is treated as page "1".
			if(null == page){
				page = "1";
			}
	    	
			String access_token = Account.getAccessToken(context);
    		
			String actionUrl = "/interface/community/list";
			String[] myLocation = Account.getLocation(context);
			// cityName is signed raw but sent URL-encoded under the "type" parameter.
			String[] arr = {actionUrl, APP_SECRET, ActionType.GET,access_token, myLocation[0],myLocation[1],page,cityName};
			String signature = SignatureUtil.getSignature(arr);
			StringBuffer sb = new StringBuffer();
			sb.append(Config.getUrlHost());
			sb.append(actionUrl);
			sb.append("?access_token=");
			sb.append(access_token);
			sb.append("&signature=");
			sb.append(signature);
			sb.append("&lat=");
			sb.append(myLocation[0]);
			sb.append("&lon=");
			sb.append(myLocation[1]);
			sb.append("&p=");
			sb.append(page);
			sb.append("&type=");
			try {
				sb.append(URLEncoder.encode(cityName,"utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String result = HttpUtil.doHttpGet(sb.toString());
			int err_code = 1;
			List<Object> list = new ArrayList<Object>();
			List<Community> list_comm = new ArrayList<Community>();
			int count = 1;
			// Any occurrence of the text "err_code" in the body counts as a failure, without
			// parsing it.
			if (!RuleUtil.isNullOrEmpty(result) && (result.indexOf("err_code") <= -1)) {
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					//附近社区
					if (obj.has("items")) {
						JSONArray data = new JSONArray(obj.getString("items"));
						for (int i = 0, len = data.length(); i < len; i++) {
							// Each item supplies the community name and its "_id"; a missing key
							// aborts parsing and reports 2.
							JSONObject community = (JSONObject)data.get(i);
							Community comm = new Community();
							comm.setCommunity(community.getString("name"));
							comm.setCommunity_id(community.getString("_id"));
							list_comm.add(comm);
						}
					}				
					//社区列表分页信息
					if(obj.has("page_info")){
						JSONObject page_info = new JSONObject(obj.getString("page_info"));
						// count defaults to 1 when page_info is absent.
						count = Integer.parseInt(page_info.getString("count"));
					}
				} catch (JSONException e) {
					err_code = 2;
				}
			
				
			}else{
				err_code = 2;
			}
			// The list always has two entries in this order, even on failure, when it holds an
			// empty community list and count 1.
			list.add(list_comm);
			list.add(count);
			Message msg = new Message();
			msg.what = err_code;
			msg.obj = list;
			
			handler.sendMessage(msg);

	}
	/**
	 * Saves the chosen community on the server from a worker thread and posts a message whose what
	 * is 3 on success or 4 on failure; obj is a Community built from the arguments, not from the
	 * reply.
	 */
	public void setCommunity(final String community,final String community_id) {
		 new Thread(new Runnable() {
	          @Override
	          public void run() {
	        	  String uid = Account.getUser_Id(context);
	        	  String access_token = Account.getAccessToken(context);
	        	  
	        	  String actionUrl = "/interface/user/set"; 
	        	  ArrayList<String> arr = new ArrayList<String>();
	        	  arr.add(actionUrl);
	        	  arr.add(ActionType.GET);
	        	  arr.add(APP_SECRET);
	        	  arr.add(access_token);
	        	  arr.add(community);
	        	  arr.add(community_id);
	        	  arr.add(uid);
	        	  // Signs community then community_id raw, while both are sent UTF-8 encoded.
	        	  String signature = SignatureUtil.getSignature(arr);
	        	  
		    		String url = Config.getUrlHost()+actionUrl;
		    		HashMap<String, String> map = new HashMap<String, String>();
		    		map.put("access_token", access_token);
		    		map.put("signature", signature);
		    		map.put("community", SignatureUtil.encodeUtf8(community));
		    		map.put("community_id", SignatureUtil.encodeUtf8(community_id));
		    		map.put("uid",uid);
		    		// Starts at 3, so err_code 9 (logout) and a reply without "id" both leave the
		    		// reported code at 3.
		    		int code = 3;
		    		ResEntity ent = httpGet(context, url, map);
		        	
		        	if (ent.getErrCode() == 9) {
		        		logout(context);
		        	}else if(ent.getErrCode() != 0){
		        		code = 4;
		        	}else{
		        		if (ent.getErrCode() == 0) {
		        			try {
		        				JSONObject data = new JSONObject(ent.getData());
				        		if (data!=null&&data.has("id")) {
				        			UserModel mm = new UserModel();
				        			mm.setUserid(data.getString("id"));
				        			mm.setCommunity(data.getString("community"));
				        			mm.setCommunity_id(data.getString("community_id"));
				        			
									// The local row is updated from the values the server
									// returned, which may differ from the arguments put in the
									// message below.
									MyDBManager.getInstance(context).updateCommuniyt(Account.getUser_Id(context), data.getString("community"), data.getString("community_id"));
				        		}
							} catch (JSONException e) {
								code = 4;
							}
		        		}
		        	}
		        	Community comm = new Community();
		        	comm.setCommunity(community);
		        	comm.setCommunity_id(community_id);
		        	
		        	Message msg = new Message();
		  			msg.what = code;
		  			msg.obj = comm;
		  			handler.sendMessage(msg);
	          }
	 
	      }).start();
	}
	
	/**
	 * Loads the first page of cities on the caller's thread and posts what 0 on success or 1 on
	 * failure. obj is a list of, in order, the current city name, the open cities, all cities
	 * (each a map with "id" and "name") and the page count.
	 */
	public void getCityList() {
		
		String page = "1";    	
		String access_token = Account.getAccessToken(context);
		
		String actionUrl = "/interface/city/list";
		String[] myLocation = Account.getLocation(context);
		String[] arr = {actionUrl, APP_SECRET, ActionType.GET,access_token, myLocation[0],myLocation[1],page};
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&lat=");
		sb.append(myLocation[0]);
		sb.append("&lon=");
		sb.append(myLocation[1]);
		sb.append("&p=");
		sb.append(page);
		
		String result = HttpUtil.doHttpGet(sb.toString());
		int err_code = 0;
		List<Object> list = new ArrayList<Object>();

		String current_city = "";
		List<Map<String, Object>> mDredgeLv = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> mAllCityLv = new ArrayList<Map<String, Object>>();
		int count = 1;
	
		// As in getCommunityList, any "err_code" text in the body means failure.
		if (!RuleUtil.isNullOrEmpty(result) && (result.indexOf("err_code") <= -1)) {		
			try {
	
				JSONObject obj = new JSONObject(result);
				if (obj.has("current_city")) {
					current_city = obj.getString("current_city");
				}
				if (obj.has("open_city")) {
					// Open cities and all cities share the same "_id"/"name" map shape so one
					// adapter can show either.
					JSONArray open_city = new JSONArray(obj.getString("open_city"));
					for(int i = 0; i < open_city.length(); i++)
					{
						JSONObject open_obj = (JSONObject)open_city.get(i);	
						Map<String, Object> listem = new HashMap<String, Object>();
						listem.put("id", open_obj.getString("_id"));
						listem.put("name", open_obj.getString("name"));
						mDredgeLv.add(listem);
					}
						
				}
				
				if (obj.has("items")) {
					JSONArray all_city = new JSONArray(obj.getString("items"));
					for(int i = 0; i < all_city.length(); i++)
					{
						JSONObject all_obj = (JSONObject)all_city.get(i);	
						Map<String, Object> listem = new HashMap<String, Object>();
						listem.put("id", all_obj.getString("_id"));
						listem.put("name", all_obj.getString("name"));
						mAllCityLv.add(listem);
					}
						
				}

				
				//分页信息
				if(obj.has("page_info")){
					JSONObject page_info = new JSONObject(obj.getString("page_info"));
					// count defaults to 1 when page_info is missing; a parse failure anywhere sets
					// the error code but keeps whatever was parsed before it.
					count = Integer.parseInt(page_info.getString("count"));
				}
				
			
				
			} catch (Exception e) {
				err_code = 1;
			}
		
			
		}else{
			err_code = 1;
		}
		// The four entries are always added in this order, so receivers read them by position.
		list.add(current_city);
		list.add(mDredgeLv);
		list.add(mAllCityLv);
		list.add(count);
		Message msg = new Message();
		msg.what = err_code;
		msg.obj = list;
		
		handler.sendMessage(msg);

	}
	/**
	 * Loads a given city page on the caller's thread; what is 101 on success and 102 on failure,
	 * and obj holds the page string followed by the list of city maps, without the open-city list
	 * or count.
	 */
	public void getCityList(String page) {
		
		// A null page is replaced by "1", and that value is what gets echoed back in the message.
		if(null == page){
			page = "1";
		}
    	
		String access_token = Account.getAccessToken(context);
		
		String actionUrl = "/interface/city/list";
		String[] myLocation = Account.getLocation(context);
		String[] arr = {actionUrl, APP_SECRET, ActionType.GET,access_token, myLocation[0],myLocation[1],page};
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&lat=");
		sb.append(myLocation[0]);
		sb.append("&lon=");
		sb.append(myLocation[1]);
		sb.append("&p=");
		sb.append(page);
		
		String result = HttpUtil.doHttpGet(sb.toString());
		int err_code = 101;
		List<Object> list = new ArrayList<Object>();
	
		List<Map<String, Object>> mAllCityLv = new ArrayList<Map<String, Object>>();
	
		if (!RuleUtil.isNullOrEmpty(result) && (result.indexOf("err_code") <= -1)) {		
			try {
	
				JSONObject obj = new JSONObject(result);				
				if (obj.has("items")) {
					JSONArray all_city = new JSONArray(obj.getString("items"));
					for(int i = 0; i < all_city.length(); i++)
					{
						JSONObject all_obj = (JSONObject)all_city.get(i);	
						Map<String, Object> listem = new HashMap<String, Object>();
						listem.put("id", all_obj.getString("_id"));
						listem.put("name", all_obj.getString("name"));
						mAllCityLv.add(listem);
					}
						
				}

			} catch (Exception e) {
				err_code = 102;
			}
		
			
		}else{
			err_code = 102;
		}

		list.add(page);
		list.add(mAllCityLv);
		Message msg = new Message();
		msg.what = err_code;
		msg.obj = list;
		
		handler.sendMessage(msg);

	}
	
	//获取推荐信息
	public void getRcommend() {
		// Fetches one recommendation on the caller's thread and posts 151 with a RecommendEntity,
		// or null when there is no reply or it contains "err_code".
		String uid = Account.getUser_Id(context);
		String access_token = Account.getAccessToken(context);
		String actionUrl = "/interface/recommend";
		String[] arr = {actionUrl, APP_SECRET, ActionType.GET,access_token, uid};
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
		
		String result = HttpUtil.doHttpGet(sb.toString());
		RecommendEntity rm = null;
	
	 	if (!RuleUtil.isNullOrEmpty(result) && (result.indexOf("err_code") <= -1)) {
	 		try {
	 			JSONObject obj = new JSONObject(result);
	 			// The entity is created before its fields are read, so a missing field leaves a
	 			// partly filled entity that is still posted.
	 			rm = new RecommendEntity();
	 			rm.setId(obj.getString("id"));
	 			rm.setTitle(obj.getString("title"));
	 			rm.setContent(obj.getString("content"));
	 			rm.setPraise_count(obj.getInt("praise_count"));
	 			rm.setBad_count(obj.getInt("bad_count"));
	 			rm.setImage(obj.getString("image"));
	 			rm.setType(obj.getString("type"));			
			} catch (Exception e) {
			}
		}
	 	
		Message msg = new Message();
		msg.what = 151;
		msg.obj = rm;
		handler.sendMessage(msg);

	}	
	
	//同意、忽略推荐信息
	public void updateRcommendStats(String rid, String type) {
		
		// Records an action on a recommendation; the reply is not read and nothing is posted.
		String access_token = Account.getAccessToken(context);
		String actionUrl = "/interface/recommend/stats";
		String[] arr = {actionUrl, APP_SECRET, ActionType.GET,access_token, rid, type};
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&rid=");
		sb.append(rid);
		sb.append("&type=");
		sb.append(type);
		HttpUtil.doHttpGet(sb.toString());
	}

	//推送积分信息至服务端
	public void updateRcommendStats(String score) {
		
		// Reports a score with the fixed type "point" to the same endpoint; the signature order is
		// score, type, uid, and the reply is ignored.
		String access_token = Account.getAccessToken(context);
		String actionUrl = "/interface/recommend/stats";
		String type = "point";
		String uid = Account.getUser_Id(context);
		
		String[] arr = {actionUrl, APP_SECRET, ActionType.GET,access_token, score, type, uid};
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&score=");
		sb.append(score);
		sb.append("&type=");
		sb.append(type);
		sb.append("&uid=");
		sb.append(uid);
		HttpUtil.doHttpGet(sb.toString());
	}
	//设置性别
		public void setMyGender(String gender) {
			// Sets the user's gender on the caller's thread. On a reply with "gender" and no
			// err_code it saves the full returned profile locally, then posts 152 with the
			// returned gender string, or null on any failure.
			String uid = Account.getUser_Id(context);
			String access_token = Account.getAccessToken(context);
			String actionUrl = "/interface/user/set";
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(actionUrl);
			arr.add(ActionType.GET);
			arr.add(APP_SECRET);
			arr.add(access_token);
			arr.add(gender);
			arr.add(uid);
			String signature = SignatureUtil.getSignature(arr);
			StringBuffer sb = new StringBuffer();
			sb.append(Config.getUrlHost());
			sb.append(actionUrl);
			sb.append("?access_token=");
			sb.append(access_token);
			sb.append("&signature=");
			sb.append(signature);
			sb.append("&gender=");
			// gender is signed raw and sent UTF-8 encoded.
			sb.append(SignatureUtil.encodeUtf8(gender));
			sb.append("&uid=");
			sb.append(uid);
			String result = HttpUtil.doHttpGet(sb.toString());
			String _resultgender = null;
			try {
				JSONObject data = new JSONObject(result);
				// Success needs both the absence of err_code and the presence of gender; the whole
				// local profile is replaced from the reply.
				if (!data.has("err_code") && data.has("gender")){
					_resultgender = data.getString("gender");
					UserModel temp = new UserModel();
	    			temp.setMyid(data.getString("id"));
	    			temp.setUserid(data.getString("id"));
	    			temp.setNickname(data.getString("nick_name"));
	    			
	    			temp.setMobile(data.has("mobile") ? data.getString("mobile") : "");
	    			
	    			temp.setStatus(data.getInt("status"));
	    			temp.setLevel(data.getInt("level"));
	    			temp.setCurrent_score(data.has("current_score") ? data.getInt("current_score") : 0);
	    			temp.setBirthday(data.has("birthday") ? data.getString("birthday") : "");
	    			
	    			temp.setFollows(data.has("follows") ? data.getString("follows") : "");
	    			temp.setWeixin(data.has("weixin") ? data.getString("weixin") : "");
	    			temp.setQq(data.has("qq") ? data.getString("qq") : "");
					temp.setWeibo(data.has("weibo") ? data.getString("weibo"): "");
					temp.setCommunity(data.has("community") ? data.getString("community"): "");
					temp.setCommunity_id(data.has("community_id") ? data.getString("community_id"): "");
					if (data.has("gender")&& !RuleUtil.isNullOrEmpty(data.getString("gender"))) {
						temp.setGender(data.getBoolean("gender") ? 2: 1);
					}
					temp.setBirthday(data.has("birthday") ? data.getString("birthday"): "");

					MyDBManager.getInstance(context).saveOne(temp);
				}
			} catch (Exception e) {
			}
			// The obj is the server's gender value as a string, not the mapped 1/2 stored in the
			// model.
			Message _genderMsg = new Message();
			_genderMsg.what = 152;
			_genderMsg.obj = _resultgender;
			handler.sendMessage(_genderMsg);
		}
	
		//设置生日
		public void setMyBirth(String birth) {
			// Same pattern as setMyGender for the birthday: save the returned profile when the
			// reply has "birthday" and no err_code, then post 153 with the returned birthday or
			// null.
			String uid = Account.getUser_Id(context);
			String access_token = Account.getAccessToken(context);
			String actionUrl = "/interface/user/set";
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(actionUrl);
			arr.add(ActionType.GET);
			arr.add(APP_SECRET);
			arr.add(access_token);
			arr.add(birth);
			arr.add(uid);
			String signature = SignatureUtil.getSignature(arr);
			StringBuffer sb = new StringBuffer();
			sb.append(Config.getUrlHost());
			sb.append(actionUrl);
			sb.append("?access_token=");
			sb.append(access_token);
			sb.append("&signature=");
			sb.append(signature);
			sb.append("&birthday=");
			sb.append(SignatureUtil.encodeUtf8(birth));
			sb.append("&uid=");
			sb.append(uid);
			String result = HttpUtil.doHttpGet(sb.toString());
			String _birth = null;
			try {
				JSONObject data = new JSONObject(result);
				if (!data.has("err_code") &&data.has("birthday")){
					_birth = data.getString("birthday");
					UserModel temp = new UserModel();
	    			temp.setMyid(data.getString("id"));
	    			temp.setUserid(data.getString("id"));
	    			temp.setNickname(data.getString("nick_name"));
	    			
	    			temp.setMobile(data.has("mobile") ? data.getString("mobile") : "");
	    			
	    			temp.setStatus(data.getInt("status"));
	    			temp.setLevel(data.getInt("level"));
	    			temp.setCurrent_score(data.has("current_score") ? data.getInt("current_score") : 0);
	    			temp.setBirthday(data.has("birthday") ? data.getString("birthday") : "");
	    			
	    			temp.setFollows(data.has("follows") ? data.getString("follows") : "");
	    			temp.setWeixin(data.has("weixin") ? data.getString("weixin") : "");
	    			temp.setQq(data.has("qq") ? data.getString("qq") : "");
					temp.setWeibo(data.has("weibo") ? data.getString("weibo"): "");
					temp.setCommunity(data.has("community") ? data.getString("community"): "");
					temp.setCommunity_id(data.has("community_id") ? data.getString("community_id"): "");
					if (data.has("gender")&& !RuleUtil.isNullOrEmpty(data.getString("gender"))) {
						temp.setGender(data.getBoolean("gender") ? 2: 1);
					}
					temp.setBirthday(data.has("birthday") ? data.getString("birthday"): "");

					MyDBManager.getInstance(context).saveOne(temp);
				}
			} catch (Exception e) {
			}
			Message _birthMsg = new Message();
			_birthMsg.what = 153;
			_birthMsg.obj = _birth;
			handler.sendMessage(_birthMsg);
		}
	//发送文本消息
	public boolean sendMessageForText(MessageModel mm) {

		// Sends a stored MessageModel as text on the caller's thread and returns true only on
		// err_code 0. The message's local status becomes 1 or -1 and is written back through
		// MessageDBManager.
		String uid = Account.getUser_Id(context);
		String access_token = Account.getAccessToken(context);
		String content_type = "text";

		String actionUrl = "/interface/message/send";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.GET);
		arr.add(APP_SECRET);
		arr.add(access_token);
		arr.add(mm.getTarget());
		arr.add(mm.getContent());
		arr.add(content_type);
		arr.add(uid);
		// locid is the last signed value and is also sent in the query, tying the reply to the
		// local message.
		arr.add(mm.getLocid());
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&tid=");
		sb.append(mm.getTarget());
		sb.append("&c=");
		sb.append(SignatureUtil.encodeUtf8(mm.getContent()));
		sb.append("&ct=");
		sb.append(content_type);
		sb.append("&locid=");
		sb.append(mm.getLocid());
		sb.append("&uid=");
		sb.append(uid);
		String result = HttpUtil.doHttpGet(sb.toString());
		
	
		boolean bl = false;
		try {
			JSONObject data = new JSONObject(result);
			// Status is written only when the reply has err_code; an empty or unparsable reply
			// returns false and leaves the stored message unchanged.
			if (data != null && data.has("err_code")) {
				int err_code = data.getInt("err_code");
				if (err_code == 0) {
					bl = true;
		        	// On success the server's content replaces the local text when the reply
		        	// carries one.
		        	mm.setContent(data.has("content") ? data.getString("content"): mm.getContent());
				} else if (err_code == 9) {
    				logout(context);
				}
				mm.setMsg_status(bl ? 1 : -1);
				MessageDBManager.getInstance(context).updateMsg(mm);
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return bl;
	}
	/**
	 * Uploads a stored picture message asynchronously; the outcome is written to the message's
	 * status and posted as 154, except on transport failure, which only updates the status.
	 */
	public void sendMessageForPic(final MessageModel mm) {

		String uid = Account.getUser_Id(context);
		String access_token = Account.getAccessToken(context);
		String content_type = "pic";

		String actionUrl = "/interface/message/send";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.POST);
		arr.add(APP_SECRET);
		arr.add(access_token);
		arr.add(mm.getTarget());
		arr.add("");
		arr.add(content_type);
		arr.add(uid);
		arr.add(mm.getLocid());
		String signature = SignatureUtil.getSignature(arr);

		RequestParams params = new RequestParams();
		params.put("tid", mm.getTarget());
		params.put("c", "");
		params.put("ct", content_type);
		params.put("access_token", access_token);
		params.put("signature", signature);
		params.put("uid", uid);
		params.put("locid", mm.getLocid());
	
		try {
			params.put("file0", new File(mm.getContent().substring(mm.getContent().indexOf("file://")+"file://".length())));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String url = Config.getUrlHost() + actionUrl;
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new BaseJsonHttpResponseHandler<String>() {

			@Override
			protected String parseResponse(String rawJson, boolean isFailure)
					throws Throwable {
				return null;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					String rawResponse, String errorResponse) {

				// Transport failures mark the message -1 without posting to the handler.
				mm.setMsg_status(-1);
				MessageDBManager.getInstance(context).updateMsg(mm);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response,
					String parsedResponse) {
				
				JSONObject data;
				try {
					data = new JSONObject(response);
					// A reply without err_code leaves the message status unchanged and posts
					// nothing.
					if (data != null && data.has("err_code")) {
						int err_code = data.getInt("err_code");
						boolean bl = false;
						if (err_code == 0) {
							bl = true;
				        	mm.setContent(data.has("content") ? data.getString("content"): mm.getContent());
						} else if (err_code == 9) {
		    				logout(context);
						}
						mm.setMsg_status(bl ? 1 : -1);
						MessageDBManager.getInstance(context).updateMsg(mm);
						handler.sendEmptyMessage(154);
					}
				} catch (JSONException e) {
					// A body that fails to parse counts as a failed send and still posts 154.
					mm.setMsg_status(-1);
					MessageDBManager.getInstance(context).updateMsg(mm);
					handler.sendEmptyMessage(154);
				}
	        					
			}

		});

	}
	//发送真话消息
	public boolean sendMessageForTrueWord(MessageModel mm) {

		// Sends a "subject" message whose c parameter is the subject id and source is sent
		// alongside; returns true on err_code 0 and then posts 119 with arg1 1 if a handler
		// exists. Unlike the text variant it never writes the message's status.
		String uid = Account.getUser_Id(context);
		String access_token = Account.getAccessToken(context);
		String content_type = "subject";

		String actionUrl = "/interface/message/send";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.GET);
		arr.add(APP_SECRET);
		arr.add(access_token);
		arr.add(mm.getTarget());
		arr.add(mm.getSubjectId());
		arr.add(mm.getSource());
		arr.add(content_type);
		arr.add(uid);
		String signature = SignatureUtil.getSignature(arr);
		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&tid=");
		sb.append(mm.getTarget());
		sb.append("&c=");
		sb.append(mm.getSubjectId());
		sb.append("&ct=");
		sb.append(content_type);
		sb.append("&source=");
		sb.append(mm.getSource());
		sb.append("&uid=");
		sb.append(uid);
		String result = HttpUtil.doHttpGet(sb.toString());
		
	
		boolean bl = false;
		try {
			JSONObject data = new JSONObject(result);
			if (data != null && data.has("err_code")) {
				int err_code = data.getInt("err_code");
				if (err_code == 0) {
					bl = true;
		        	// The only null check on the handler in this class, so this method also works
		        	// for instances built without one.
		        	if(handler!=null){
		    			Message msg = handler.obtainMessage();
						msg.what = 119;
						msg.arg1 = 1;
						handler.sendMessage(msg);
		        	}
		        	
				} else if (err_code == 9) {
    				logout(context);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return bl;
	}
	
	/**
	 * Looks up several users at once on the caller's thread, sending the userIds string as given
	 * along with the current location. Each returned entry with user_type 1 is saved to
	 * UserDBManager, and 13 is posted when the array is not empty.
	 */
	public void findUserInfoByIds(String userIds){
		String access_token = Account.getAccessToken(context);
		String myLocation[] = Account.getLocation(context);
		String actionUrl = "/interface/users/info";
		ArrayList<String> arr = new ArrayList<String>();
		arr.add(actionUrl);
		arr.add(ActionType.GET);
		arr.add(APP_SECRET);
		arr.add(access_token);
		arr.add(userIds);
		arr.add(myLocation[0]);
		arr.add(myLocation[1]);
		String signature = SignatureUtil.getSignature(arr);

		StringBuffer sb = new StringBuffer();
		sb.append(Config.getUrlHost());
		sb.append(actionUrl);
		sb.append("?access_token=");
		sb.append(access_token);
		sb.append("&signature=");
		sb.append(signature);
		sb.append("&userIds=");
		sb.append(userIds);
		sb.append("&lat=");
		sb.append(myLocation[0]);
		sb.append("&lon=");
		sb.append(myLocation[1]);

		String result = HttpUtil.doHttpGet(sb.toString());
		if(result!=null){
			try{
				// An empty body or any "err_code" text skips parsing and posts nothing.
				if(!"".equals(result)&&!result.contains("err_code")){
					JSONArray array = new JSONArray(result);
					for (int i = 0; i < array.length(); i++) {
						JSONObject data = (JSONObject) array.get(i);
						// Only ordinary users are stored; other types in the array are ignored but
						// still count toward the non-empty check below.
						if (data.getInt("user_type") == 1) {
							UserModel mm = new UserModel();
							mm.setMyid(Account.getUser_Id(context));
							mm.setNickname(data.getString("nick_name"));
							mm.setUserid(data.getString("id"));
							mm.setBirthday(data.has("birthday") ? data.getString("birthday"): "");
							mm.setLevel(data.getInt("level"));
							mm.setAddress(data.has("address") ? data.getString("address")
									: "");
							mm.setMobile(data.has("mobile") ? data.getString("mobile") : "");
							mm.setScore(data.has("score") ? data.getString("score") : "");
							mm.setDevices(data.getString("devices"));
							mm.setLastword("");
							mm.setLasttime("");

							if (data.has("gender")
									&& !RuleUtil.isNullOrEmpty(data
											.getString("gender"))) {
								mm.setGender(data.getBoolean("gender") ? 2 : 1);
							}
		
							if (data.has("location")) {
								JSONArray location = new JSONArray(
										data.getString("location"));
								mm.setLat(location.length() > 1 ? location
										.getString(0) : "");
								mm.setLon(location.length() > 1 ? location
										.getString(1) : "");
							}

							// distance is stored only when present, computed for the lat and lon
							// sent in the query.
							if(data.has("distance")){
								mm.setDistance(data.getString("distance"));
							}

							// saveOne is used here, where getUserInfo uses doAddMessageUser for
							// the same kind of record.
							UserDBManager.getInstance(context).saveOne(mm);
						}
					}
				// Sent whenever the array has entries, even if none were of type 1; an exception
				// during any entry skips the message entirely.
				if(array.length()>0){
					handler.sendEmptyMessage(13);
				}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
	}
}
