// Stands in for the battery-stats SDK (com.batterystats), which no registry serves. Real-work
// replacement written from the app's callers: see BatteryStatsManager.
package com.batterystats.api;

import android.content.Context;

/**
 * What the host app tells the stats manager, given to {@link BatteryStatsManager#init}.
 */
public interface BatteryStatsCallback {
    /** Whether the host turns on the SDK's battery protection (not part of this replacement). */
    boolean isBatteryProtectEnable();

    /** The package in the foreground, or null/"" when unknown; such an app is never reported as draining. */
    String getTopActivityWithoutCheckPermission(Context context);
}
