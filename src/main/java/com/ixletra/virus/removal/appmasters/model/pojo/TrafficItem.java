package com.ixletra.virus.removal.appmasters.model.pojo;

/**
 * One app's traffic in a sample: the bytes it received and sent.
 */
public class TrafficItem {
    public String name;
    public long rxBytes;
    public long txBytes;

    public TrafficItem(String name, long rxBytes, long txBytes) {
        this.name = name;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}
