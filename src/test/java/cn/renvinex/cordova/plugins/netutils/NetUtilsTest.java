/*
 * Robolectric tests of the network plugin. Console's wifi helper fills the shadowed wifi state
 * from a comma-separated SSID list, and the tests read scan results, connection type, current SSID
 * and connected flags back through the plugin. Failed checks answer as errors carrying the text
 * "false", and an unknown action answers error 0.
 */
package cn.renvinex.cordova.plugins.netutils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import cn.renvinex.kelaitetp.Console;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    private final Console app = new Console();

    @Before
    public void start() throws Exception {
        app.start();
    }

    private List<String> call(String action) throws Exception {
        return app.call("NetUtils", action, "[]");
    }

    @Test
    public void getCurrentWifiScanResult() throws Exception {
        app.wifi("Home,Office");
        String answer = call("getCurrentWifiScanResult").get(0);
        // Each scan result appears in its text form, which starts with its SSID. The first entry
        // is therefore checked by prefix and the second by a contained substring.
        assertTrue(answer, answer.startsWith("OK NetUtils0 \"[SSID: \\\"Home\\\", ") && answer.contains(", SSID: \\\"Office\\\", "));
    }

    @Test
    public void getConnectedType() throws Exception {
        // 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI; with no active network the
        // answer is -1.
        assertEquals(asList("OK NetUtils0 0"), call("getConnectedType"));
        app.wifi("Home");
        assertEquals(asList("OK NetUtils1 1"), call("getConnectedType"));
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertEquals(asList("OK NetUtils2 -1"), call("getConnectedType"));
    }

    @Test
    public void getCurentWifiSSID() throws Exception {
        app.wifi("Home");
        assertEquals(asList("OK NetUtils0 \"Home\""), call("getCurentWifiSSID"));
        // A fresh WifiInfo carries no SSID, for which the answer is expected to be "<unknown
        // ssid>".
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(ShadowWifiInfo.newInstance());
        assertEquals(asList("OK NetUtils1 \"<unknown ssid>\""), call("getCurentWifiSSID"));
    }

    @Test
    public void isWifiConnected() throws Exception {
        assertEquals(asList("ERROR NetUtils0 \"false\""), call("isWifiConnected"));
        app.wifi("Home");
        assertEquals(asList("OK NetUtils1 \"true\""), call("isWifiConnected"));
    }

    @Test
    public void isMobileConnected() throws Exception {
        // Robolectric's starting connectivity has mobile connected. Replacing its mobile
        // NetworkInfo with a DISCONNECTED one flips the answer to an error.
        assertEquals(asList("OK NetUtils0 \"true\""), call("isMobileConnected"));
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(asList("ERROR NetUtils1 \"false\""), call("isMobileConnected"));
    }

    @Test
    public void getSSIDList() throws Exception {
        app.wifi("Home,Office,Home");
        // The list keeps scan order and the repeated "Home", and it arrives as a JSON array
        // encoded inside a string.
        assertEquals(asList("OK NetUtils0 \"[{\\\"name\\\":\\\"Home\\\"},{\\\"name\\\":\\\"Office\\\"},{\\\"name\\\":\\\"Home\\\"}]\""),
                call("getSSIDList"));
    }

    @Test
    public void unknownActionAnswersZero() throws Exception {
        assertEquals(asList("ERROR NetUtils0 0"), call("ping"));
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }
}
