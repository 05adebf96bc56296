/*
 * Handles notification clicks by branching on the "action" extra, which may be webview, provider,
 * private or trueword. If a running task belongs to the app, it starts MainActivity with the
 * message's activity on top of it. Otherwise it starts the package's launch intent with the
 * message fields packed into a Bundle under Config.APP_NAME, and the Bundle overload of
 * getActionIntent can rebuild the target from that. getBundle and both getActionIntent overloads
 * repeat the same four-way mapping, so a new message type must be added to all three.
 */
package com.cylalix.sc.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cylalix.sc.activity.MainActivity;
import com.cylalix.sc.activity.MessageWebActivity;
import com.cylalix.sc.activity.ProviderMessageActivity;
import com.cylalix.sc.activity.TrueWordActivity;
import com.cylalix.sc.configuration.Config;

import java.util.List;

/**
 * 通知点击广播，根据app进程是否存活打开对应页面
 */
public class NotificationReceiver extends BroadcastReceiver {

    public static final String WEBVIEW_MESSAGE = "webview";
    public static final String PROVIDER_MESSAGE = "provider";
    public static final String PRIVATE_MESSAGE = "private";
    public static final String TRUEWORD_MESSAGE = "trueword";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        if (isRunningApp(context, Config.APPLICATION_ID)) {

            Log.d("NotificationReceiver", "the app process is alive");

            Intent appIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's Context is not an Activity.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent msgIntent = getActionIntent(context, intent);
            // The last intent in the array ends up on top, so the message screen opens with
            // MainActivity beneath it for back navigation.
            Intent[] intents = {appIntent, msgIntent};
            context.startActivities(intents);

        } else {

            Log.d("NotificationReceiver", "the app process is dead");

            // The launch intent starts the app from scratch, and the message fields ride along as
            // a nested Bundle.
            Intent initIntent = context.getPackageManager().getLaunchIntentForPackage(Config.APPLICATION_ID);
            initIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            initIntent.putExtra(Config.APP_NAME, getBundle(intent));
            context.startActivity(initIntent);
        }
    }

    /**
     * 获取传递参数
     *
     * @param intent
     * @return
     */
    public static Bundle getBundle(Intent intent) {

        // Copies the action plus only the fields its type uses; for example "provider" gives
        // {action, pid}, and a missing or unknown action gives an empty Bundle.
        String action = intent.getStringExtra("action");
        Bundle bundle = new Bundle();

        if (WEBVIEW_MESSAGE.equals(action)) {
            bundle.putString("action",WEBVIEW_MESSAGE);
            bundle.putString("title", intent.getStringExtra("title"));
            bundle.putString("url", intent.getStringExtra("url"));
            bundle.putString("pid", intent.getStringExtra("pid"));
        } else if (PROVIDER_MESSAGE.equals(action)) {
            bundle.putString("action",PROVIDER_MESSAGE);
            bundle.putString("pid",intent.getStringExtra("pid"));
        } else if (PRIVATE_MESSAGE.equals(action)) {
            bundle.putString("action",PRIVATE_MESSAGE);
            bundle.putString("targetId", intent.getStringExtra("targetId"));
        } else if (TRUEWORD_MESSAGE.equals(action)) {
            bundle.putString("action",TRUEWORD_MESSAGE);
        }

        return bundle;
    }

    /**
     * Maps the action to an activity and copies its extras; "private" also opens
     * ProviderMessageActivity but passes targetId instead of pid. For an action outside the four
     * constants, no class or extras are set.
     */
    public static Intent getActionIntent(Context context,Intent intent) {

        String msgType = intent.getStringExtra("action");
        Intent actionIntent = new Intent();

        if (WEBVIEW_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, MessageWebActivity.class);
            actionIntent.putExtra("title", intent.getStringExtra("title"));
            actionIntent.putExtra("url", intent.getStringExtra("url"));
            actionIntent.putExtra("pid", intent.getStringExtra("pid"));
        } else if (PROVIDER_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, ProviderMessageActivity.class);
            actionIntent.putExtra("pid", intent.getStringExtra("pid"));
        } else if (PRIVATE_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, ProviderMessageActivity.class);
            actionIntent.putExtra("targetId", intent.getStringExtra("targetId"));
        } else if (TRUEWORD_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, TrueWordActivity.class);
        }

        return actionIntent;
    }

    /**
     * Reads the keys that getBundle writes, so a Bundle from getBundle produces the same target
     * intent as the Intent overload.
     */
    public static Intent getActionIntent(Context context,Bundle bundle) {

        String msgType = bundle.getString("action");
        Intent actionIntent = new Intent();

        if (WEBVIEW_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, MessageWebActivity.class);
            actionIntent.putExtra("title", bundle.getString("title"));
            actionIntent.putExtra("url", bundle.getString("url"));
            actionIntent.putExtra("pid", bundle.getString("pid"));
        } else if (PROVIDER_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, ProviderMessageActivity.class);
            actionIntent.putExtra("pid", bundle.getString("pid"));
        } else if (PRIVATE_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, ProviderMessageActivity.class);
            actionIntent.putExtra("targetId", bundle.getString("targetId"));
        } else if (TRUEWORD_MESSAGE.equals(msgType)) {
            actionIntent.setClass(context, TrueWordActivity.class);
        }

        return actionIntent;
    }

    /**
     * 检查app是否存活
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isRunningApp(Context context, String packageName) {

        boolean isAppRunning = false;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 tasks that getRunningTasks returns are examined.
        List<ActivityManager.RunningTaskInfo> runningTaskList = am.getRunningTasks(100);

        for (ActivityManager.RunningTaskInfo task : runningTaskList) {
            // A task counts only if both its top and its base activity belong to the package.
            if (task.topActivity.getPackageName().equals(packageName) && task.baseActivity.getPackageName().equals(packageName)) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }
}
