// Stand-in for the Wi-Fi device SDK: a Wi-Fi network in an SSID list; the project only names the type.
package com.xtremeprog.xpgconnect;

public class XPGWifiSSID {
}
