// Stand-in for the Wi-Fi device SDK: the listener that a device answers through; every answer does nothing here.
package com.xtremeprog.xpgconnect;

import java.util.concurrent.ConcurrentHashMap;

public class XPGWifiDeviceListener {

    public void didLogin(XPGWifiDevice device, int result) {
    }

    public void didDeviceOnline(XPGWifiDevice device, boolean isOnline) {
    }

    public void didDisconnected(XPGWifiDevice device) {
    }

    public void didReceiveData(XPGWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int result) {
    }

    public void didQueryHardwareInfo(XPGWifiDevice device, int result, ConcurrentHashMap<String, String> hardwareInfo) {
    }
}
