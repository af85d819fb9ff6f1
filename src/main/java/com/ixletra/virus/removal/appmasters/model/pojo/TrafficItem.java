package com.ixletra.virus.removal.appmasters.model.pojo;

/**
 * A named item with start and end times, in the same units the caller uses.
 */
public class TrafficItem {
    public String name;
    public long startTime;
    public long endTime;

    public TrafficItem(String name, long startTime, long endTime) {
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
