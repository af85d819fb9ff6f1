// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: see com.batterystats.api.BatteryStatsManager.
package com.batterystats.model;

/**
 * The app found draining the battery fast.
 */
public class BatteryDrainResult {
    public String packageName;

    public BatteryDrainResult(String packageName) {
        this.packageName = packageName;
    }
}
