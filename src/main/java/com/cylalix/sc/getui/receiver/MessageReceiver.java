/*
 * Handles broadcasts from the Getui push SDK and branches on the integer "action" extra. For 10001
 * it decodes the byte payload as JSON and reads title, content, sid and key, each defaulting to an
 * empty string. If Config.isMessageServiceRunning is false, those fields go to StartIntentService;
 * otherwise a message with a non-empty sid is saved through MessageDBManager as a temporary
 * message. For 10002 it binds the user id from Account as the push alias and sets
 * Config.isGetuiPushRegister when binding succeeds.
 */
package com.cylalix.sc.getui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.cylalix.sc.configuration.Config;
import com.cylalix.sc.db.MessageDBManager;
import com.cylalix.sc.sdk.Account;
import com.cylalix.sc.service.StartIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个推广播接收器
 */
public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    // The bytes are decoded with the platform default charset.
                    String data = new String(payload);
                    try {
                        JSONObject jo = new JSONObject(data);
                        String title = "";
                        String content = "";
                        String sid = "";
                        String key = "";

                        // isNull is true both for a missing key and for a JSON null, so
                        // {"title":null} and {} both leave title as "".
                        if (!jo.isNull("title")) {
                            title = jo.getString("title");
                        }
                        if (!jo.isNull("content")) {
                            content = jo.getString("content");
                        }
                        if (!jo.isNull("sid")) {
                            sid = jo.getString("sid");
                        }
                        if (!jo.isNull("key")) {
                            key = jo.getString("key");
                        }

                        // The shared flag decides the route: hand the fields to the service, or
                        // store them directly.
                        if (!Config.isMessageServiceRunning) {

                            Intent startIntent = new Intent(context, StartIntentService.class);
                            startIntent.putExtra("title", title);
                            startIntent.putExtra("content", content);
                            startIntent.putExtra("sid", sid);
                            startIntent.putExtra("key", key);
                            context.startService(startIntent);
                        } else {
                            // While the service runs, a payload without a sid is neither started
                            // nor saved.
                            if (!"".equals(sid)) {
                                MessageDBManager.getInstance(context).saveTempMessage(sid, title, content);
                            }
                        }


                    } catch (JSONException e) {
                        // Malformed JSON is only printed, and nothing is started or saved.
                        e.printStackTrace();
                    }

                }

                break;

            case 10002:
                // 获取ClientID(CID)，并绑定别名
                String cid = bundle.getString("clientid");
                Boolean bindGexin = PushManager.getInstance().bindAlias(context, Account.getUser_Id(context));
                // Config.isGetuiPushRegister is only ever set to true here, never cleared.
                if (bindGexin) {
                    Log.d("GetuiSdkDemo", "bind alias ok");

                    Config.isGetuiPushRegister = true;

                }
                break;

            default:
                break;
        }
    }
}
