package com.ixletra.virus.removal.appmasters.model.event;

import com.batterystats.model.RealTimeStatsResult;

/**
 * Event wrapping a real-time battery stats reading.
 */
public class ServiceHolder {
    public RealTimeStatsResult statsData;

    public ServiceHolder(RealTimeStatsResult statsData) {
        this.statsData = statsData;
    }
}
