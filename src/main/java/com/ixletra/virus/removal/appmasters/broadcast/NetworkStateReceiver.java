/*
 * Turns connectivity-change broadcasts into NetworkItem events on the default EventBus. Before the
 * action is checked, it reads the active network's type through NetworkUtil and the current Wi-Fi
 * SSID through NetworkStatusActivity.extractSSIDString. It then switches on the detailed state of
 * the NetworkInfo carried by the broadcast. CONNECTED posts the SSID, type and NetworkInfo;
 * SCANNING, CONNECTING and other states post only a status string; OBTAINING_IPADDR posts nothing.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixletra.virus.removal.appmasters.activity.NetworkStatusActivity;
import com.ixletra.virus.removal.appmasters.helper.NetworkUtil;
import com.ixletra.virus.removal.appmasters.model.event.NetworkItem;

import de.greenrobot.event.EventBus;

/**
 * 网络状态改变后的接受广播
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String mAction = intent.getAction();
        ConnectivityManager mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that null is
        // passed to NetworkUtil unchanged.
        NetworkInfo mActiveNetwork = mConnectivityManager.getActiveNetworkInfo();
        int netWorkType = NetworkUtil.getNetWorkType(mActiveNetwork);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // The SSID is read on every broadcast, whatever its action, and before the action is
        // checked.
        String ssid = NetworkStatusActivity.extractSSIDString(info.getSSID());
        if (mAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // This extra describes the network the broadcast is about, which need not be the
            // active network read above.
            NetworkInfo mNetworkInfo = intent.getParcelableExtra(
                    ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState state = mNetworkInfo.getDetailedState();
            switch (state) {
                // No event is posted for this state.
                case OBTAINING_IPADDR:
                    break;
                case CONNECTED: {
                    EventBus.getDefault().post(new NetworkItem("connected", ssid, netWorkType, mNetworkInfo));
                    break;
                }
                case SCANNING:
                    // Non-connected states post a null SSID, type 0 and a null NetworkInfo, with
                    // only the status string telling them apart.
                    EventBus.getDefault().post(new NetworkItem("scaning", null, 0, null));
                    break;
                case CONNECTING:
                    EventBus.getDefault().post(new NetworkItem("connecting", null, 0, null));
                    break;
                default:
                    // Covers DISCONNECTED and every other detailed state not listed above.
                    EventBus.getDefault().post(new NetworkItem("default", null, 0, null));
                    break;
            }
        }
    }
}
