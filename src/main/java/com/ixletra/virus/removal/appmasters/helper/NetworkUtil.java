/*
 * Sorts the current connection into the app's own type codes. activeNetwork supplies the
 * ConnectivityManager's NetworkInfo for the two connectivity checks. getNetWorkType maps a
 * NetworkInfo by transport and hands mobile links to mobileGeneration, which sorts them by radio
 * subtype. getNetWorkTypeName turns a code back into its label through NetworkTypeNames.
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The active network and its type. Types: 0 none, 1 Wi-Fi (the same value as
 * ConnectivityManager.TYPE_WIFI), 2 to 5 the mobile generations 2G to 5G, 6 Ethernet, -1 other.
 */
public class NetworkUtil {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    public static final int TYPE_5G = 5;
    public static final int TYPE_ETHERNET = 6;
    public static final int TYPE_OTHER = -1;

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network, so isConnected and isConnectedWifi
        // return false instead of failing on null.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is active but not yet connected, for example still connecting, counts as
        // false.
        return info != null && info.isConnected();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The type of the given network (see the class comment); 0 for null. */
    @SuppressWarnings("deprecation")
    public static int getNetWorkType(NetworkInfo info) {
        if (info == null) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile links are split further by radio subtype; for example, an LTE subtype
                // gives TYPE_4G (4).
                return mobileGeneration(info.getSubtype());
            default:
                // Any other transport, such as Bluetooth or VPN, gives TYPE_OTHER (-1), which has
                // no label in NetworkTypeNames.
                return TYPE_OTHER;
        }
    }

    /** The type's display name, e.g. "4G"; "" for no network or an unknown type. */
    public static String getNetWorkTypeName(Context context, int type) {
        String name = NetworkTypeNames.typeNames.get(type);
        // Codes without a label, TYPE_NONE and TYPE_OTHER, give an empty string, never null; the
        // context is not used.
        return name == null ? "" : name;
    }

    private static int mobileGeneration(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, mobile service carried over Wi-Fi, is counted as 4G here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return TYPE_5G;
            default:
                // Unknown or newer subtypes, including NETWORK_TYPE_UNKNOWN, fall to TYPE_OTHER.
                return TYPE_OTHER;
        }
    }
}
