/*
 * Forwards JavaScript calls to the Baidu StatService: one action sets the app key and channel, and
 * the rest report events, timed events and page views for the current activity. execute reads
 * positional arguments from the JSONArray, calls the matching StatService method and answers the
 * callback with success, or with ABSENT for an unknown action name. DEBUG is shared state set by
 * the "initialization" action, so logging of later calls depends on that call having run.
 */
package cn.renvinex.cordova.plugins.baidumobstat;

import android.util.Log;

import com.baidu.mobstat.StatService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova bridge to the Baidu mobile statistics service.
 */
public class BaiduMobStat extends CordovaPlugin {

    String TAG = "Renvinex-BaiduMobStat";
    /**
     * Starts false, so nothing is logged until "initialization" sets it from its third argument.
     */
    boolean DEBUG = false;
    /**
     * Error code sent to the callback when the action name matches no branch.
     */
    private static final int ABSENT = -1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Uses DEBUG as it was before this call, so the "initialization" action itself is only
        // logged if an earlier initialization turned debugging on.
        if(DEBUG) Log.d(TAG, "action : " + action);

        if (action.equals("initialization")) {
            // getString and getBoolean throw JSONException when an argument is missing, so execute
            // exits without answering the callback.
            String appKey = args.getString(0);
            String appChannel = args.getString(1);
            DEBUG = args.getBoolean(2);

            // An empty channel is still passed on, but with the flag false; any non-empty channel,
            // such as "store", is passed with true.
            if (!appChannel.equals("")) {
                StatService.setAppChannel(this.cordova.getActivity(), appChannel, true);
            } else {
                StatService.setAppChannel(this.cordova.getActivity(), "", false);
            }
            StatService.setAppKey(appKey);
            callbackContext.success();

            if(DEBUG) Log.d(TAG, "appKey : " + appKey + ", appChannel : " + appChannel);

        }  else if (action.equals("event")) {
            String eventId = args.getString(0);
            String label = args.getString(1);

            // Every "event" call reports a single occurrence, because the count argument is fixed
            // at 1.
            StatService.onEvent(this.cordova.getActivity(), eventId, label, 1);

            if(DEBUG) Log.d(TAG, "event, eventId : " + eventId + ", label : " + label);

            callbackContext.success();
        } else if (action.equals("eventStart")) {
            String eventId = args.getString(0);
            String label = args.getString(1);

            // This class keeps no timing state; start and end reach StatService as separate calls
            // carrying the same eventId and label.
            StatService.onEventStart(this.cordova.getActivity(), eventId, label);

            if(DEBUG) Log.d(TAG, "eventStart, eventId : " + eventId + ", label : " + label);

            callbackContext.success();
        } else if (action.equals("eventEnd")) {
            String eventId = args.getString(0);
            String label = args.getString(1);

            StatService.onEventEnd(this.cordova.getActivity(), eventId, label);

            if(DEBUG) Log.d(TAG, "eventEnd, eventId : " + eventId + ", label : " + label);

            callbackContext.success();
        } else if (action.equals("eventDuration")) {
            String eventId = args.getString(0);
            String label = args.getString(1);
            // getInt throws JSONException if the third argument is missing or cannot be read as a
            // number.
            int milliseconds = args.getInt(2);

            StatService.onEventDuration(this.cordova.getActivity(), eventId, label, milliseconds);

            if(DEBUG) Log.d(TAG, "eventDuration, eventId : " + eventId + ", label : " + label + ", milliseconds : " + milliseconds);

            callbackContext.success();
        }else if (action.equals("pageStart")) {
            String pageName = args.getString(0);

            StatService.onPageStart(this.cordova.getActivity(), pageName);

            if(DEBUG) Log.d(TAG, "pageStart : " + pageName);

            callbackContext.success();
        } else if (action.equals("pageEnd")) {
            String pageName = args.getString(0);

            StatService.onPageEnd(this.cordova.getActivity(), pageName);

            if(DEBUG) Log.d(TAG, "pageEnd : " + pageName);

            callbackContext.success();
        } else {
            if(DEBUG) Log.e(TAG, "action absent");
            // Returning false after sending the error tells Cordova the action was not handled.
            callbackContext.error(ABSENT);
            return false;
        }
        return true;
    }

    /**
     * Called when the activity is paused.
     *
     * @param multitasking        Flag indicating if multitasking is turned on for app
     */
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    /**
     * Called when the activity will start interacting with the user.
     * @param multitasking        Flag indicating if multitasking is turned on for app
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }
}
