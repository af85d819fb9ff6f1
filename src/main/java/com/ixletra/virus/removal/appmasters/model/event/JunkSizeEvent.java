package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Posted by JunkPreScanManager with the junk size its pre-scan found, in bytes.
 */
public class JunkSizeEvent {
    public long junkSize;
    public JunkSizeEvent(long junkSize){
        this.junkSize= junkSize;
    }
}
