/*
 * Event carrying one TrafficStats sample, stored as the given reference.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import com.ixletra.virus.removal.appmasters.model.pojo.TrafficStats;

public class TrafficSampleEvent {

    public TrafficStats item;

    public TrafficSampleEvent(TrafficStats item) {
        this.item = item;
    }

}
