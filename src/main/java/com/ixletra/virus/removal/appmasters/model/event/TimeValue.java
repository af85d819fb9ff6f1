package com.ixletra.virus.removal.appmasters.model.event;

/**
 * Event carrying a millisecond value.
 */
public class TimeValue {
    public long millis;
    public TimeValue(long millis){
        this.millis= millis;
    }
}
