/*
 * Exposes a device SDK to a Cordova app: execute dispatches each action name, turns its JSON
 * arguments into static state or SDK calls, and answers through the CallbackContext. SDK results
 * come back asynchronously through listener objects. Most actions therefore start a worker thread
 * that blocks on a static semaphore and then reads the matching static RESULT field to choose
 * success or error. The expected call order is userLoginAnonymous first (it stores the uid and
 * token and creates XPGSDK), then readInfo or setSSID to request the bound devices, then
 * selectDevice to set XPGWIFIDEVICE before bindDevice, unbindDevice or writeJson. All shared state
 * is static, so every plugin instance sees the same values.
 */
package cn.renvinex.cordova.plugins.xpgdevice;

import android.os.SystemClock;
import android.util.Log;

import com.xtremeprog.xpgconnect.XPGWifiDevice;
import com.xtremeprog.xpgconnect.XPGWifiSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPGDevice extends CordovaPlugin
{
    /**
     * Code meaning success in every RESULT field; any other code is passed to the app as the error
     * value, while ERROR is the local failure code sent when a check in this class fails.
     */
    private final int SUCCEED = 0;
    private final int ERROR = -1;
    /**
     * Key of the nested parameter object that writeJson puts into value commands.
     */
    private final String KEY_ACTION = "entity0";

    // 必填，登陆成功后才可获得的信息
    public static String HIDEUID = "";
    public static String HIDETOKEN = "";

    /**
     * Device list read by readInfo, selectDevice and deviceLogin; this class only reads it and
     * never adds to it.
     */
    public static List<XPGWifiDevice> DEVICESLIST = new ArrayList<XPGWifiDevice>();

    /**
     * The selected device; only the selectDevice action assigns it, and bindDevice, unbindDevice
     * and writeJson use it directly, so a device must be selected first.
     */
    public static XPGWifiDevice XPGWIFIDEVICE = null;

    /**
     * Bound state from the latest bound-device list reply; bind and unbind read it after
     * SEM_ISBIND to confirm that the change took effect.
     */
    public static boolean ISBIND;
    /**
     * For every RESULT field, 0 (SUCCEED) means success and any other value is sent to the app
     * unchanged as the error.
     */
    public static int RESULT_BIND;
    public static int RESULT_UNBIND;
    public static int RESULT_USERLOGIN;
    public static int RESULT_SETSSID;
    public static int RESULT_DIDLOGIN;
    public static int RESULT_RECEIVEDATA;
    public static int RESULT_GETHARDWAREINFO;

    /**
     * Hardware values keyed by the XPGWifiDevice hardware key constants; makeHardwareInfo reads it
     * after SEM_GETHARDWAREINFO has been acquired.
     */
    public static ConcurrentHashMap<String, String> HARDWAREINFO;

    /**
     * Data from the last device reply, sent as it is when a writeJson succeeds.
     */
    public static JSONObject RECEIVEDATA = new JSONObject();

    public static Map<String, Object> mapHardwareInfo = new HashMap<String, Object>();

    /**
     * Every semaphore starts with zero permits, so each acquire blocks until a matching release.
     * Whoever releases SEM_X must store RESULT_X (or ISBIND, HARDWAREINFO, RECEIVEDATA) first,
     * because the waiting thread reads that static field right after it gets the permit. A release
     * that comes before the wait is kept, so each request drains its semaphore before it is sent:
     * an old permit would let the waiter read an old result at once.
     */
    public static Semaphore SEM_BIND = new Semaphore(0, true);
    public static Semaphore SEM_UNBIND = new Semaphore(0, true);
    public static Semaphore SEM_USERLOGIN = new Semaphore(0, false);
    public static Semaphore SEM_SETSSID = new Semaphore(0, false);
    public static Semaphore SEM_ISBIND = new Semaphore(0, true);
    public static Semaphore SEM_DIDLOGIN = new Semaphore(0, false);
    public static Semaphore SEM_RECEIVEDATA = new Semaphore(0, false);
    public static Semaphore SEM_GETHARDWAREINFO = new Semaphore(0, false);

    /**
     * Shared SDK instance, set only by userLoginAnonymous and null until then, so every other
     * action that calls XPGSDK needs that action to have run first.
     */
    public static XPGWifiSDK XPGSDK;

    /**
     * Instance field, unlike the static state, so the record of which MACs deviceLogin already
     * tried is kept per plugin instance.
     */
    Map<String, Object> mapLoginFlag = new HashMap<String, Object>();

    public JSONObject DEVICEINFO = new JSONObject();


    /**
     * Returns true for every known action, even one that answers with an error, and false only for
     * an unknown action. The answer is sent on the CallbackContext, either here on the calling
     * thread or later from a worker thread. Error answers carry an int: ERROR (-1) for local
     * checks, or the SDK's non-zero result code.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("Renvinex-XPGDevice---------------", "action : " + action);

        if ("userLoginAnonymous".equals(action)) {
            HIDEUID = args.getString(0);
            HIDETOKEN = args.getString(1);
            String appId = args.getString(2);
            boolean debug = args.getBoolean(3);

            try {
                // A failed asset copy is only logged, and SDK start-up goes on regardless.
                AssertsUtils.copyAllAssertToCacheFolder(cordova.getActivity());   //copy assert folder to cache folder
            } catch (IOException e) {
                e.printStackTrace();
            }

            // 初始化SDK
            XPGWifiSDK.sharedInstance().startWithAppID(cordova.getActivity(), appId);
            // 设置日志记录等级
            XPGWifiSDK.sharedInstance().setLogLevel(XPGWifiSDK.XPGWifiLogLevel.XPGWifiLogLevelAll, "GoKitDemo.log", debug);

            XPGSDK = XPGWifiSDK.sharedInstance();
            // 添加回调监听类
            XPGSDK.setListener(new XPGWifiSDKListener());

            Log.d("Renvinex-XPGDevice---------------", "HIDEUID : " + HIDEUID);

            // Success depends only on the uid argument being non-empty, not on SDK start-up; for
            // example, uid "" answers error(-1) even though the SDK was started and its listener
            // set.
            if (!"".equals(HIDEUID)) {
                callbackContext.success();
            } else {
                callbackContext.error(ERROR);
            }
        }
        // 配网操作
        else if ("setSSID".equals(action)) {
            String mode = args.getString(0);
            String ssid = args.getString(1);
            String password = args.getString(2);
            Log.d("Renvinex-XPGDevice-SetSSID", "mode : " + mode + ", ssid : " + ssid);
            // Any other mode string starts no configuration and answers ERROR at once.
            SEM_SETSSID.drainPermits();
            if ("SoftAP".equals(mode)) {
                // The two branches differ only in the configure mode; the value 60 is passed to
                // the SDK unchanged.
                XPGSDK.setDeviceWifi(ssid, password, XPGWifiSDK.XPGWifiConfigureMode.XPGWifiConfigureModeSoftAP, 60);     // 配网模式
            } else if ("AirLink".equals(mode)) {
                XPGSDK.setDeviceWifi(ssid, password, XPGWifiSDK.XPGWifiConfigureMode.XPGWifiConfigureModeAirLink, 60);     // 配网模式
            } else {
                callbackContext.error(ERROR);
                return true;
            }

            // 开启子线程，等待 SDK 回调
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Log.v("Renvinex-SDK-didSetDeviceWifi", "SEM_SETSSID.acquire();");
                        // Blocks this worker thread, not the Cordova thread, until the permit is
                        // released; acquire has no timeout, so without a release the call is never
                        // answered.
                        SEM_SETSSID.acquire();

                        // 根据 SDK 回调结果反馈给APP
                        switch (RESULT_SETSSID) {
                            case SUCCEED:
                                callbackContext.success();
                                break;

                            default: {
                                Log.e("Renvinex-XPGDevice-setSSID", "error : " + RESULT_SETSSID);
                                callbackContext.error(RESULT_SETSSID);
                            }
                        }
                        // After answering, whatever the result, it asks the SDK for the bound
                        // device list again; nothing here waits for that reply.
                        XPGSDK.getBoundDevices(HIDEUID, HIDETOKEN, "YOUR_PRODUCT_KEY");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // 选择设备，登陆设备
        else if ("selectDevice".equals(action)) {
            // The mac is upper-cased before matching, and selectDevice compares it with
            // String.equals, so it must equal the device's own MAC string exactly in that case.
            final String mac = args.getString(0).toUpperCase();
            String did = args.getString(1);
            Log.d("Renvinex-XPGDevice-selectDevice", "mac : " + mac + "; did : " + did);

            // 根据 mac 和 did 匹配需要操作的设备
            XPGWifiDevice selectXPG = selectDevice(mac, did);

            // 判断查询结果
            if(selectXPG != null) {
                // Stored before any login so that the worker thread below, and later bindDevice,
                // unbindDevice and writeJson calls, all act on this device.
                XPGWIFIDEVICE = selectXPG;
                // 判断设备是否绑定、是否在线、是否需要登陆，如果是则登陆设备
                if(XPGWIFIDEVICE.isBind(HIDEUID) && !XPGWIFIDEVICE.isConnected() && XPGWIFIDEVICE.isOnline()) {
                    Log.d("Renvinex-XPGDevice-selectDevice", "Mac为" + XPGWIFIDEVICE.getMacAddress() + "的设备未登陆，正在登陆...");
                    SEM_DIDLOGIN.drainPermits();
                    XPGWIFIDEVICE.login(HIDEUID, HIDETOKEN);

                    // 开启子线程，等待SDK回调
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // 等待SDK回调
                                SEM_DIDLOGIN.acquire();
                                Log.v("Renvinex-XPGDevice-selectDevice", "SEM_DIDLOGIN.acquire();");

                                // 根据SDK回调结果反馈给APP
                                switch (RESULT_DIDLOGIN) {
                                    // Three outcomes reach the app from here: hardware JSON when
                                    // logged in on the LAN, a bare success when logged in off the
                                    // LAN, or the SDK's error code.
                                    case SUCCEED:
                                        Log.i("Renvinex-XPGDevice-selectDevice", "succeed : " + RESULT_DIDLOGIN + "， 登陆成功");
                                        // 判断设备是否处于局域网
                                        if (XPGWIFIDEVICE.isLAN()) {
                                            // 获取设备的硬件信息，此方法只有处于局域网时才有效
                                            SEM_GETHARDWAREINFO.drainPermits();
                                            XPGWIFIDEVICE.getHardwareInfo();

                                            // 等待SDK回调
                                            SEM_GETHARDWAREINFO.acquire();
                                            Log.v("Renvinex-XPGDevice-getHardwareInfo", "SEM_GETHARDWAREINFO.acquire();");

                                            // RESULT_GETHARDWAREINFO and HARDWAREINFO are read
                                            // only after the permit, so they belong to this
                                            // request; on success the answer is the full device
                                            // description built by makeHardwareInfo.
                                            if (RESULT_GETHARDWAREINFO == SUCCEED) {
                                                try {
                                                    Log.i("Renvinex-XPGDevice-selectDevice", "succeed : " + RESULT_GETHARDWAREINFO + "， 获取设备硬件信息成功");
                                                    callbackContext.success(makeHardwareInfo(XPGWIFIDEVICE, HARDWAREINFO));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                Log.e("Renvinex-XPGDevice-selectDevice", "error : " + RESULT_GETHARDWAREINFO + "， 不在局域网，获取不到设备硬件信息");
                                                callbackContext.error(RESULT_GETHARDWAREINFO);
                                            }
                                        } else {
                                            // The login succeeded; hardware info is only to be had on the LAN.
                                            Log.i("Renvinex-XPGDevice-selectDevice", "succeed : " + RESULT_DIDLOGIN + "， 不在局域网");
                                            callbackContext.success();
                                        }
                                        break;

                                    default:
                                        Log.e("Renvinex-XPGDevice-selectDevice", "error : " + RESULT_DIDLOGIN + "， 登陆失败");
                                        callbackContext.error(RESULT_DIDLOGIN);
                                        break;
                                }

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();     // 开启子线程
                } else {
                    // No login is needed: the device is selected as it is.
                    callbackContext.success();
                }
            } else {
                Log.e("Renvinex-XPGDevice-selectDevice", "error : " + ERROR);
                // No device in DEVICESLIST matched both mac and did, so XPGWIFIDEVICE keeps its
                // previous value.
                callbackContext.error(ERROR);
            }
        }
        // 用户绑定设备
        else if ("bindDevice".equals(action)) {
            // 绑定设备请先选择设备
            Log.d("Renvinex-XPGDevice-bindDevice", "mac ：" + XPGWIFIDEVICE.getMacAddress());
            Log.d("Renvinex-XPGDevice-bindDevice", "did : " + XPGWIFIDEVICE.getDid());
            Log.d("Renvinex-XPGDevice-bindDevice", "passcode : " + XPGWIFIDEVICE.getPasscode());
            Log.d("Renvinex-XPGDevice-bindDevice", "isbind : " + XPGWIFIDEVICE.isBind(HIDEUID));
            Log.d("Renvinex-XPGDevice-bindDevice", "isOnline : " + XPGWIFIDEVICE.isOnline());
            Log.d("Renvinex-XPGDevice-bindDevice", "isConnected : " + XPGWIFIDEVICE.isConnected());

            // did and passcode come from the device chosen by selectDevice, so that action must
            // have succeeded first.
            String did = XPGWIFIDEVICE.getDid();
            String passcode = XPGWIFIDEVICE.getPasscode();

            // 绑定设备，其中 hideUid，hideToken 是必填项，不能为空
            SEM_BIND.drainPermits();
            XPGSDK.bindDevice(HIDEUID, HIDETOKEN, did, passcode, "设备");

            Log.d("Renvinex-XPGDevice-unbindDevice", "MAC : " + XPGWIFIDEVICE.getMacAddress() + "， 正在绑定...");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Success needs both waits: a RESULT_BIND of 0 from the bind call, and
                        // then ISBIND true from the refreshed bound-device list.
                        SEM_BIND.acquire();
                        Log.v("Renvinex-XPGDevice-bindDevice", "SEM_BIND.acquire();");
                        // SEM_ISBIND is drained only after the bind result arrives, so a permit
                        // from a list reply that came earlier cannot satisfy the wait below.
                        SEM_ISBIND.drainPermits();
                        XPGSDK.getBoundDevices(HIDEUID, HIDETOKEN, "YOUR_PRODUCT_KEY");
                        Log.d("Renvinex-XPGDevice-bindDevice", "getBoundDevices();");
                        SEM_ISBIND.acquire();
                        Log.v("Renvinex-XPGDevice-bindDevice", "SEM_ISBIND.acquire();");

                        switch (RESULT_BIND) {
                            case SUCCEED:
                                // Example: RESULT_BIND 0 with ISBIND false answers error(0), so
                                // the app sees a failure that carries code 0.
                                if (!ISBIND) {
                                    Log.e("Renvinex-XPGDevice-bindDevice", "error : " + RESULT_BIND + "， 绑定失败");
                                    callbackContext.error(RESULT_BIND);
                                } else {
                                    Log.i("Renvinex-XPGDevice-bindDevice", "success : " + RESULT_BIND + "， 绑定成功");
                                    callbackContext.success();
                                }
                                break;

                            default:
                                Log.e("Renvinex-XPGDevice-bindDevice", "error : " + RESULT_BIND + "， 绑定失败");
                                callbackContext.error(RESULT_BIND);
                                break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }          // END run
            }).start();    // END Thread
        }
        // 用户解绑设备
        else if ("unbindDevice".equals(action)) {
            // 解绑设备请先选择设备
            Log.d("Renvinex-XPGDevice-unbindDevice", "mac ：" + XPGWIFIDEVICE.getMacAddress());
            Log.d("Renvinex-XPGDevice-unbindDevice", "did : " + XPGWIFIDEVICE.getDid());
            Log.d("Renvinex-XPGDevice-unbindDevice", "passcode : " + XPGWIFIDEVICE.getPasscode());
            Log.d("Renvinex-XPGDevice-unbindDevice", "isbind : " + XPGWIFIDEVICE.isBind(HIDEUID));
            Log.d("Renvinex-XPGDevice-unbindDevice", "isOnline : " + XPGWIFIDEVICE.isOnline());
            Log.d("Renvinex-XPGDevice-unbindDevice", "isConnected : " + XPGWIFIDEVICE.isConnected());

            // 解绑设备
            SEM_UNBIND.drainPermits();
            // Takes did and passcode from the selected device, like bindDevice, and uses the same
            // two-step wait.
            XPGSDK.unbindDevice(HIDEUID, HIDETOKEN, XPGWIFIDEVICE.getDid(), XPGWIFIDEVICE.getPasscode());

            Log.d("Renvinex-XPGDevice-unbindDevice", "MAC : " + XPGWIFIDEVICE.getMacAddress() + "， 正在解绑...");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                            SEM_UNBIND.acquire();
                            Log.v("Renvinex-XPGDevice-unbindDevice", "SEM_UNBIND.acquire();");
                            SEM_ISBIND.drainPermits();
                            XPGSDK.getBoundDevices(HIDEUID, HIDETOKEN, "YOUR_PRODUCT_KEY");
                            Log.d("Renvinex-XPGDevice-unbindDevice", "getBoundDevices();");
                            SEM_ISBIND.acquire();
                            Log.v("Renvinex-XPGDevice-unbindDevice", "SEM_ISBIND.acquire();");

                            switch(RESULT_UNBIND) {
                                case SUCCEED:
                                    // Mirror of bindDevice: success needs RESULT_UNBIND 0 and
                                    // ISBIND false, and RESULT_UNBIND 0 with ISBIND still true
                                    // answers error(0).
                                    if (ISBIND) {
                                        Log.e("Renvinex-XPGDevice-bindDevice", "error : " + RESULT_UNBIND + "， 解绑失败");
                                        callbackContext.error(RESULT_UNBIND);
                                    } else {
                                        Log.i("Renvinex-XPGDevice-bindDevice", "success : " + RESULT_UNBIND + "， 解绑成功");
                                        callbackContext.success();
                                    }
                                    break;

                                default:
                                    Log.e("Renvinex-XPGDevice-unbindDevice", "error : " + RESULT_UNBIND + "， 绑定失败");
                                    callbackContext.error(RESULT_UNBIND);
                                    break;
                            }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }     // END run
            }).start();   // END Thread
        }
        // 设备登陆
        else if ("deviceLogin".equals(action)) {
            // Answers success as soon as deviceLogin returns; that method only starts logins and
            // pauses this thread, and no login result is awaited.
            deviceLogin(DEVICESLIST);
            callbackContext.success();
        }
        // 指令下发
        else if ("writeJson".equals(action)) {
            Log.d("Renvinex-XPGDevice---------------", "action : " + action);

            // 下发指令需要设置用户绑定过的设备
            Log.d("Renvinex-XPGDevice-writeJson", "mac ：" + XPGWIFIDEVICE.getMacAddress());
            Log.d("Renvinex-XPGDevice-writeJson", "did : " + XPGWIFIDEVICE.getDid());
            Log.d("Renvinex-XPGDevice-writeJson", "passcode : " + XPGWIFIDEVICE.getPasscode());
            Log.d("Renvinex-XPGDevice-writeJson", "isbind : " + XPGWIFIDEVICE.isBind(HIDEUID));
            Log.d("Renvinex-XPGDevice-writeJson", "isOnline : " + XPGWIFIDEVICE.isOnline());
            Log.d("Renvinex-XPGDevice-writeJson", "isConnected : " + XPGWIFIDEVICE.isConnected());

            // 判断设备是否绑定、是否在线、是否需要登陆，如果是则登陆设备
            if(XPGWIFIDEVICE.isBind(HIDEUID) && !XPGWIFIDEVICE.isConnected() && XPGWIFIDEVICE.isOnline()) {
                // The write further down is sent right away. It does not wait for this login to
                // complete, and it answers the call: this thread answers only a failed login.
                Log.d("Renvinex-XPGDevice-writeJson", "Mac为" + XPGWIFIDEVICE.getMacAddress() + "的设备未登陆，正在登陆...");
                SEM_DIDLOGIN.drainPermits();
                XPGWIFIDEVICE.login(HIDEUID, HIDETOKEN);

                // 开启子线程，等待SDK回调
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // 等待SDK回调
                            SEM_DIDLOGIN.acquire();
                            Log.v("Renvinex-XPGDevice-selectDevice", "SEM_DIDLOGIN.acquire();");

                            // 根据SDK回调结果反馈给APP
                            switch (RESULT_DIDLOGIN) {
                                // On success this thread sends nothing to the app; it may still
                                // request hardware info, but the answer to the call comes from the
                                // write's own thread.
                                case SUCCEED:
                                    Log.i("Renvinex-XPGDevice-selectDevice", "succeed : " + RESULT_DIDLOGIN + "， 登陆成功");
                                    // 判断设备是否处于局域网
                                    if (XPGWIFIDEVICE.isLAN()) {
                                        // 获取设备的硬件信息，此方法只有处于局域网时才有效
                                        SEM_GETHARDWAREINFO.drainPermits();
                                        XPGWIFIDEVICE.getHardwareInfo();

                                        // 等待SDK回调
                                        SEM_GETHARDWAREINFO.acquire();
                                        Log.v("Renvinex-XPGDevice-getHardwareInfo", "SEM_GETHARDWAREINFO.acquire();");

                                        if (RESULT_GETHARDWAREINFO == SUCCEED) {
                                            try {
                                                Log.i("Renvinex-XPGDevice-selectDevice", "succeed : " + RESULT_GETHARDWAREINFO + "， 获取设备硬件信息成功");
                                                makeHardwareInfo(XPGWIFIDEVICE, HARDWAREINFO);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Log.e("Renvinex-XPGDevice-selectDevice", "error : " + RESULT_GETHARDWAREINFO + "， 不在局域网，获取不到设备硬件信息");
                                        }
                                    } else {
                                        Log.i("Renvinex-XPGDevice-selectDevice", "succeed : " + RESULT_DIDLOGIN + "， 不在局域网");
                                    }
                                    break;

                                default:
                                    Log.e("Renvinex-XPGDevice-selectDevice", "error : " + RESULT_DIDLOGIN + "， 登陆失败");
                                    callbackContext.error(RESULT_DIDLOGIN);
                                    break;
                            }

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();     // 开启子线程
            }

            // Arguments are style, feature name and value; the value stays a string here and
            // writeJson converts it according to the style.
            String style = args.getString(0);
            String feature = args.getString(1);
            // 值
            String value = args.getString(2);

            // 写入json 数据
            SEM_RECEIVEDATA.drainPermits();
            // Permits are drained before the write rather than after, so a data reply that arrives
            // before the worker thread starts still leaves the permit that thread then takes.
            writeJson(style, feature, value);

            Log.d("Renvinex-XPGDevice-writeJson", "正在发送命令...");

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 等待 SDK 回调
                        Log.v("Renvinex-XPGDevice-didReceiveData", "SEM_RECEIVEDATA.acquire();");
                        SEM_RECEIVEDATA.acquire();

                        // 根据 SDK 回调结果反馈给 APP
                        switch (RESULT_RECEIVEDATA) {
                            case SUCCEED:
                                Log.i("Renvinex-XPGDevice-writeJson", "succeed : " + RESULT_RECEIVEDATA + "， 发送命令成功， " + RECEIVEDATA);
                                // RECEIVEDATA is the shared static object, read right after the
                                // permit, so the answer holds whatever was stored before the
                                // latest release.
                                callbackContext.success(RECEIVEDATA);
                                break;

                            default:
                                Log.e("Renvinex-XPGDevice-writeJson", "error : " + RESULT_RECEIVEDATA + "， 发送命令失败");
                                callbackContext.error(RESULT_RECEIVEDATA);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
        // 读取设备列表及状态
        else if ("readInfo".equals(action)) {
            // Both uid and token must be non-empty; otherwise the action answers error(-1) without
            // contacting the SDK.
            if (!"".equals(HIDEUID) && !"".equals(HIDETOKEN)) {
                String productKey = args.getString(0);
                Log.d("Renvinex-XPGDevice-readInfo", "productKey : " + productKey);

                // An empty product key asks for every bound device; any other value limits the
                // request to that key.
                if ("".equals(productKey)) {
                    XPGSDK.getBoundDevices(HIDEUID, HIDETOKEN);
                } else {
                    XPGSDK.getBoundDevices(HIDEUID, HIDETOKEN, productKey);
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // No semaphore is used here: the worker sleeps 3000 ms and then answers
                        // with DEVICESLIST as it stands, so a list reply that arrives later is not
                        // in this answer.
                        SystemClock.sleep(3000);
                        try {
                            callbackContext.success(makeDeviceInfo(DEVICESLIST));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            } else {
                callbackContext.error(ERROR);
            }
        } else {
            Log.e("Renvinex-XPGDevice", "ERROR : -1");
            callbackContext.error(ERROR);
            // The error callback is sent as well as returning false.
            return false;
        }
        return true;
    }


    /**
     * 写 json
     * @param style
     * @param var            键值对的键
     * @param value       键值对的值
     * @throws JSONException
     */
    private void writeJson (String style, String var, Object value) throws JSONException {
        // Builds a command object with a cmd number and, for value styles, a nested object under
        // KEY_ACTION, then writes its string form to XPGWIFIDEVICE. Example: style "int", var
        // "speed", value "3" gives {"cmd":1,"entity0":{"speed":3}}.
        Log.d("Renvinex-XPGDevice-writeJson", "style : " + style + "; feature : " + var + "; value : " + value);

        JSONObject jsonsend = new JSONObject();

        JSONObject jsonparam = new JSONObject();

        // Boolean.valueOf gives true only for "true" in any case, so "1" becomes false;
        // Integer.valueOf throws NumberFormatException on non-numeric text, which is not a
        // JSONException and leaves execute before the write.
        if(style.equals("boolean")){
            //发送的命令
            jsonsend.put("cmd", 1);
            jsonparam.put(var, Boolean.valueOf( value.toString() ) );
            jsonsend.put(KEY_ACTION, jsonparam);

        }else if(style.equals("int")){
            //发送的命令
            jsonsend.put("cmd", 1);
            jsonparam.put(var, Integer.valueOf( value.toString() ) );
            jsonsend.put(KEY_ACTION, jsonparam);

        }
        else if(style.equals("getKeyStatus")){
            //发送的命令
            jsonsend.put("cmd", 2);
        }

        // For "getKeyStatus" the object is just {"cmd":2}, and any other style string sends {}.
        Log.d("Renvinex-XPGDevice-writeJson", "jsonsend : " + jsonsend);
        // A new device listener is set on every call, always before the write, so it is in place
        // when the reply to this command comes.
        XPGWIFIDEVICE.setListener(new XPGWifiDeviceListener());
        XPGWIFIDEVICE.write(jsonsend.toString());
    }


    /**
     * 封装设备信息
     *
     * @return
     * @throws JSONException
     */
    private static JSONArray makeDeviceInfo(List<XPGWifiDevice> devicesList) throws JSONException {
        // Turns each device into one JSON object in list order, so an empty list gives []. The six
        // hardware fields are empty strings because no hardware info is fetched for the list,
        // unlike in makeHardwareInfo.
        Log.d("Renvinex-XPGDevice-makeDeviceJson", "devicesList : " + devicesList);
        JSONArray jsonDevices = new JSONArray();
        for(int i = 0; i < devicesList.size(); i++) {
            JSONObject jsonTemp = new JSONObject();
            XPGWifiDevice device = devicesList.get(i);

            jsonTemp.put("isBind", device.isBind(HIDEUID));
            jsonTemp.put("isConnected", device.isConnected());
            jsonTemp.put("isDisabled", device.isDisabled());
            jsonTemp.put("isLAN", device.isLAN());
            jsonTemp.put("isOnline", device.isOnline());
            jsonTemp.put("mac", device.getMacAddress());
            jsonTemp.put("passcode", device.getPasscode());
            jsonTemp.put("productName", device.getProductName());
            jsonTemp.put("ipAddress", device.getIPAddress());
            jsonTemp.put("did", device.getDid());
            jsonTemp.put("productKey", device.getProductKey());
            jsonTemp.put("firmwareIdKey", "");
            jsonTemp.put("firmwareVerKey", "");
            jsonTemp.put("mCUHardVerKey", "");
            jsonTemp.put("mCUSoftVerKey", "");
            jsonTemp.put("wifiHardVerKey", "");
            jsonTemp.put("wifiSoftVerKey", "");

            jsonDevices.put(jsonTemp);
        }

        Log.d("Renvinex-XPGDevice-makeDeviceJson", "" + jsonDevices);

        return jsonDevices;
    }


    /**
     * 根据 Mac 和 did 查找设备
     * @param mac
     * @param did
     * @return
     */
    public static XPGWifiDevice selectDevice(String mac, String did) {
        // Linear search of DEVICESLIST for the first device whose MAC and did both equal the
        // arguments. Null elements are skipped, and null is returned when nothing matches or the
        // list is empty.
        Log.d("Renvinex-XPGDevice-selectDevice", "mac : " + mac + "; did : " + did);
        XPGWifiDevice xpgdevice = null;
        for (int i = 0; i < DEVICESLIST.size(); i++) {
            XPGWifiDevice device = DEVICESLIST.get(i);
            if (device != null) {
                Log.d("Renvinex-XPGDevice-selectDevice", "mac ：" + device.getMacAddress());
                Log.d("Renvinex-XPGDevice-selectDevice", "isbind : " + device.isBind(HIDEUID));
                Log.d("Renvinex-XPGDevice-selectDevice", "isOnline : " + device.isOnline());
                Log.d("Renvinex-XPGDevice-selectDevice", "isConnected : " + device.isConnected());
                Log.d("Renvinex-XPGDevice-selectDevice", "passcode : " + device.getPasscode());

                if (device.getMacAddress().equals(mac) && device.getDid().equals(did)) {
                    xpgdevice = device;
                    Log.d("Renvinex-XPGDevice-selectDevice", "找到MAC为" + xpgdevice.getMacAddress() + "的设备，设置监听");
                    // 设置回调监听类
                    xpgdevice.setListener(new XPGWifiDeviceListener());

                    // The match gets a fresh listener before it is returned, so the selected
                    // device always carries a new listener when the caller uses it.
                    return xpgdevice;
                }
            }
        }
        return xpgdevice;
    }


    /**
     * Logs in each bound, unconnected device at most once per plugin instance. mapLoginFlag holds
     * "1" for a MAC not yet tried and "0" once login was called, and nothing in this class sets it
     * back. Unlike the selectDevice action, the online state is not checked. Example: three such
     * devices are all logged in on the first call and none on a second call.
     */
    private void deviceLogin(List<XPGWifiDevice> devicesList) {
        Log.d("Renvinex-XPGDevice-deviceLogin", "devicesList : " + devicesList);
        // 遍历设备列表
        for (int i=0; i<devicesList.size(); i++) {
            // 临时保存设备的mac地址， 方便存取
            String deviceMac = devicesList.get(i).getMacAddress();

            // 判断map中是否已包含该Mac
            if (!mapLoginFlag.containsKey(deviceMac)) {
                // 未包含，向map中添加 key == MAC , Value == “1” 的键值对
                mapLoginFlag.put(deviceMac, "1");
                // A MAC is added only once, with "1"; an existing entry keeps its value, and that
                // is what stops repeated logins.
                Log.d("Renvinex-SDK-deviceLogin", "mapLoginFlag : " + mapLoginFlag.toString());
            }
            // 判断设备是否绑定、是否需要登陆，如果是则登陆设备
            if (devicesList.get(i).isBind(HIDEUID) && !devicesList.get(i).isConnected() && "1".equals(mapLoginFlag.get(deviceMac))) {
                // 设备登陆，之后修改Map中的Value为“0”，保证登陆过程的唯一性
                devicesList.get(i).setListener(new XPGWifiDeviceListener());

                // Each login sits between two 500 ms sleeps on the calling thread, so n logins
                // delay the deviceLogin answer by about n seconds; three devices take about 3 s.
                SystemClock.sleep(500);
                devicesList.get(i).login(HIDEUID, HIDETOKEN);
                SystemClock.sleep(500);

                // 修改登陆Map装置
                mapLoginFlag.put(deviceMac, "0");
                Log.d("Renvinex-SDK-deviceLogin", "MAC为" + devicesList.get(i).getMacAddress() + "的设备，正在登陆...");
            }
        }
    }


    /**
     * 设置硬件信息
     **/

    JSONObject makeHardwareInfo(XPGWifiDevice device, ConcurrentHashMap<String, String> hardwareInfo) throws JSONException {
        // Uses the same keys as makeDeviceInfo, but the six hardware fields come from the map
        // filled by the hardware reply. A key missing from the map gives null, and org.json's put
        // removes the key on a null value, so such fields are absent rather than empty.
        Log.d("Renvinex-XPGDevice-makeHardwareInfo", "MAC : " + device.getMacAddress());

        JSONObject jsonHardwareInfo = new JSONObject();
        jsonHardwareInfo.put("isBind", device.isBind(HIDEUID));
        jsonHardwareInfo.put("isConnected", device.isConnected());
        jsonHardwareInfo.put("isDisabled", device.isDisabled());
        jsonHardwareInfo.put("isLAN", device.isLAN());
        jsonHardwareInfo.put("isOnline", device.isOnline());
        jsonHardwareInfo.put("mac", device.getMacAddress());
        jsonHardwareInfo.put("passcode", device.getPasscode());
        jsonHardwareInfo.put("productName", device.getProductName());
        jsonHardwareInfo.put("ipAddress", device.getIPAddress());
        jsonHardwareInfo.put("did", device.getDid());
        jsonHardwareInfo.put("productKey", device.getProductKey());
        jsonHardwareInfo.put("firmwareIdKey", hardwareInfo.get(XPGWifiDevice.XPGWifiDeviceHardwareFirmwareIdKey));
        jsonHardwareInfo.put("firmwareVerKey",hardwareInfo.get(XPGWifiDevice.XPGWifiDeviceHardwareFirmwareVerKey));
        jsonHardwareInfo.put("mCUHardVerKey", hardwareInfo.get(XPGWifiDevice.XPGWifiDeviceHardwareMCUHardVerKey));
        jsonHardwareInfo.put("mCUSoftVerKey", hardwareInfo.get(XPGWifiDevice.XPGWifiDeviceHardwareMCUSoftVerKey));
        jsonHardwareInfo.put("wifiHardVerKey",hardwareInfo.get(XPGWifiDevice.XPGWifiDeviceHardwareWifiHardVerKey));
        jsonHardwareInfo.put("wifiSoftVerKey", hardwareInfo.get(XPGWifiDevice.XPGWifiDeviceHardwareWifiSoftVerKey));

        Log.d("Renvinex-XPGDevice-makeHardwareInfo", "" + jsonHardwareInfo);
        
        return jsonHardwareInfo;
    }
}
