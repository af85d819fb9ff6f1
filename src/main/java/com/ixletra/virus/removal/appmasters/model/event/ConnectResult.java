/*
 * Carries a connection state. The constructor always replaces the FAIL default, even with null.
 */
package com.ixletra.virus.removal.appmasters.model.event;

public class ConnectResult {

    public static enum ConnectState{
        SUCCCESS,
        FAIL,
        HANGON,
        UNCONNECTED
    }

    public ConnectState state = ConnectState.FAIL;

    public ConnectResult(ConnectState state){
        this.state = state;
    }
}
