/*
 * Answers Cordova JavaScript calls with network facts from Android's ConnectivityManager and
 * WifiManager: the connection type, whether Wi-Fi or mobile data is connected, the joined Wi-Fi
 * SSID, and nearby access points. execute matches the action string, runs one helper against the
 * host activity, and ends the call with one success or error result. The helpers keep no state
 * between calls.
 */
package cn.renvinex.cordova.plugins.netutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils extends CordovaPlugin{

	String list;

	private static final int ABSENT = 0;

	/**
	 * Each known action ends the callback and returns true. Any other action gets error code
	 * ABSENT and false, which Cordova treats as an unknown action.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if ("getCurrentWifiScanResult".equals(action)) {
			Log.d("NetUtils","getCurrentWifiScanResult");
			List<ScanResult> scanResult = getCurrentWifiScanResult(cordova.getActivity());
			// The List's own toString is sent, so JavaScript gets bracketed text built from each
			// ScanResult's toString rather than the JSON that getSSIDList gives.
			callbackContext.success(scanResult.toString());
		} else if ("getConnectedType".equals(action)) {//获取当前连接网络接口的类型
			int type = getConnectedType(cordova.getActivity());
			callbackContext.success(type);
		} else if ("getCurentWifiSSID".equals(action)) {//获取当前WiFi连接热点名称
			String ssidName = getCurentWifiSSID(cordova.getActivity());
			// An empty SSID, as from a null context, is reported as error code -1 instead of an
			// empty success.
			if (!("".equals(ssidName))) {
				callbackContext.success(ssidName);
			}else{
				callbackContext.error(-1);
			}
		} else if ("isWifiConnected".equals(action)) {//判断当前是否为WiFi联接
			Boolean result = isWifiConnected(cordova.getActivity());
			// When not connected, the error callback gets the text false, so JavaScript's failure
			// branch also means disconnected; the mobile check below splits its results the same
			// way.
			if (result) {
				callbackContext.success(result.toString());
			}else{
				callbackContext.error(result.toString());
			}
		} else if ("isMobileConnected".equals(action)) {//判断当前是否为移动数据联接
			Boolean result = isMobileConnected(cordova.getActivity());
			if (result) {
				callbackContext.success(result.toString());
			}else{
				callbackContext.error(result.toString());
			}
		} else if ("getSSIDList".equals(action)) {//获取WiFi热点列表
			List<ScanResult> scanResult = getCurrentWifiScanResult(cordova.getActivity());
			JSONArray jsonSSIDList = getSSIDList(scanResult);
			Log.d("NetUtils","getSSIDList"+jsonSSIDList);
			callbackContext.success(jsonSSIDList.toString());
		} else {
			callbackContext.error(ABSENT);
			return false;
		}
		return true;
	}

	/**
	 * Returns false for a null context or for an absent or unavailable Wi-Fi NetworkInfo, and
	 * otherwise that network's isConnected flag.
	 */
	public static boolean isWifiConnected(Context context){
		boolean mWifiConnected = false;
		if (context!=null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo!=null&&mWiFiNetworkInfo.isAvailable()) {
				mWifiConnected = mWiFiNetworkInfo.isConnected();
			}
		}
		return mWifiConnected;
	}

	public static boolean isMobileConnected(Context context){
		boolean mMobileConnected = false;
		if (context!=null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo!=null&&mMobileNetworkInfo.isAvailable()) {
				mMobileConnected = mMobileNetworkInfo.isConnected();
			}
		}
		return mMobileConnected;
	}

	/**
	 * Gives a ConnectivityManager TYPE_ constant such as TYPE_WIFI for an available active
	 * network, and -1 for a null context or when no available active network exists.
	 */
	public static int getConnectedType(Context context){
		int mConnectedType = -1;
		if (context!=null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo!=null&&mNetworkInfo.isAvailable()) {
				return mNetworkInfo.getType();
			}
		}
		return mConnectedType;
	}

	public static String getCurentWifiSSID(Context context){
		String ssidName = "";
		if (context!=null) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo=wifiManager.getConnectionInfo();
			ssidName = wifiInfo.getSSID();
			// Android wraps a text SSID in double quotes, and both are stripped here, so the value
			// "Home", quotes included, becomes Home. A value lacking either quote is kept as is.
			if (ssidName.substring(0,1).equals("\"")&&ssidName.substring(ssidName.length()-1).equals("\"")) {                 
				ssidName = ssidName.substring(1, ssidName.length()-1);  
			}
		}
		return ssidName;
	}

	public List<ScanResult> getCurrentWifiScanResult(Context context){
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// getScanResults returns the list the manager holds at this moment, which the scan just
		// requested may not have replaced yet.
		wifiManager.startScan();
		List<ScanResult> scanResult = wifiManager.getScanResults();
		return scanResult;
	}

	 /**
	  * Makes one object with the single key name per scan result, in list order. An SSID heard
	  * from several access points repeats, and an empty list gives [].
	  */
	 JSONArray getSSIDList(List<ScanResult> scanResult) throws JSONException {
		JSONArray jsonSSIDList = new JSONArray();
		for (int i = 0; i < scanResult.size(); i++) {
			JSONObject jsonSSIDListTemp = new JSONObject();
			jsonSSIDListTemp.put("name", scanResult.get(i).SSID);
			jsonSSIDList.put(jsonSSIDListTemp);
		}
		return jsonSSIDList;
	}
}
