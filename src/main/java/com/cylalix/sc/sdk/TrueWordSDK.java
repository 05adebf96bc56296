/*
 * Wraps the truth-word HTTP endpoints as blocking calls that each build a signed GET URL, fetch it
 * through HttpUtil and map the JSON reply to a model. Every method follows the same steps: read
 * the access token (and usually the user id) from Account, put the action path, the GET action
 * type, a fixed key string and the query values into a list in that order, and pass the list to
 * SignatureUtil. It then appends host, path, token, signature and the other parameters to the URL.
 * Most error replies or parse failures give null or false. getPrivateMessageAd also saves or
 * clears a local HomeDBManager record.
 */
package com.cylalix.sc.sdk;

import android.content.Context;
import android.util.Log;

import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.HomeDBManager;
import com.cylalix.sc.model.ActionType;
import com.cylalix.sc.model.AdModel;
import com.cylalix.sc.model.MessageModel;
import com.cylalix.sc.model.RecommendEntity;
import com.cylalix.sc.model.TrueWordEntity;
import com.cylalix.sc.util.HttpUtil;
import com.cylalix.sc.util.SignatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: TrueWordSDK
 * @Description: 真心话sdk
 */
public class TrueWordSDK {
    /**
     * Lazily created shared instance; the class has no other fields, so callers gain nothing by
     * holding their own copy.
     */
    private static TrueWordSDK twsdk;

    private static final String TAG = "TrueWordSDK";

    /**
     * Creates the object on the first call and hands back that same object on every later call.
     */
    public static TrueWordSDK getInstance() {
        if (twsdk == null) {
            twsdk = new TrueWordSDK();
        }
        return twsdk;
    }

