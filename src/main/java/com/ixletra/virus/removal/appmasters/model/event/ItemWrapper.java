package com.ixletra.virus.removal.appmasters.model.event;

import com.ixletra.virus.removal.appmasters.model.pojo.TrafficStats;

/**
 * Event wrapping a TrafficStats item.
 */
public class ItemWrapper {

    public TrafficStats item;

    public ItemWrapper(TrafficStats item) {
        this.item = item;
    }

}
