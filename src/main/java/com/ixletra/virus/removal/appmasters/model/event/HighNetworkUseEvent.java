/*
 * Holds a new AppEntry built from the given one through AppEntry's constructor, not the argument
 * itself.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import com.ixletra.virus.removal.appmasters.model.pojo.AppEntry;

public class HighNetworkUseEvent {
    public AppEntry item;
    public HighNetworkUseEvent(AppEntry item) {
        this.item = new AppEntry(item);
    }
}
