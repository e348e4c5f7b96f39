/*
 * Tests the XPGDevice Cordova plugin end to end: Console starts the app under Robolectric, and
 * each action goes through Cordova's bridge as cordova.js would send it. The helpers build state
 * step by step: login, then a SoftAP setSSID joins a device, readInfo lists it, selectDevice picks
 * it and bindDevice binds it, so later tests start from newDevice() or bound(). Answers are
 * compared as "STATUS payload" strings. One test reads the plugin's static semaphores and selected
 * device directly and fires the listeners by hand.
 */
package cn.renvinex.cordova.plugins.xpgdevice;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.renvinex.kelaitetp.Console;

import com.xtremeprog.xpgconnect.XPGWifiDevice;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The device cloud and the plugin's statics outlive a test: each test logs in a new uid and uses its own device. */
@RunWith(RobolectricTestRunner.class)
public class XPGDeviceTest {

    private final Console app = new Console();
    private final String uid = "uid" + System.nanoTime();

    @Before
    public void start() throws Exception {
        // Must run before any call, because call relies on the bridge and the secret that start
        // sets up.
        app.start();
    }

    /** The last answer, without its callback id. */
    private String call(String action, Object... args) throws Exception {
        // The arguments become the JSON array string the bridge expects. Console.call returns
        // every line printed while it waited, JS messages included, so the final answer is the
        // last line.
        List<String> out = app.call("XPGDevice", action, new JSONArray(asList(args)).toString());
        // Strips the callback id and keeps status and payload; for example "OK XPGDevice3 \"OK\""
        // becomes "OK \"OK\"". When nothing came back, the result is "".
        return out.isEmpty() ? "" : out.get(out.size() - 1).replaceFirst(" XPGDevice\\d+", "");
    }

    private String login() throws Exception {
        return call("userLoginAnonymous", uid, "token", "app", false);
    }

    private JSONObject device(int fromEnd) throws Exception {
        // substring(3) drops the "OK " prefix and leaves the JSON array of devices; after a failed
        // readInfo ("ERROR -1") the parse would throw.
        JSONArray devices = new JSONArray(call("readInfo", "").substring(3));
        // fromEnd 1 is the last device listed and 2 the one before it; a newly joined device is
        // expected last.
        return devices.getJSONObject(devices.length() - fromEnd);
    }

    /** Logs in, joins a new device to the Wi-Fi and returns its readInfo entry. */
    private JSONObject newDevice() throws Exception {
        login();
        // A successful SoftAP setSSID is what adds a device to the readInfo list.
        call("setSSID", "SoftAP", "Home", "key");
        return device(1);
    }

    private String select(JSONObject device) throws Exception {
        return call("selectDevice", device.getString("mac"), device.getString("did"));
    }

    private JSONObject bound() throws Exception {
        JSONObject device = newDevice();
        select(device);
        // bindDevice acts on the selected device, so select must come first.
        assertEquals("OK \"OK\"", call("bindDevice"));
        return device;
    }

    @Test
    public void userLoginAnonymous() throws Exception {
        assertEquals("OK \"OK\"", login());
        // A successful login is expected to have copied every top-level asset into the cache
        // directory.
        for (String name : app.activity.getAssets().list("")) {
            assertTrue(name, new File(app.activity.getCacheDir(), name).exists());
        }
        // An empty uid and token are refused with -1.
        assertEquals("ERROR -1", call("userLoginAnonymous", "", "", "app", true));
    }

    @Test
    public void setSSID() throws Exception {
        login();
        assertEquals("OK \"OK\"", call("setSSID", "SoftAP", "Home", "key"));
        // Both the SoftAP and the AirLink mode are accepted for the same network.
        assertEquals("OK \"OK\"", call("setSSID", "AirLink", "Home", "key"));
    }

    @Test
    public void readInfo() throws Exception {
        // This login has an empty uid and fails, so the readInfo that follows has no session and
        // answers ERROR -1.
        call("userLoginAnonymous", "", "", "app", false);
        assertEquals("ERROR -1", call("readInfo", ""));
        JSONObject device = newDevice();
        // A freshly joined device is unbound, not connected, online and on the LAN, and its did is
        // "did" followed by its mac.
        assertEquals(asList(false, false, true, true, "did" + device.get("mac"), "YOUR_PRODUCT_KEY", ""),
                asList(device.get("isBind"), device.get("isConnected"), device.get("isOnline"), device.get("isLAN"),
                        device.get("did"), device.get("productKey"), device.get("firmwareIdKey")));
    }

