/*
 * On a connectivity-change broadcast, logs the BSSID of the current Wi-Fi connection when the
 * broadcast's network is connected and NetworkUtil reports the active network as Wi-Fi. It posts
 * no events and stores nothing; its only output is this debug log line.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ixletra.virus.removal.appmasters.helper.NetworkUtil;
import com.ixletra.virus.removal.appmasters.logging.Logger;

public class WifiBssidReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String mAction = intent.getAction();

        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mActiveNetwork = mConnectivityManager
                .getActiveNetworkInfo();

        // The type comes from the active network, while the state check below uses the network in
        // the broadcast, so both must agree for the log to run.
        int netWorkType = NetworkUtil.getNetWorkType(mActiveNetwork);

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (mAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo mNetworkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // All three conditions must hold: detailed state CONNECTED, isConnected true and
            // active type TYPE_WIFI. For example, a mobile-data connection passes the first two
            // and fails the third.
            if (mNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED
                    && mNetworkInfo.isConnected() && netWorkType == NetworkUtil.TYPE_WIFI) {
                // 是wifi
                Logger.d("wifi", "bssid: "
                        + wm.getConnectionInfo().getBSSID());
            }
        }
    }
}
