package com.ixletra.virus.removal.appmasters.model.event;

import com.batterystats.model.RealTimeStatsResult;

/**
 * Event wrapping a real-time battery stats reading.
 */
public class RealTimeStatsEvent {
    public RealTimeStatsResult statsData;

    public RealTimeStatsEvent(RealTimeStatsResult statsData) {
        this.statsData = statsData;
    }
}
