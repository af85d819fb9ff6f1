/*
 * Reads the install referrer that the Play Store sends with INSTALL_REFERRER and saves selected
 * parameters to AppPreferences. The referrer is URL-decoded, split on "&" into parameters, and
 * each parameter is split on "=". A "channel" parameter saves its value and the whole decoded
 * referrer, "sub_ch" saves its value, and "utm_source" is only logged. Any exception, including
 * one from a null action, is caught and ignored.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import java.net.URLDecoder;

/**
 *googleplay安装来源(referrer)的接受广播
 */
public class InstallRefererReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallRefererReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                if (intent.hasExtra("referrer")) {
                    Logger.d(TAG, "Install:" + intent.getStringExtra("referrer"));
                    // Decoding comes before splitting, so encoded separators count as separators:
                    // "channel%3Dabc%26sub_ch%3Dx" decodes to "channel=abc&sub_ch=x" and sets both
                    // keys.
                    String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                    String campaign = "";
                    String[] params = referrer.split("&");
                    for (String param : params) {
                        // "a=b=c" splits into three pieces, and only the first two are used, so
                        // the key is "a" and the value is "b".
                        String keyValue[] = param.split("=");
                        // A parameter without a value is skipped.
                        if (keyValue.length < 2) {
                            continue;
                        }
                        if (keyValue[0].equals("utm_source")) {
                            campaign = keyValue[1];
                        } else if (keyValue[0].equals("channel")) {
                            // If "channel" appears more than once, each occurrence overwrites the
                            // stored values, so the last one wins.
                            AppPreferences.setString("channel", keyValue[1]);
                            AppPreferences.setString("referrer", referrer);
                        } else if (keyValue[0].equals("sub_ch")) {
                            AppPreferences.setString("sub_ch", keyValue[1]);
                        }
                    }

                    // When no "utm_source" with a value was found, campaign stays empty and the
                    // log reads "Install()".
                    Logger.d(TAG, String.format("Install(%s)", campaign));
                }
            }
        } catch (Exception e) {
        }
    }

}
