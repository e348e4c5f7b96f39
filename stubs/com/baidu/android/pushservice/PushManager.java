// Stand-in for the Baidu push SDK's PushManager: keeps on the phone (the app's SharedPreferences) whether the app is
// bound, the ids it issued and the app's tags, and answers each request as the push service does, by a broadcast
// (PushMessageReceiver.ACTION, sent to the app's package) delivered on the main looper. No network.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class PushManager {

    /** The error code of a bind without an api key. */
    private static final int ERROR_NO_API_KEY = 10001;

    private static final Random RANDOM = new Random();

    public static void startWork(Context context, int loginType, String apiKey) {
        Intent answer = answer(context, "onBind");
        if (TextUtils.isEmpty(apiKey)) {
            send(context, answer.putExtra("errorCode", ERROR_NO_API_KEY));
            return;
        }
        SharedPreferences state = state(context);
        if (!state.contains("userId")) {
            // The ids are random numbers made on the phone and kept across binds, whereas the real
            // SDK gets appid, userId and channelId from the Baidu push server.
            state.edit().putString("appid", id()).putString("userId", id()).putString("channelId", id()).apply();
        }
        state.edit().putBoolean("bound", true).apply();
        send(context, answer.putExtra("appid", state.getString("appid", null))
                .putExtra("userId", state.getString("userId", null))
                .putExtra("channelId", state.getString("channelId", null)));
    }

    public static void stopWork(Context context) {
        state(context).edit().putBoolean("bound", false).apply();
        send(context, answer(context, "onUnbind"));
    }

    public static boolean isPushEnabled(Context context) {
        return state(context).getBoolean("bound", false);
    }

    public static void setTags(Context context, List<String> tags) {
        Set<String> kept = tags(context);
        kept.addAll(tags);
        saveTags(context, kept);
        // Every requested tag is reported as set, with an empty failTags list, whereas the real
        // service answers from its server and can name tags in failTags.
        send(context, answer(context, "onSetTags").putStringArrayListExtra("successTags", new ArrayList<>(tags))
                .putStringArrayListExtra("failTags", new ArrayList<String>()));
    }

    public static void delTags(Context context, List<String> tags) {
        Set<String> kept = tags(context);
        ArrayList<String> success = new ArrayList<>();
        ArrayList<String> fail = new ArrayList<>();
        for (String tag : tags) {
            (kept.remove(tag) ? success : fail).add(tag);
        }
        saveTags(context, kept);
        send(context, answer(context, "onDelTags").putStringArrayListExtra("successTags", success)
                .putStringArrayListExtra("failTags", fail));
    }

    public static void listTags(Context context) {
        send(context, answer(context, "onListTags").putStringArrayListExtra("tags", new ArrayList<>(tags(context))));
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
    }

    private static Set<String> tags(Context context) {
        return new LinkedHashSet<>(Arrays.asList(TextUtils.split(state(context).getString("tags", ""), ",")));
    }

    private static void saveTags(Context context, Set<String> tags) {
        state(context).edit().putString("tags", TextUtils.join(",", tags)).apply();
    }

    private static String id() {
        return String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static Intent answer(Context context, String method) {
        return new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName())
                .putExtra("method", method).putExtra("requestId", id());
    }

    private static void send(final Context context, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(intent));
    }
}
