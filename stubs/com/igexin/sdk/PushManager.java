package com.igexin.sdk;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;

/**
 * Stands in for the Getui push SDK's com.igexin.sdk.PushManager (a push service: a plain
 * stand-in). initialize() gives this install a client id and sends the SDK's registration
 * broadcast (action "com.igexin.sdk.action.cylalix", int "action" 10002, String "clientid") to
 * the app; bindAlias() succeeds at once. Push payloads are that same broadcast with int
 * "action" 10001 and byte[] "payload", which a run sends itself.
 */
public class PushManager {
	private static final String ACTION = "com.igexin.sdk.action.cylalix";
	private static PushManager sInstance;

	/**
	 * Made afresh in each process, since nothing stores it, so the app sees a new client id after
	 * every restart.
	 */
	private final String mClientId = UUID.randomUUID().toString().replace("-", "");

	public static synchronized PushManager getInstance() {
		if (sInstance == null) {
			sInstance = new PushManager();
		}
		return sInstance;
	}

	public void initialize(Context context) {
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", mClientId);
		context.sendBroadcast(intent);
	}

	public boolean bindAlias(Context context, String alias) {
		return true;
	}
}
