/*
 * Holds one process-wide high-performance Wi-Fi lock in a static field: InitWifi creates and
 * acquires it, and UninitWifi releases and clears it so a later InitWifi starts fresh.
 */
package com.ixvito.sonicmas;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Keeps the Wi-Fi up for the app while it runs: InitWifi takes a WifiLock and acquires it,
 * UninitWifi releases it.
 */
public class WifiUtil {
    private static WifiManager.WifiLock s_wifiLock;

    public static void InitWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        s_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "sonicmas");
        s_wifiLock.acquire();
    }

    public static void UninitWifi() {
        // Does nothing when InitWifi never ran, as when consent was declined.
        if (s_wifiLock != null) {
            // The isHeld check matters because a counted lock throws when released more times than
            // it was acquired.
            if (s_wifiLock.isHeld()) {
                s_wifiLock.release();
            }
            s_wifiLock = null;
        }
    }
}
