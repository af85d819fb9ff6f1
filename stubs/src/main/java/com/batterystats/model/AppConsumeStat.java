// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: see com.batterystats.api.BatteryStatsManager.
package com.batterystats.model;

/**
 * One app's battery use: its share of the measured CPU time and, in real-time results, the part of
 * the battery current and drain rate that share stands for.
 */
public class AppConsumeStat {
    public String packageName;
    /** Share of the CPU time of all counted apps, 0..1. */
    public double percent;
    /** Current in mA. */
    public double power;
    /** Battery drain in % per minute. */
    public double drain;

    public AppConsumeStat() {
    }
}
