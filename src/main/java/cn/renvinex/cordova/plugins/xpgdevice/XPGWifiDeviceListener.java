/*
 * Receives per-device SDK callbacks and passes their results to XPGDevice through static fields.
 * Each of the login, data and hardware-info callbacks stores its result first and then releases
 * the matching semaphore to wake a waiting caller. Online and disconnect events log a device back
 * in with the stored HIDEUID and HIDETOKEN when it is bound to that user but not connected.
 * Received data is flattened into one JSON status object.
 */
package cn.renvinex.cordova.plugins.xpgdevice;

import android.util.Log;

import com.xtremeprog.xpgconnect.XPGWifiDevice;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class XPGWifiDeviceListener extends com.xtremeprog.xpgconnect.XPGWifiDeviceListener {

	@Override
	public void didLogin(XPGWifiDevice device, int result){
		Log.d("Renvinex-Device-didLogin", "Mac : "+device.getMacAddress()+"; result : "+result);
		
		// The result is stored before the release so the woken thread reads the new value.
		XPGDevice.RESULT_DIDLOGIN = result;
		
		// Releasing only at zero permits caps the semaphore at one, so repeated callbacks before a
		// waiter acquires leave a single permit.
		if(XPGDevice.SEM_DIDLOGIN.availablePermits() == 0){
			Log.v("Renvinex-XPGDevice-selectDevice", "SEM_DIDLOGIN.release();");
			XPGDevice.SEM_DIDLOGIN.release();
		}
		
	}
	
	@Override
	public void didDeviceOnline(XPGWifiDevice device, boolean isOnline){
		Log.d("Renvinex-Device-didDeviceOnline", "device : "+device+"; isOnline : "+isOnline);
		// Reconnects only devices bound to the stored uid, and only when they are not already
		// connected.
		if (device.isBind(XPGDevice.HIDEUID)){
			if(!device.isConnected()){
				Log.d("Renvinex-Device-didDeviceOnline", "deviceLogin");
				device.login(XPGDevice.HIDEUID, XPGDevice.HIDETOKEN);
			}
		} 
	}
	
	@Override
	public void didDisconnected(XPGWifiDevice device){
		Log.d("Renvinex-Device-didDisconnected", "device : "+device.getMacAddress());
		if (device.isBind(XPGDevice.HIDEUID)){
			if(!device.isConnected()){
				Log.d("Renvinex-Device-didDisconnected", "deviceLogin");
				device.login(XPGDevice.HIDEUID, XPGDevice.HIDETOKEN);
			}
		}
	}
	
	@Override
	public void didReceiveData(XPGWifiDevice device, ConcurrentHashMap<String, Object> dataMap, int result){
		Log.d("Renvinex-Device-didDisconnected", "device : "+device.getMacAddress()+"; dataMap : "+dataMap+"; result : "+result);
		
		// RECEIVEDATA is replaced only when a "data" entry exists; otherwise the earlier status
		// stays while the result code still updates.
		if(dataMap.get("data") != null){
			try {
				XPGDevice.RECEIVEDATA = dataToJson(dataMap.get("data").toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		XPGDevice.RESULT_RECEIVEDATA = result;
		
		if(XPGDevice.SEM_RECEIVEDATA.availablePermits() == 0){
			Log.v("Renvinex-XPGDevice-didReceiveData", "SEM_RECEIVEDATA.release();");
			XPGDevice.SEM_RECEIVEDATA.release();
		}
		
	}
	
	@Override
	public void didQueryHardwareInfo(XPGWifiDevice device, int result, ConcurrentHashMap<String, String> hardwareInfo){
		Log.d("Renvinex-Device-didQueryHardwareInfo", "device : "+device.getMacAddress()+"; result : "+result+"; hardwareInfo : "+hardwareInfo);
		
		// HARDWAREINFO changes only on result 0; on other results the previous map stays in place.
		if(result == 0){
			XPGDevice.HARDWAREINFO = hardwareInfo;
		}
		
		XPGDevice.RESULT_GETHARDWAREINFO = result;
		
		if(XPGDevice.SEM_GETHARDWAREINFO.availablePermits() == 0){
			Log.v("Renvinex-XPGDevice-getHardwareInfo", "SEM_GETHARDWAREINFO.release();");
			XPGDevice.SEM_GETHARDWAREINFO.release();
		}
		
	}
	
	// Flattens the parameters of every action object into a single status object
	private JSONObject dataToJson(String data) throws JSONException{
		
		Log.d("Renvinex-Device-dataToJson", "data : "+data);
		
		// For example, {"cmd":1,"x":{"on":true}} yields {"on":true}. Every key other than the four
		// skipped ones must hold a JSON object or getJSONObject throws. A parameter name repeated
		// in two actions keeps whichever is visited last.
		JSONObject receive =new JSONObject(data);

		JSONObject deviceStatu = new JSONObject();

        for (Iterator<String> actions = receive.keys(); actions.hasNext(); ) {

            String action = actions.next();

            if(action.equals("cmd") || action.equals("qos") || action.equals("seq") || action.equals("version")){
                continue;
            }
            JSONObject params = receive.getJSONObject(action);
            
            for (Iterator<String> it_params = params.keys(); it_params.hasNext(); ) {
                String param = it_params.next();
                Object value = params.get(param);
                deviceStatu.put(param, value);
            }

        }
        Log.i("deviceStatu", deviceStatu.toString());
		return deviceStatu;
		
	}

}
