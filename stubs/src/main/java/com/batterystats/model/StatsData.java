// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: see com.batterystats.api.BatteryStatsManager.
package com.batterystats.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The battery-use ranking since the device was last unplugged.
 */
public class StatsData {
    /** Sorted by share, largest first. */
    public List<AppConsumeStat> appStats = new ArrayList<AppConsumeStat>();
    /** Time of the last sample, epoch ms (0 before the first). */
    public long updateTime;
}
