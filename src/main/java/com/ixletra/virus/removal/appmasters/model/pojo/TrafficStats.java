/*
 * Collects per-app TrafficItem samples plus total received and sent bytes for one sampling window.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import java.util.ArrayList;

/**
 * Holds traffic consumption info for X seconds.
 */
public class TrafficStats {
    public long totalBytesRx;
    public long totalBytesTx;
    public long durationMillis;
    public ArrayList<TrafficItem> items;

    public TrafficStats() {
        totalBytesRx = 0;
        totalBytesTx = 0;
        // Totals start at zero, the item list empty, and the window at 1000 ms until setDuration
        // replaces it.
        durationMillis = 1000;
        this.items = new ArrayList<TrafficItem>();
    }

    public void setTotalBytes(long rx, long tx) {
        this.totalBytesRx = rx;
        this.totalBytesTx = tx;
    }

    public void add(TrafficItem item) {
        items.add(item);
    }

    public void setDuration(long durationMillis) {
        this.durationMillis = durationMillis;
    }

}
