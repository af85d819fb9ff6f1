package com.ixletra.virus.removal.appmasters.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Display names of the network types NetworkUtil.getNetWorkType gives. Type 0 (no network) has
 * no name, so callers show their "disconnected" text for it.
 */
public class NetworkTypeNames {
    public static final Map<Integer, String> typeNames;

    static {
        Map<Integer, String> names = new HashMap<>();
        names.put(NetworkUtil.TYPE_WIFI, "Wi-Fi");
        names.put(NetworkUtil.TYPE_2G, "2G");
        names.put(NetworkUtil.TYPE_3G, "3G");
        names.put(NetworkUtil.TYPE_4G, "4G");
        names.put(NetworkUtil.TYPE_5G, "5G");
        names.put(NetworkUtil.TYPE_ETHERNET, "Ethernet");
        typeNames = Collections.unmodifiableMap(names);
    }
}
