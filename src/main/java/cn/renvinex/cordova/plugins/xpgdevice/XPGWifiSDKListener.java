/*
 * Receives account and provisioning SDK callbacks and passes their outcomes to XPGDevice statics.
 * Bind, unbind and Wi-Fi setup store their error code and release their semaphore only when it has
 * no permits, which caps it at one. User login stores the uid and token that device logins later
 * use. Discovery rebuilds the device list and, for the currently selected device, refreshes its
 * bind state. Some callbacks only log.
 */
package cn.renvinex.cordova.plugins.xpgdevice;

import android.util.Log;

import com.xtremeprog.xpgconnect.XPGWifiDevice;
import com.xtremeprog.xpgconnect.XPGWifiSSID;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class XPGWifiSDKListener extends com.xtremeprog.xpgconnect.XPGWifiSDKListener {

	@Override
	public void didBindDevice(int error, String errorMessage, String did){
		Log.d("Renvinex-SDK-didBindDevice", "error : "+error+"; errorMessage : "+errorMessage+"; did : "+did);
		
		// The error code is stored before the release so the waiting thread reads the new value.
		XPGDevice.RESULT_BIND = error;
		Log.d("Renvinex-SDK-didBindDevice", "SEM_BIND.hasQueuedThreads() : "+XPGDevice.SEM_BIND.hasQueuedThreads());
		if(XPGDevice.SEM_BIND.availablePermits() == 0){
			Log.v("Renvinex-SDK-didBindDevice", "SEM_BIND.release();");
			XPGDevice.SEM_BIND.release();
		}
		
	}
	
	@Override
	public void didUnbindDevice(int error, String errorMessage, String did){
		Log.d("Renvinex-SDK-didUnbindDevice", "error : "+error+"; errorMessage : "+errorMessage+"; did : "+did);
		
		XPGDevice.RESULT_UNBIND = error;
		Log.d("Renvinex-SDK-didUnbindDevice", "SEM_UNBIND.hasQueuedThreads() : "+XPGDevice.SEM_UNBIND.hasQueuedThreads());
		if(XPGDevice.SEM_UNBIND.availablePermits() == 0){
			Log.v("Renvinex-SDK-didUnbindDevice", "SEM_UNBIND.release();");
			XPGDevice.SEM_UNBIND.release();
		}
		
	}
	
	@Override
	public void didChangeUserPassword(int error, String errorMessage){
		Log.d("Renvinex-SDK-didChangeUserPassword", "error : "+error+"; errorMessage : "+errorMessage);
	}
	
	@Override
	public void didRequestSendVerifyCode(int error, String errorMessage){
		Log.d("Renvinex-SDK-didRequestSendVerifyCode", "error : "+error+"; errorMessage : "+errorMessage);
	}
	
	@Override
	public void didDiscovered(int error, List<XPGWifiDevice> devicesList){
		Log.d("Renvinex-SDK-didDiscovered", "error : "+error+"; devicesList.size() : "+devicesList.size());
		try {
			storeDeviceList(devicesList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void didRegisterUser(int error, String errorMessage, String uid, String token){
		Log.d("Renvinex-SDK-didRegisterUser", "error : "+error+"; errorMessage : "+errorMessage+"; uid : "+uid);
	}
	
	@Override
	public void didUserLogin(int error, String errorMessage, String uid, String token){
		Log.d("Renvinex-SDK-didUserLogin", "error : "+error+"; errorMessage : "+errorMessage+"; uid : "+uid);
		// The uid and token are stored whatever the error code, so a failed login overwrites the
		// earlier credentials.
		XPGDevice.HIDEUID = uid;
		XPGDevice.HIDETOKEN = token;
		
		XPGDevice.RESULT_USERLOGIN = error;
		// Unlike the other callbacks, this release has no permit check, so repeated logins can
		// accumulate permits.
		XPGDevice.SEM_USERLOGIN.release();
		
	}
	
	@Override
	public void didUserLogout(int error,String errorMessage){
		Log.d("Renvinex-SDK-didUserLogout", "error : "+error+"; errorMessage : "+errorMessage);
	}
	
	@Override
	public void didSetDeviceWifi(int error, XPGWifiDevice device){
		// Same capped store-then-release pattern as bind and unbind, without logging.
		XPGDevice.RESULT_SETSSID = error;
		if(XPGDevice.SEM_SETSSID.availablePermits() == 0){
			Log.v("Renvinex-SDK-didSetDeviceWifi", "SEM_SETSSID.release();");
			XPGDevice.SEM_SETSSID.release();
		}
		
	}
	
	@Override
	public void didGetSSIDList(int error, List<XPGWifiSSID> ssidInfoList){
		Log.d("Renvinex-SDK-didGetSSIDList", "error : "+error+"; ssidInfoList : "+ssidInfoList);
	}
	
	
	/**
	 * Each discovery replaces DEVICESLIST with a fresh list, so devices missing from this round
	 * drop out. With no selected XPGWIFIDEVICE the list is only copied. SEM_ISBIND is released
	 * only when a discovered MAC address matches the selected device.
	 */
	private void storeDeviceList(List<XPGWifiDevice> devices) throws JSONException{
		
		Log.d("Renvinex-SDK-storeDeviceList", "");
		
		XPGDevice.DEVICESLIST = new ArrayList<XPGWifiDevice>();
		for(int i=0;i<devices.size();i++){
			XPGDevice.DEVICESLIST.add(devices.get(i));
			if(XPGDevice.XPGWIFIDEVICE==null){
				continue;
			} else if (XPGDevice.XPGWIFIDEVICE.getMacAddress().equals(devices.get(i).getMacAddress())){
				// Bind state is checked against the stored uid, so it reflects whichever user last
				// logged in.
				XPGDevice.ISBIND = devices.get(i).isBind(XPGDevice.HIDEUID);
				Log.d("Renvinex-SDK-storeDeviceList", "ISBIND : "+XPGDevice.ISBIND);
				Log.d("Renvinex-SDK-storeDeviceList", "SEM_ISBIND.hasQueuedThreads() : "+XPGDevice.SEM_ISBIND.hasQueuedThreads());
				if(XPGDevice.SEM_ISBIND.availablePermits() == 0){
					Log.v("Renvinex-SDK-storeDeviceList", "SEM_ISBIND.release();");
					XPGDevice.SEM_ISBIND.release();
				}
			}
		}
		
	}

}
