/*
 * Runs the app under Robolectric and acts as the JavaScript side of Cordova's bridge. start must
 * come first: it installs packages and sets up Wi-Fi before the activity is built, so the app sees
 * them from creation; it then finishes the page load by hand, takes the _cordovaNative interface
 * and gets the bridge secret. call sends with exec, then loops on decode while advancing the main
 * looper, launching or recording started activities and fetching further messages until a
 * deadline. api, secret, nextId, activity and intents are shared across all calls on one instance.
 */
package cn.renvinex.kelaitetp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: launches MainActivity and sends each line of the file named by -Dcalls
 * ("Service action [json args]", # lines skipped) through Cordova's bridge as cordova.js does,
 * printing every message that comes back; a line "broadcast ACTION {extras}" sends that broadcast
 * to the app, as another app or a service would. -Dinstalled=pkg,pkg installs packages; -Dwifi=SSID,SSID
 * makes Wi-Fi the connected, active network on the first SSID with those SSIDs as scan results.
 * Run as: mvn -q test -Dtest=Console -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

    /** How long a call waits for its answer, in milliseconds. */
    private static final long WAIT = 4000;

    /**
     * Set by start; null until then.
     */
    public CordovaActivity activity;
    /** Intents sent to other apps, in the order they were started. */
    public final List<Intent> intents = new ArrayList<>();
    /**
     * api and secret are set in start; exec and retrieveJsMessages both need the secret. nextId
     * numbers callback ids per instance, for example "XPGDevice0" and then "XPGDevice1".
     */
    private ExposedJsApi api;
    private int secret;
    private int nextId;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Splits into at most three parts, so JSON arguments that contain spaces stay whole;
            // "XPGDevice readInfo [\"\"]" gives the service, the action and the args.
            String[] part = line.split("\\s+", 3);
            System.out.println("> " + line);
            if (part[0].equals("broadcast")) broadcast(part[1], part.length > 2 ? part[2] : "{}");
            else call(part[0], part[1], part.length > 2 ? part[2] : "[]");
        }
    }

    public void start() throws Exception {
        // Sends the app's Android log to stdout, so plugin logs print alongside the answers.
        ShadowLog.stream = System.out;
        // Packages and Wi-Fi are set before buildActivity, so the app already sees them from its
        // onCreate.
        install(System.getProperty("installed", ""));
        wifi(System.getProperty("wifi", ""));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is not public, so it is read by reflection on CordovaActivity, the class that
        // declares it.
        CordovaWebViewEngine engine = ((CordovaWebView) field(activity, CordovaActivity.class, "appView")).getEngine();
        WebView webView = (WebView) engine.getView();
        // Calls onPageFinished by hand, as the WebView would once the page loads.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // The object the app registered under _cordovaNative, the name cordova.js calls into.
        api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        CordovaBridge bridge = (CordovaBridge) field(engine, engine.getClass(), "bridge");
        // The gap_init prompt answers with the bridge secret as a decimal string.
        secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/index.html", "", "gap_init:0"));
    }

    public void install(String packages) {
        for (String name : packages.split(",")) {
            // The default property "" splits into one empty name, which this check skips.
            if (name.isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            // Registers the package with Robolectric's package manager, so lookups by the app find
            // it.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    public void wifi(String ssids) {
        // With no SSIDs, the Wi-Fi and network state stay at Robolectric's defaults.
        if (ssids.isEmpty()) return;
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        List<ScanResult> scans = new ArrayList<>();
        for (String ssid : ssids.split(",")) {
            ScanResult scan = new ScanResult();
            scan.SSID = ssid;
            // Sets both the SSID string and the WifiSsid, so the network reads the same whichever
            // field the app uses.
            scan.wifiSsid = WifiSsid.fromUtf8Text(ssid);
            scans.add(scan);
        }
        shadowOf(wifiManager).setScanResults(scans);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The first SSID becomes the connected network; "Home,Other" connects to Home and lists
        // both as scan results.
        shadowOf(info).setSSID(ssids.split(",")[0]);
        shadowOf(wifiManager).setConnectionInfo(info);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        // The network is also made active, so the active network is this connected Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    /** Sends a broadcast to this app with the JSON object's entries as string extras. */
    public void broadcast(String action, String extras) throws Exception {
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent(action).setPackage(activity.getPackageName());
        JSONObject json = new JSONObject(extras);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, json.getString(key));
        }
        activity.sendBroadcast(intent);
        // Runs the main looper, so the receivers have handled the broadcast before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one call and returns what came back while waiting for its answer, as printed. */
    public List<String> call(String service, String action, String args) throws Exception {
        String id = service + nextId++;
        List<String> out = new ArrayList<>();
        // With no final answer, the loop returns after WAIT ms with whatever came back.
        long end = System.currentTimeMillis() + WAIT;
        // exec returns the messages the call queued at once; later ones are fetched in the loop.
        String messages = api.exec(secret, service, action, id, args);
        while (true) {
            // Once the final answer is seen, the wait shrinks to at most 300 ms more, so late
            // messages still print; an answer at 1000 ms ends the call at about 1300 ms.
            if (decode(messages, id, out)) end = Math.min(end, System.currentTimeMillis() + 300);
            if (System.currentTimeMillis() > end) return out;
            // The real sleep lets the plugin's background threads run; idleFor then moves the main
            // looper's clock 50 ms ahead and runs whatever was posted to it.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each round empties Robolectric's queue of started activities.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started(intent, out);
            }
            messages = api.retrieveJsMessages(secret, false);
        }
    }

    /** Launches an activity of this app as Android would; an intent for another app is printed. */
    private void started(Intent intent, List<String> out) throws Exception {
        // This app's own activities are built and run; activities of other apps are only recorded
        // and printed.
        ResolveInfo target = activity.getPackageManager().resolveActivity(intent, 0);
        if (target != null && activity.getPackageName().equals(target.activityInfo.packageName)) {
            Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            // The activity is built with the intent, so getIntent returns it with its extras.
            Robolectric.buildActivity(type, intent).setup();
            return;
        }
        intents.add(intent);
        StringBuilder text = new StringBuilder("INTENT ").append(intent.getAction()).append(' ')
                .append(intent.getPackage() != null ? intent.getPackage() : intent.getComponent());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
            Object value = extras.get(key);
            text.append(' ').append(key).append('=')
                    .append(value instanceof byte[] ? "byte[" + ((byte[]) value).length + "]" : value);
        }
        print(text.toString(), out);
    }

    /** Decodes the bridge's "length message" list; true when it holds the final answer to id. */
    private boolean decode(String messages, String id, List<String> out) {
        boolean answered = false;
        int at = 0;
        // The messages come as "<length> <message>" pairs one after another; decoding stops at a
        // '*' or at the end, and call fetches again.
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            int length = Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // A message starting with J is JavaScript for the page and is printed as such.
            if (message.charAt(0) == 'J') {
                print("JS " + message.substring(1), out);
                continue;
            }
            String[] part = message.split(" ", 3);
            // part[0] is a flag character, a keep-callback digit, then the Status ordinal; "S01"
            // gives Status 1, OK.
            String status = PluginResult.Status.values()[Integer.parseInt(part[0].substring(2))].name();
            // Only a final result for this call's id ends the wait; a kept-callback message ('1')
            // does not.
            answered |= part[1].equals(id) && part[0].charAt(1) == '0';
            print(status + " " + part[1] + " " + payload(part[2]), out);
        }
        return answered;
    }

    private static String payload(String encoded) {
        // 's' is a string, printed JSON-quoted; 'n' is a number; 'N' is null. Anything else is
        // printed as it came, such as a JSON object. An empty payload prints "".
        switch (encoded.isEmpty() ? ' ' : encoded.charAt(0)) {
            case 's': return JSONObject.quote(encoded.substring(1));
            case 'n': return encoded.substring(1);
            case 'N': return "null";
            default: return encoded;
        }
    }

    private static void print(String line, List<String> out) {
        System.out.println(line);
        out.add(line);
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field, as CordovaActivity is for appView.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
