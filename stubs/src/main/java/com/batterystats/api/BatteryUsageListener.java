// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: see BatteryStatsManager.
package com.batterystats.api;

import com.batterystats.model.BatteryDrainResult;

/**
 * Told, on the stats thread, when a background app drains the battery fast.
 */
public interface BatteryUsageListener {
    void onBatteryDrainFast(BatteryDrainResult result);
}
