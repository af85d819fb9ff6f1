// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: see com.batterystats.api.BatteryStatsManager.
package com.batterystats.model;

import java.util.ArrayList;

/**
 * One real-time reading: the battery current and drain rate, and each app's part of them.
 */
public class RealTimeStatsResult {
    /** Apps that used CPU time in the last interval, sorted by power, largest first. */
    public ArrayList<AppConsumeStat> appStats = new ArrayList<AppConsumeStat>();
    /** Battery current in mA. */
    public double totalPower;
    /** Battery drain in % per minute. */
    public double totalDrain;

    public RealTimeStatsResult() {
    }
}
