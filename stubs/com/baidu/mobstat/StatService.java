// Stand-in for the Baidu mobile statistics SDK: records what the statistics service would receive (app key and
// channel, each event with its label and count, a started event or page with its duration once it ends) and logs
// each record under the tag "StatService". Start times are kept in the app's SharedPreferences.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

public class StatService {

    static final String TAG = "StatService";

    public static void setAppChannel(Context context, String appChannel, boolean saveChannel) {
        Log.i(TAG, "appChannel : " + appChannel + ", saveChannel : " + saveChannel);
    }

    public static void setAppKey(String appKey) {
        Log.i(TAG, "appKey : " + appKey);
    }

    public static void onEvent(Context context, String eventId, String label, int count) {
        Log.i(TAG, "event : " + eventId + ", label : " + label + ", count : " + count);
    }

    public static void onEventStart(Context context, String eventId, String label) {
        start(context, "event:" + eventId + ":" + label);
        Log.i(TAG, "eventStart : " + eventId + ", label : " + label);
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        Long duration = end(context, "event:" + eventId + ":" + label);
        if (duration != null) Log.i(TAG, "eventEnd : " + eventId + ", label : " + label + ", duration : " + duration);
    }

    public static void onEventDuration(Context context, String eventId, String label, long milliseconds) {
        Log.i(TAG, "eventDuration : " + eventId + ", label : " + label + ", duration : " + milliseconds);
    }

    public static void onPageStart(Context context, String pageName) {
        start(context, "page:" + pageName);
        Log.i(TAG, "pageStart : " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Long duration = end(context, "page:" + pageName);
        if (duration != null) Log.i(TAG, "pageEnd : " + pageName + ", duration : " + duration);
    }

    private static SharedPreferences starts(Context context) {
        return context.getSharedPreferences("mobstat_starts", Context.MODE_PRIVATE);
    }

    private static void start(Context context, String key) {
        starts(context).edit().putLong(key, SystemClock.elapsedRealtime()).apply();
    }

    /** The time since the start of key, which then ends; null when key was not started. */
    private static Long end(Context context, String key) {
        SharedPreferences starts = starts(context);
        if (!starts.contains(key)) return null;
        long duration = SystemClock.elapsedRealtime() - starts.getLong(key, 0);
        starts.edit().remove(key).apply();
        return duration;
    }
}
