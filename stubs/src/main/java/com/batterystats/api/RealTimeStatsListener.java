// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: see BatteryStatsManager.
package com.batterystats.api;

import com.batterystats.model.RealTimeStatsResult;

/**
 * Gets each real-time reading, on the stats thread.
 */
public interface RealTimeStatsListener {
    void onRealTimeStatsDataUpdated(RealTimeStatsResult result);
}
