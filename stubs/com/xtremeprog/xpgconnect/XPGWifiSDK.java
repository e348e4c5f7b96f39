// Stand-in for the Wi-Fi device SDK: a cloud kept in memory, no network. setDeviceWifi makes device number n
// (counting from 1) join the Wi-Fi: MAC "ACCF23" + n as six upper-case hex digits, did "did" + MAC, passcode
// "pass" + n, product key "YOUR_PRODUCT_KEY". Answers come through the listener on the main looper.
package com.xtremeprog.xpgconnect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class XPGWifiSDK {

    public enum XPGWifiLogLevel { XPGWifiLogLevelAll }

    public enum XPGWifiConfigureMode { XPGWifiConfigureModeSoftAP, XPGWifiConfigureModeAirLink }

    private static final XPGWifiSDK INSTANCE = new XPGWifiSDK();
    private final List<XPGWifiDevice> devices = new ArrayList<XPGWifiDevice>();
    private XPGWifiSDKListener listener;

    public static XPGWifiSDK sharedInstance() {
        return INSTANCE;
    }

    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public void startWithAppID(Context context, String appID) {
    }

    public void setLogLevel(XPGWifiLogLevel level, String logFile, boolean printDataLevel) {
    }

    public void setListener(XPGWifiSDKListener listener) {
        this.listener = listener;
    }

    /** A Wi-Fi without a name cannot be joined: error 1 and no device. */
    public void setDeviceWifi(final String ssid, String key, XPGWifiConfigureMode mode, int timeout) {
        post(new Runnable() {
            public void run() {
                XPGWifiDevice device = ssid.isEmpty() ? null : new XPGWifiDevice(devices.size() + 1);
                if (device != null) devices.add(device);
                listener.didSetDeviceWifi(device == null ? 1 : 0, device);
            }
        });
    }

    public void getBoundDevices(String uid, String token) {
        getBoundDevices(uid, token, null);
    }

    public void getBoundDevices(final String uid, String token, final String productKey) {
        post(new Runnable() {
            public void run() {
                List<XPGWifiDevice> found = new ArrayList<XPGWifiDevice>();
                for (XPGWifiDevice device : devices) {
                    if ((device.isBind(uid) || device.isLAN()) && (productKey == null || productKey.equals(device.getProductKey()))) {
                        found.add(device);
                    }
                }
                listener.didDiscovered(0, found);
            }
        });
    }

    public void bindDevice(String uid, String token, String did, String passcode, String remark) {
        bind(uid, did, passcode, true);
    }

    public void unbindDevice(String uid, String token, String did, String passcode) {
        bind(uid, did, passcode, false);
    }

    /** An unknown did or a wrong passcode answers error 1 and changes nothing. */
    private void bind(final String uid, final String did, final String passcode, final boolean bind) {
        post(new Runnable() {
            public void run() {
                XPGWifiDevice device = null;
                for (XPGWifiDevice each : devices) {
                    if (each.getDid().equals(did)) device = each;
                }
                int error = device == null || !device.getPasscode().equals(passcode) ? 1 : 0;
                String message = error == 0 ? "" : "unknown did or wrong passcode";
                if (error == 0 && bind) device.bound.add(uid);
                if (error == 0 && !bind) device.bound.remove(uid);
                if (bind) listener.didBindDevice(error, message, did);
                else listener.didUnbindDevice(error, message, did);
            }
        });
    }
}
