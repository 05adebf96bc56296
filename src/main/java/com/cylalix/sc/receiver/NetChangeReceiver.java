/*
 * Passes on connectivity changes to the rest of the app as a "netchange" broadcast.
 */
package com.cylalix.sc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cylalix.sc.util.NetUtil;

/**
 * 网络状态改变广播
 */
public class NetChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast is sent only when NetUtil reports a usable network, and a loss of
        // connection sends nothing.
        if (NetUtil.checkNet(context)) {

            Intent i = new Intent();
            i.setAction("netchange");
            i.putExtra("type","OK");
            context.sendBroadcast(i);
        }

    }
}
