// Stand-in for the Wi-Fi device SDK: one device (see XPGWifiSDK), always online and on the LAN. It keeps who
// bound it, whether this phone is logged in to it and its entity0 values; it answers on the main looper.
package com.xtremeprog.xpgconnect;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device calls answer later through XPGWifiSDK.post, so setListener must come first; login ignores
 * uid and token, and hardware info is fixed: firmwareId is the MAC, the rest 1.0.
 */
public class XPGWifiDevice {

    public static final String XPGWifiDeviceHardwareFirmwareIdKey = "firmwareId";
    public static final String XPGWifiDeviceHardwareFirmwareVerKey = "firmwareVer";
    public static final String XPGWifiDeviceHardwareMCUHardVerKey = "mcuHardVer";
    public static final String XPGWifiDeviceHardwareMCUSoftVerKey = "mcuSoftVer";
    public static final String XPGWifiDeviceHardwareWifiHardVerKey = "wifiHardVer";
    public static final String XPGWifiDeviceHardwareWifiSoftVerKey = "wifiSoftVer";

    final Set<String> bound = new HashSet<String>();
    private final int number;
    private final String mac;
    private final JSONObject values = new JSONObject();
    private boolean connected;
    private XPGWifiDeviceListener listener;

    XPGWifiDevice(int number) {
        this.number = number;
        mac = String.format("ACCF23%06X", number);
    }

    public String getMacAddress() {
        return mac;
    }

    public String getDid() {
        return "did" + mac;
    }

    public String getPasscode() {
        return "pass" + number;
    }

    public String getProductKey() {
        return "YOUR_PRODUCT_KEY";
    }

    public String getProductName() {
        return "Device";
    }

    public String getIPAddress() {
        return "192.168." + number / 254 + "." + (number % 254 + 1);
    }

    public boolean isBind(String uid) {
        return bound.contains(uid);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isOnline() {
        return true;
    }

    public boolean isLAN() {
        return true;
    }

    public boolean isDisabled() {
        return false;
    }

    public void setListener(XPGWifiDeviceListener listener) {
        this.listener = listener;
    }

    public void login(String uid, String token) {
        XPGWifiSDK.post(new Runnable() {
            public void run() {
                connected = true;
                listener.didLogin(XPGWifiDevice.this, 0);
            }
        });
    }

    public void getHardwareInfo() {
        final ConcurrentHashMap<String, String> info = new ConcurrentHashMap<String, String>();
        info.put(XPGWifiDeviceHardwareFirmwareIdKey, mac);
        for (String key : new String[] {XPGWifiDeviceHardwareFirmwareVerKey, XPGWifiDeviceHardwareMCUHardVerKey,
                XPGWifiDeviceHardwareMCUSoftVerKey, XPGWifiDeviceHardwareWifiHardVerKey, XPGWifiDeviceHardwareWifiSoftVerKey}) {
            info.put(key, "1.0");
        }
        XPGWifiSDK.post(new Runnable() {
            public void run() {
                listener.didQueryHardwareInfo(XPGWifiDevice.this, 0, info);
            }
        });
    }

    /** cmd 1 sets the values in entity0, cmd 2 asks for them; both answer cmd 4 with all the values. */
    public void write(final String json) {
        XPGWifiSDK.post(new Runnable() {
            public void run() {
                try {
                    JSONObject command = new JSONObject(json);
                    int cmd = command.optInt("cmd");
                    if (cmd == 1) {
                        JSONObject entity = command.getJSONObject("entity0");
                        for (Iterator<String> keys = entity.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            values.put(key, entity.get(key));
                        }
                    }
                    // Other cmd values change nothing and get no answer.
                    if (cmd != 1 && cmd != 2) return;
                    ConcurrentHashMap<String, Object> data = new ConcurrentHashMap<String, Object>();
                    data.put("data", new JSONObject().put("cmd", 4).put("entity0", values).toString());
                    listener.didReceiveData(XPGWifiDevice.this, data, 0);
                } catch (JSONException e) {
                    // Malformed JSON throws on the main thread instead of reaching the listener.
                    throw new IllegalArgumentException(e);
                }
            }
        });
    }
}
