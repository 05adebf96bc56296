/*
 * Receives broadcasts, but onReceive has an empty body, so each delivery does nothing.
 */
package com.cylalix.sc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机启动广播接收
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
