/*
 * Bridges JavaScript calls to the Baidu PushManager and turns its asynchronous replies into
 * Cordova callbacks. For startWork, stopWork, setTags, delTags and listTags, execute sends the
 * PushManager request and starts a thread that blocks on the matching static semaphore, then reads
 * the matching static RESULT_ field, plus USERID and CHANNELID or TAGS, to answer the callback.
 * Whatever releases a semaphore must therefore write those fields first. Notification payloads
 * kept in notificationJsonData reach the page as a document event through requestcallback, which
 * relies on the static instance set by the constructor.
 */
package cn.renvinex.cordova.plugins.baidupush;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPush extends CordovaPlugin {

    String TAG = "Renvinex-BaiduPush";

    /**
     * Each semaphore starts with zero permits, so every acquire blocks until a release; one
     * release wakes one waiting thread, so two overlapping startWork calls need two releases.
     */
    public static Semaphore SEM_STARTWORK = new Semaphore(0, false);
    public static Semaphore SEM_STOPWORK = new Semaphore(0, false);
    public static Semaphore SEM_SETTAGS = new Semaphore(0, false);
    public static Semaphore SEM_DELTAGS = new Semaphore(0, false);
    public static Semaphore SEM_LISTTAGS = new Semaphore(0, false);

    /**
     * Read by the waiting threads only after their acquire returns; 0 (SUCCEED) means success and
     * any other value is passed to the callback's error unchanged.
     */
    public static int RESULT_STARTWORK;
    public static int RESULT_STOPWORK;
    public static int RESULT_SETTAGS;
    public static int RESULT_DELTAGS;
    public static int RESULT_LISTTAGS;

    public static String USERID;
    public static String CHANNELID;

    /**
     * Must be non-null whenever SEM_LISTTAGS is released with RESULT_LISTTAGS at 0, because the
     * listTags thread calls TAGS.toString().
     */
    static List<String> TAGS = null;
    /**
     * Pending notification payload; getNotificationData sends it once and then clears it.
     */
    public static JSONObject notificationJsonData = null;

    /**
     * These are constant expressions, which lets them serve as case labels in the waiting threads'
     * switch statements.
     */
    private final int SUCCEED = 0;
    private final int ERROR = -1;

    /**
     * Shared by every startWork call on this instance; each success overwrites userId and
     * channelId and then passes this same object to the callback.
     */
    JSONObject jsonId = new JSONObject();

    /**
     * Holds the most recently constructed BaiduPush, so requestcallback reaches that plugin's
     * webView; while it is null, requestcallback does nothing.
     */
    private static BaiduPush instance;
    public BaiduPush(){
        super();
        instance = this;
        System.out.println("PushService 构造函数");
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "init");
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        Log.d(TAG, "action : " + action);

        if ("startWork".equals(action)) {

            Log.d(TAG, "apiKey : " + Utils.getMetaValue(this.cordova.getActivity(), "api_key"));

            // login type 0: bind with the API key
            PushManager.startWork(this.cordova.getActivity(), 0, Utils.getMetaValue(this.cordova.getActivity(), "api_key"));

            // The wait runs on its own thread so execute can return true at once, while the
            // callback is answered later from this thread.
            Thread threadWaitOnBind = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v("Renvinex-MyPushMessageReceiver-startWork", "SEM_STARTWORK.acquire();");
                        // Blocks until a permit is released; RESULT_STARTWORK, USERID and
                        // CHANNELID are read only after this returns.
                        SEM_STARTWORK.acquire();

                        switch (RESULT_STARTWORK) {
                            case SUCCEED:
                                Log.d(TAG, "userId : " + USERID + "channelId : " + CHANNELID);
                                jsonId.put("userId", USERID);
                                jsonId.put("channelId", CHANNELID);
                                callbackContext.success(jsonId);
                                break;
                            default:
                                Log.e("Renvinex-BaiduPush-startWork", "error : " + RESULT_STARTWORK);
                                callbackContext.error(RESULT_STARTWORK);
                                break;
                        }
                    } catch (InterruptedException e) {
                        // If interrupted while waiting, only the stack trace is printed and the
                        // JavaScript callback is never answered.
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            threadWaitOnBind.start();

        } else if ("stopWork".equals(action)) {
            // Unlike the tag actions, startWork and stopWork are sent without checking
            // isPushEnabled, so their threads always wait.
            PushManager.stopWork(this.cordova.getActivity());

            Thread threadWaitOnUnbind = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v("Renvinex-MyPushMessageReceiver-stopWork", "SEM_STOPWORK.acquire();");

                        SEM_STOPWORK.acquire();

                        switch (RESULT_STOPWORK) {
                            case SUCCEED:
                                callbackContext.success();
                                break;
                            default:
                                Log.e("Renvinex-BaiduPush-stopWork", "error : " + RESULT_STOPWORK);
                                callbackContext.error(RESULT_STOPWORK);
                                break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            threadWaitOnUnbind.start();
        } else if ("setTags".equals(action)) {
            // A missing first argument throws JSONException from execute here, before any request
            // is sent or thread built.
            Log.d("Renvinex-setTags", "Tags : " + args.getString(0));
            final List<String> tags = Utils.getTagsList(args.getString(0));

            Thread threadWaitOnSetTags = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v("Renvinex-MyPushMessageReceiver-onSetTags", "SEM_SETTAGS.acquire();");

                        SEM_SETTAGS.acquire();

                        switch (RESULT_SETTAGS) {
                            case SUCCEED:
                                callbackContext.success();
                                break;
                            default:
                                Log.e("Renvinex-BaiduPush-setTags", "error : " + RESULT_SETTAGS);
                                callbackContext.error(RESULT_SETTAGS);
                                break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The waiting thread starts only when push is enabled. Otherwise the callback gets ERROR
            // at once.
            if (PushManager.isPushEnabled(this.cordova.getActivity())) {
                PushManager.setTags(this.cordova.getActivity(), tags);

                threadWaitOnSetTags.start();
            } else {
                callbackContext.error(ERROR);
            }

        } else if ("delTags".equals(action)) {
            Log.d("Renvinex-delTags", "Tags : " + args.getString(0));
            final List<String> tags = Utils.getTagsList(args.getString(0));

            Thread threadWaitOnDelTags = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v("Renvinex-MyPushMessageReceiver-onDelTags", "SEM_DELTAGS.acquire();");

                        SEM_DELTAGS.acquire();

                        switch (RESULT_DELTAGS) {
                            case SUCCEED:
                                callbackContext.success();
                                break;
                            default:
                                Log.e("Renvinex-BaiduPush-setTags", "error : " + RESULT_DELTAGS);
                                callbackContext.error(RESULT_DELTAGS);
                                break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same guard as setTags: with push disabled, no request is sent, no thread waits and
            // the callback gets ERROR (-1).
            if (PushManager.isPushEnabled(this.cordova.getActivity())) {
                PushManager.delTags(this.cordova.getActivity(), tags);

                threadWaitOnDelTags.start();
            } else {
                callbackContext.error(ERROR);
            }
        } else if ("listTags".equals(action)) {

            Thread threadWaitOnListTags = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.v("Renvinex-MyPushMessageReceiver-onListTags", "SEM_LISTTAGS.acquire();");

                        SEM_LISTTAGS.acquire();

                        switch (RESULT_LISTTAGS) {
                            case SUCCEED:
                                Log.d("Renvinex-listTags", "Tags : " + TAGS.toString());
                                // The tags go back as the list's toString text, for example "[a,
                                // b]", not as a JSON array.
                                callbackContext.success(TAGS.toString());
                                break;
                            default:
                                Log.e("Renvinex-BaiduPush-setTags", "error : " + RESULT_LISTTAGS);
                                callbackContext.error(RESULT_LISTTAGS);
                                break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

            if (PushManager.isPushEnabled(this.cordova.getActivity())) {
                PushManager.listTags(this.cordova.getActivity());

                threadWaitOnListTags.start();
            } else {
                callbackContext.error(ERROR);
            }
        } else if ("getNotificationData".equals(action)) {
            // Clearing after sending means a second call finds null and fires no event; success is
            // returned either way without the payload, which reaches the page only through the
            // document event.
            if (notificationJsonData != null) {
                requestcallback(notificationJsonData);
                notificationJsonData = null;
            }
            callbackContext.success();
        } else if ("clearNotification".equals(action)){
            //清除所有通知栏信息
            Activity activity = this.cordova.getActivity();
            NotificationManager notificationManager =
                    (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes every notification this app has shown, not only those from push
            // messages.
            notificationManager.cancelAll();
            callbackContext.success();
        } else {
            Log.e("Renvinex-BaiduPush", "ERROR : " + ERROR);
            callbackContext.error(ERROR);
            // Unknown actions get ERROR (-1) and false, which Cordova treats as an action it could
            // not handle.
            return false;
        }
        return true;
    }

    /**
     * Wraps json under the key "pushBackData" and fires the "baidupush.requestcallback" document
     * event in the page; for json {"a":1} the script is
     * cordova.fireDocumentEvent('baidupush.requestcallback',{"pushBackData":{"a":1}}).
     */
    static void requestcallback(JSONObject json) {
        if (instance != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("pushBackData", json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // %s uses JSONObject.toString, which gives JSON text that is also a valid JavaScript
            // object literal inside the script.
            String jsEvent = String.format("cordova.fireDocumentEvent('baidupush.requestcallback',%s)", obj);
            instance.webView.sendJavascript(jsEvent);
        }
    }
}
