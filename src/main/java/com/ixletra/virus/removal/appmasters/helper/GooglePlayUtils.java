package com.ixletra.virus.removal.appmasters.helper;

import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

public class GooglePlayUtils {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * The package's store page: a market:// link when the Play Store app is installed, the web
     * page otherwise.
     */
    public static Uri getGooglePlay(String packageName) {
        try {
            ApplicationEx.getInstance().getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return Uri.parse("market://details?id=" + packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
