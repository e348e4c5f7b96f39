// Stand-in for the Baidu push SDK's PushMessageReceiver: turns the push service's broadcasts (ACTION, with the extra
// "method" naming the callback) into its callbacks. A clicked notification is the broadcast ACTION, sent to the
// app's package, with method "onNotificationClicked" and the string extras title, description, customContentString.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.baidu.android.pushservice.action.MESSAGE";

    @Override
    public final void onReceive(Context context, Intent intent) {
        int errorCode = intent.getIntExtra("errorCode", 0);
        String requestId = intent.getStringExtra("requestId");
        // This stub dispatches on its own "method" extra and ignores any other value, and it has
        // no onMessage callback for pass-through messages, which the real SDK's receiver declares.
        switch (String.valueOf(intent.getStringExtra("method"))) {
            case "onBind":
                onBind(context, errorCode, intent.getStringExtra("appid"), intent.getStringExtra("userId"),
                        intent.getStringExtra("channelId"), requestId);
                break;
            case "onUnbind":
                onUnbind(context, errorCode, requestId);
                break;
            case "onSetTags":
                onSetTags(context, errorCode, intent.getStringArrayListExtra("successTags"),
                        intent.getStringArrayListExtra("failTags"), requestId);
                break;
            case "onDelTags":
                onDelTags(context, errorCode, intent.getStringArrayListExtra("successTags"),
                        intent.getStringArrayListExtra("failTags"), requestId);
                break;
            case "onListTags":
                onListTags(context, errorCode, intent.getStringArrayListExtra("tags"), requestId);
                break;
            case "onNotificationClicked":
                onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                        intent.getStringExtra("customContentString"));
                break;
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
            String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags,
            String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onNotificationClicked(Context context, String title, String description,
            String customContentString);
}
