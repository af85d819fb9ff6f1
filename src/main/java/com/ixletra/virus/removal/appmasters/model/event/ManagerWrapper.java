/*
 * Holds a BatteryStatsManager fixed at construction. With no setter, getManager always returns
 * that instance.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import com.batterystats.api.BatteryStatsManager;

public class ManagerWrapper {

    private BatteryStatsManager manager;

    public ManagerWrapper(BatteryStatsManager manager) {
        this.manager = manager;
    }

    public BatteryStatsManager getManager() {
        return manager;
    }

}
