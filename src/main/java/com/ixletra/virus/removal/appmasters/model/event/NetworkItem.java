/*
 * Describes one network entry: its connect type, title, numeric type and Android NetworkInfo, set
 * in the constructor and read through getters.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import android.net.NetworkInfo;

public class NetworkItem {
    /**
     * The fields have package access, so classes in this package can still change them after
     * construction.
     */
    NetworkInfo networkInfo;
    String connectType;
    String title;
    int networkType ;
    public NetworkItem(String connectType, String title, int networkType, NetworkInfo info){
        this.connectType = connectType;
        this.title = title;
        this.networkType = networkType;
        this.networkInfo = info;
    }
    public String getNetworkConnectType(){
        return connectType;
    }

    public NetworkInfo getInfo() {
        return networkInfo;
    }

    public int getNetworkType(){
        return networkType;
    }
    public String getTitle(){
        return title;
    }
}
