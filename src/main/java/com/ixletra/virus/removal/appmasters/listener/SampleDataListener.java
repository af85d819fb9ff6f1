package com.ixletra.virus.removal.appmasters.listener;

import com.ixletra.virus.removal.appmasters.model.pojo.TrafficStats;

/**
 * Receives each traffic sample of a Sampler, on the sampler's thread.
 */
public interface SampleDataListener {
    void updateData(TrafficStats stats);
}