    @Test
    public void selectDeviceThatNeedsNoLogin() throws Exception {
        login();
        // A mac that was never joined is refused even while logged in.
        assertEquals("ERROR -1", call("selectDevice", "ACCF23FFFFFF", "didACCF23FFFFFF"));
        assertEquals("OK \"OK\"", select(newDevice()));
    }

    @Test
    public void bindDeviceAfterFailedSetSSID() throws Exception {
        JSONObject device = newDevice();
        // AirLink with an empty SSID and key fails with 1, but the device joined earlier can still
        // be selected and bound.
        assertEquals("ERROR 1", call("setSSID", "AirLink", "", ""));
        select(device);
        assertEquals("OK \"OK\"", call("bindDevice"));
        assertEquals(true, device(1).get("isBind"));
    }

    @Test
    public void selectBoundDeviceLogsIn() throws Exception {
        JSONObject device = bound();
        // Selecting a device that is already bound answers an object after "OK ", showing it
        // connected, that is, logged in.
        JSONObject info = new JSONObject(select(device).substring(3));
        assertEquals(asList(true, true, device.get("mac"), "1.0"),
                asList(info.get("isBind"), info.get("isConnected"), info.get("firmwareIdKey"), info.get("wifiSoftVerKey")));
    }

    @Test
    public void writeJson() throws Exception {
        select(bound());
        // writeJson keeps earlier keys, so each answer holds all values written so far.
        assertEquals("OK {\"speed\":10}", call("writeJson", "int", "speed", "10"));
        assertEquals("OK {\"speed\":10,\"on\":true}", call("writeJson", "boolean", "on", "true"));
        // getKeyStatus changes nothing and returns the current state.
        assertEquals("OK {\"speed\":10,\"on\":true}", call("writeJson", "getKeyStatus", "", ""));
    }

    @Test
    public void writeJsonToADeviceNotLoggedInAnswersOnce() throws Exception {
        // bound() selected the device before binding it, so the device is bound but not logged in.
        bound();
        // Lowers Cordova's log threshold to warnings so that Cordova's "second callback" warning
        // would be logged and show up in ShadowLog.
        LOG.setLogLevel(LOG.WARN);
        assertEquals("OK {\"speed\":10}", call("writeJson", "int", "speed", "10"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("Attempted to send a second callback"));
        }
    }

    @Test
    public void answersThatComeBeforeTheWaitAreKept() throws Exception {
        select(newDevice());
        XPGWifiDevice device = XPGDevice.XPGWIFIDEVICE;
        List<Semaphore> answers = asList(XPGDevice.SEM_DIDLOGIN, XPGDevice.SEM_RECEIVEDATA, XPGDevice.SEM_GETHARDWAREINFO,
                XPGDevice.SEM_BIND, XPGDevice.SEM_UNBIND, XPGDevice.SEM_SETSSID);
        // Clears any permits left from selectDevice, so each count below comes only from the calls
        // made here.
        for (Semaphore answer : answers) answer.drainPermits();
        XPGWifiDeviceListener deviceListener = new XPGWifiDeviceListener();
        // The callbacks fire with no call waiting on them; each semaphore must then hold exactly
        // one permit, so an answer that arrives before the wait is not lost.
        deviceListener.didLogin(device, 0);
        deviceListener.didReceiveData(device, new ConcurrentHashMap<String, Object>(), 0);
        deviceListener.didQueryHardwareInfo(device, 0, new ConcurrentHashMap<String, String>());
        XPGWifiSDKListener sdkListener = new XPGWifiSDKListener();
        sdkListener.didBindDevice(0, "", device.getDid());
        sdkListener.didUnbindDevice(0, "", device.getDid());
        sdkListener.didSetDeviceWifi(0, device);
        for (Semaphore answer : answers) assertEquals(1, answer.drainPermits());
    }

    @Test
    public void deviceLogin() throws Exception {
        bound();
        // The second setSSID joins another device, which becomes last. deviceLogin acts on the
        // bound, selected device, now second from the end, so only that one is connected.
        call("setSSID", "AirLink", "Home", "key");
        assertEquals("OK \"OK\"", call("deviceLogin"));
        assertEquals(asList(true, false), asList(device(2).get("isConnected"), device(1).get("isConnected")));
    }

    @Test
    public void unbindDeviceAfterFailedSetSSID() throws Exception {
        bound();
        assertEquals("ERROR 1", call("setSSID", "AirLink", "", ""));
        // Unbinding still works after a failed setSSID.
        assertEquals("OK \"OK\"", call("unbindDevice"));
        assertEquals(false, device(1).get("isBind"));
    }

    @Test
    public void unknownActionAnswersMinusOne() throws Exception {
        // An action the plugin does not know answers -1.
        assertEquals("ERROR -1", call("ping"));
    }
}