    /**
     * 获取私信广告，有广告时保存，无广告时删除本地记录
     * 
     * @param context
     * @return
     */
    public AdModel getPrivateMessageAd(Context context) {
        // Unlike the other requests, this one signs and sends no user id; the list holds only
        // path, action type, key string and token, in that order.
        String access_token = Account.getAccessToken(context);
        String actionUrl = "/interface/letter/ads";
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(actionUrl);
        arr.add(ActionType.GET);
        arr.add("PRIVATE_KEY_PLACEHOLDER");
        arr.add(access_token);
        // The signature depends on the exact order of entries in arr, so inserting or reordering a
        // value changes it.
        String signature = SignatureUtil.getSignature(arr);
        StringBuffer sb = new StringBuffer();
        sb.append(Config.getUrlHost());
        sb.append(actionUrl);
        sb.append("?access_token=");
        sb.append(access_token);
        sb.append("&signature=");
        sb.append(signature);
        String result = HttpUtil.doHttpGet(sb.toString());
        Log.d("UserSDK", "result-------------------->" + result);
        AdModel ad = null;
        try {
            // An empty reply, or any reply text containing err_code anywhere (a plain substring
            // search), skips parsing and leaves ad null.
            if (!"".equals(result) && result.indexOf("err_code") < 0) {
                JSONArray jsonArray = new JSONArray(result);
                // The model is created before the length check, so an empty array returns a blank,
                // non-null AdModel and also deletes the local record.
                ad = new AdModel();
                if (jsonArray.length() > 0) {
                    // Only the first element is read; with two ads of weight 3 and 9 in that
                    // order, the weight-3 ad is returned and stored.
                    JSONObject obj = (JSONObject) jsonArray.get(0);
                    ad.setTitle(obj.getString("title"));
                    ad.setPic_url(obj.getString("pic_url"));
                    ad.setDescription(obj.getString("description"));
                    ad.setLink_type(obj.getString("link_type"));
                    ad.setLink(obj.getString("link"));
                    ad.setAd_id(obj.getString("_id"));
                    // A missing key or a non-integer weight throws here, so the partly filled ad
                    // is still returned but nothing is saved or deleted locally.
                    ad.setWeight(obj.getInt("weight"));

                    // These fields are absent from the reply and get fixed values, so the stored
                    // record is tagged with the TRUE_WORD position.
                    ad.setSub_title("");
                    ad.setPosition("TRUE_WORD");
                    ad.setPosition_name("真心话");
                    ad.setDistance(0);
                    // Saving on a non-empty reply and deleting on an empty one keep the local
                    // record in step with the latest reply.
                    HomeDBManager.getInstance(context).saveTrueWord(ad);
                } else {
                    HomeDBManager.getInstance(context).delTrueWord();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ad;
    }

    /**
     * 真心话开始-》开始倒计时
     * 错误码620或621时只返回错误码
     * 
     * @param context
     * @return
     */
    public TrueWordEntity getStartInfo(Context context) {
        // Returns null on any parse failure or unhandled error code, a filled entity on success,
        // or an entity holding only err_code for 620 or 621.
        TrueWordEntity tw = null;
        String access_token = Account.getAccessToken(context);
        String uid = Account.getUser_Id(context);
        String actionUrl = "/interface/truthwords/start";
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(actionUrl);
        arr.add(ActionType.GET);
        arr.add("PRIVATE_KEY_PLACEHOLDER");
        arr.add(access_token);
        arr.add(uid);
        // uid is signed after the token, and in the URL it follows the signature.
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
        try {
            // Any exception, not only JSONException, is caught here, so a reply that is not a JSON
            // object simply yields null.
            JSONObject obj = new JSONObject(result);
            if (!obj.has("err_code")) {
                tw = new TrueWordEntity();
                tw.setStart_time(obj.getString("start_time"));
                tw.setEnd_time(obj.getString("end_time"));
                tw.setCountdown(obj.getInt("countdown"));
                // notice is optional and defaults to 0. start_time, end_time and countdown are
                // required: a missing one throws after tw is created, so a partly filled entity is
                // returned.
                tw.setNotice(obj.has("notice") ? obj.getInt("notice") : 0);
            } else if (obj.has("err_code") && (obj.getInt("err_code") == 620 || obj.getInt("err_code") == 621)) {
                tw = new TrueWordEntity();
                tw.setErr_code(obj.getInt("err_code"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tw;
    }

    /**
     * 真心话-》匹配中
     * 返回图片地址(pic_url)和推荐列表(recommend)
     * 
     * @param context
     * @return
     */
    public Map<String, Object> getMateLoadInfo(Context context) {
        // Returns a map with keys pic_url (String) and recommend (List of RecommendEntity), or
        // null when the reply has err_code or cannot be parsed.
        Map<String, Object> map = null;
        String access_token = Account.getAccessToken(context);
        String actionUrl = "/interface/truthwords/ready";
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(actionUrl);
        arr.add(ActionType.GET);
        arr.add("PRIVATE_KEY_PLACEHOLDER");
        arr.add(access_token);
        String signature = SignatureUtil.getSignature(arr);
        StringBuffer sb = new StringBuffer();
        sb.append(Config.getUrlHost());
        sb.append(actionUrl);
        sb.append("?access_token=");
        sb.append(access_token);
        sb.append("&signature=");
        sb.append(signature);
        String result = HttpUtil.doHttpGet(sb.toString());
        try {
            JSONObject obj = new JSONObject(result);
            if (!obj.has("err_code")) {
                map = new HashMap<String, Object>();
                map.put("pic_url", obj.getString("pic_url"));

                // getString turns a nested array into its JSON text, so reparsing it works whether
                // recommend arrives as an array or as a string holding one.
                JSONArray ja = new JSONArray(obj.getString("recommend"));
                List<RecommendEntity> recommend = new ArrayList<RecommendEntity>();
                // Each entry needs _id, content and title. A missing one throws, and the returned
                // map then holds pic_url but no recommend key.
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject objRecommend = (JSONObject) ja.get(i);
                    RecommendEntity temp = new RecommendEntity();
                    temp.setId(objRecommend.getString("_id"));
                    temp.setContent(objRecommend.getString("content"));
                    temp.setTitle(objRecommend.getString("title"));
                    recommend.add(temp);
                }
                // The list is put only after every entry parses, so callers see either all
                // recommendations or none.
                map.put("recommend", recommend);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 真心话-》匹配结果
     * 
     * @param context
     * @return
     */
    public MessageModel getMatch(Context context) {
        // Both targetId and subjectId are required. If subjectId is missing, the model is returned
        // with only the target set.
        MessageModel mm = null;
        String uid = Account.getUser_Id(context);
        String access_token = Account.getAccessToken(context);
        String actionUrl = "/interface/truthwords/match";
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(actionUrl);
        arr.add(ActionType.GET);
        arr.add("PRIVATE_KEY_PLACEHOLDER");
        arr.add(access_token);
        arr.add(uid);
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
        try {
            JSONObject obj = new JSONObject(result);
            if (!obj.has("err_code")) {
                mm = new MessageModel();
                mm.setTarget(obj.getString("targetId"));
                mm.setSubjectId(obj.getString("subjectId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mm;
    }

    /**
     * 获取真心话题目列表，每题包含id、question和answer选项
     * 
     * @param context
     * @param tid
     * @return
     */
    public List<TrueWordEntity> getQuestion(Context context, String tid) {
        List<TrueWordEntity> list = null;
        String uid = Account.getUser_Id(context);
        String access_token = Account.getAccessToken(context);
        String actionUrl = "/interface/truthwords/fetch";
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(actionUrl);
        arr.add(ActionType.GET);
        arr.add("PRIVATE_KEY_PLACEHOLDER");
        arr.add(access_token);
        arr.add(uid);
        // tid is signed last, after uid, and it is also the last query parameter in the URL.
        arr.add(tid);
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
        sb.append("&tid=");
        sb.append(tid);
        String result = HttpUtil.doHttpGet(sb.toString());
        try {
            // Same substring guard as the ad request: any occurrence of err_code in the reply
            // leaves list null.
            if (!"".equals(result) && result.indexOf("err_code") < 0) {
                JSONArray jsonArray = new JSONArray(result);
                // An empty array gives an empty, non-null list, which callers can tell apart from
                // the null error case.
                list = new ArrayList<TrueWordEntity>();
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        TrueWordEntity twe = new TrueWordEntity();
                        twe.setId(obj.getString("id"));
                        twe.setQuestion(obj.getString("question"));
                        List<String> listAns = new ArrayList<String>();
                        // For {"id":"7","question":"Q","answer":["a","b"]} this yields id 7,
                        // question Q and answers [a, b]. A non-string answer entry fails the cast
                        // with ClassCastException, which the JSONException handler does not catch.
                        JSONArray ans = new JSONArray(obj.getString("answer"));
                        for (int j = 0; j < ans.length(); j++) {
                            listAns.add((String) ans.get(j));
                        }
                        twe.setAnswer(listAns);
                        list.add(twe);
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 设置通知，err_code为0时返回true
     * 
     * @param context
     * @param notice
     * @return
     */
    public boolean setNotice(Context context, String notice) {
        // notice is sent exactly as given and signed after uid.
        boolean flag = false;
        String uid = Account.getUser_Id(context);
        String access_token = Account.getAccessToken(context);
        String actionUrl = "/interface/truthwords/notice";
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(actionUrl);
        arr.add(ActionType.GET);
        arr.add("PRIVATE_KEY_PLACEHOLDER");
        arr.add(access_token);
        arr.add(uid);
        arr.add(notice);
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
        sb.append("&notice=");
        sb.append(notice);
        String result = HttpUtil.doHttpGet(sb.toString());
        try {
            JSONObject obj = new JSONObject(result);
            // Success needs an explicit err_code of 0. A reply without err_code, or one that fails
            // to parse, returns false.
            if (obj.has("err_code") && obj.getInt("err_code") == 0) {
                flag = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }
}
