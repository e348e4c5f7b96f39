/*
 * Turns the push service's callbacks into shared state. Each answer to bind, unbind or a tag
 * request copies its error code, and any ids or tags, into BaiduPush's static fields, then
 * releases that request's own semaphore. A notification click only stores a JSON copy of the
 * notification for a later read. The fields must be written before the release, because the
 * release is what lets the waiting side go on and read them.
 */
package cn.renvinex.cordova.plugins.baidupush;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's answers: stores the result fields that BaiduPush reads, then releases the matching
 * semaphore so that BaiduPush's waiting thread answers the page.
 */
public class MyPushMessageReceiver extends PushMessageReceiver {

    /**
     * Log tag used by every callback here.
     */
    String TAG = "Renvinex-MyPushMessageReceiver";

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        Log.d(TAG, "onBind errorCode : " + errorCode + ", userId : " + userId + ", channelId : " + channelId);
        // The error code is stored even on failure so the waiting side can answer with it.
        // BaiduPushTest expects 10001 from startWork once api_key is blanked.
        BaiduPush.RESULT_STARTWORK = errorCode;
        BaiduPush.USERID = userId;
        BaiduPush.CHANNELID = channelId;
        BaiduPush.SEM_STARTWORK.release();
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        Log.d(TAG, "onUnbind errorCode : " + errorCode);
        BaiduPush.RESULT_STOPWORK = errorCode;
        BaiduPush.SEM_STOPWORK.release();
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        Log.d(TAG, "onSetTags errorCode : " + errorCode + ", successTags : " + successTags + ", failTags : " + failTags);
        BaiduPush.RESULT_SETTAGS = errorCode;
        BaiduPush.SEM_SETTAGS.release();
    }

    @Override
    public void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId) {
        Log.d(TAG, "onDelTags errorCode : " + errorCode + ", successTags : " + successTags + ", failTags : " + failTags);
        BaiduPush.RESULT_DELTAGS = errorCode;
        BaiduPush.SEM_DELTAGS.release();
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        Log.d(TAG, "onListTags errorCode : " + errorCode + ", tags : " + tags);
        BaiduPush.RESULT_LISTTAGS = errorCode;
        // The list is stored as passed in. BaiduPushTest sees its text, such as "[a, b]", as the
        // listTags answer.
        BaiduPush.TAGS = tags;
        BaiduPush.SEM_LISTTAGS.release();
    }

    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        Log.d(TAG, "onNotificationClicked title : " + title + ", description : " + description);
        // Releases no semaphore: the object waits in notificationJsonData, and BaiduPushTest shows
        // the next getNotificationData firing it to the page once. A null argument leaves its key
        // out, since JSONObject.put with a null value removes the name.
        JSONObject notification = new JSONObject();
        try {
            notification.put("title", title);
            notification.put("description", description);
            notification.put("customContentString", customContentString);
        } catch (JSONException e) {
            // On a JSONException the partly filled object is still stored below.
            e.printStackTrace();
        }
        BaiduPush.notificationJsonData = notification;
    }
}
