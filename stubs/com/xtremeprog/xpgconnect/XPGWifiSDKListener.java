// Stand-in for the Wi-Fi device SDK: the listener that the SDK answers through; every answer does nothing here.
package com.xtremeprog.xpgconnect;

import java.util.List;

/**
 * Only the bind, unbind, discovered and set-Wi-Fi callbacks are ever called by the stub SDK.
 */
public class XPGWifiSDKListener {

    public void didBindDevice(int error, String errorMessage, String did) {
    }

    public void didUnbindDevice(int error, String errorMessage, String did) {
    }

    public void didChangeUserPassword(int error, String errorMessage) {
    }

    public void didRequestSendVerifyCode(int error, String errorMessage) {
    }

    public void didDiscovered(int error, List<XPGWifiDevice> devicesList) {
    }

    public void didRegisterUser(int error, String errorMessage, String uid, String token) {
    }

    public void didUserLogin(int error, String errorMessage, String uid, String token) {
    }

    public void didUserLogout(int error, String errorMessage) {
    }

    public void didSetDeviceWifi(int error, XPGWifiDevice device) {
    }

    public void didGetSSIDList(int error, List<XPGWifiSSID> ssidInfoList) {
    }
}
