/*
 * Builds one receiver for the four Wi-Fi Direct broadcasts and lets an activity attach and detach
 * it around its own lifecycle; each broadcast it receives is only written to the log under the tag
 * WDUtil. The filter is filled once in the constructor, and the same receiver object is reused, so
 * registerReceiver and unregisterReceiver must be called in pairs.
 */
package com.ixvito.sonicmas;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

/**
 * Wi-Fi Direct: listens to WifiP2pManager's state, peers, connection and this-device broadcasts
 * while the activity registers it.
 */
public class WDUtil {
    private final Activity mActivity;
    private final IntentFilter mIntentFilter = new IntentFilter();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("WDUtil", intent.getAction());
        }
    };

    public WDUtil(Activity activity) {
        mActivity = activity;
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    public void registerReceiver() {
        mActivity.registerReceiver(mReceiver, mIntentFilter);
    }

    public void unregisterReceiver() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so this
        // must follow a matching registerReceiver.
        mActivity.unregisterReceiver(mReceiver);
    }
}
