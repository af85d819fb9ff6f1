/*
 * Counts callers by their hash code so that BatteryStatsManager's real-time stats run while at
 * least one caller is registered. Starting registers two listeners: one forwards each update on
 * EventBus as a RealTimeStatsEvent, and the other sends a notification naming the package that
 * drains fast. Stopping happens when the last caller is removed, and it also drops the update
 * listener.
 */
package com.ixletra.virus.removal.appmasters.manager;

import com.batterystats.api.BatteryStatsManager;
import com.batterystats.api.BatteryUsageListener;
import com.batterystats.api.RealTimeStatsEngine;
import com.batterystats.api.RealTimeStatsListener;
import com.batterystats.model.AppConsumeStat;
import com.batterystats.model.BatteryDrainResult;
import com.batterystats.model.RealTimeStatsResult;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.RealTimeStatsEvent;

import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

public class RealTimeStatsManager {
    private static RealTimeStatsManager instance = null;
    /**
     * Keyed by the owner's hashCode; the value is always 1. Two owners with equal hash codes count
     * as one.
     */
    private ConcurrentHashMap<Integer, Integer> registeredOwners = new ConcurrentHashMap<Integer, Integer>();
    private RealTimeStatsListener realTimeStatsListener = new RealTimeStatsListener() {

		@Override
		public void onRealTimeStatsDataUpdated(RealTimeStatsResult realTimeStatsResult) {
			for(AppConsumeStat stat : realTimeStatsResult.appStats) {
				Logger.d("instant", stat.packageName + ", " + stat.power + ", " + stat.power);
			}
			EventBus.getDefault().post(new RealTimeStatsEvent(realTimeStatsResult));
		}
	};

    private BatteryUsageListener batteryUsageListener = new BatteryUsageListener() {
		@Override
		public void onBatteryDrainFast(BatteryDrainResult result) {
			Logger.d("instant", "Drain Fast: " + result.packageName);
			NotificationHelper.getInstance().sendBatteryDrainFastNotification(result.packageName);
		}
    };
    
    public static RealTimeStatsManager getInstance() {
        // Creation is guarded by a class lock, so concurrent first calls build one instance.
        synchronized (RealTimeStatsEngine.class) {
            if (instance == null)
                instance = new RealTimeStatsManager();
        }
        return instance;
    }

    private RealTimeStatsManager() {
      
    }

    public void startRealTimeStats(Object owner) {
        int id = owner.hashCode();
        // A repeated start by the same owner does not raise the count.
        if (!registeredOwners.containsKey(id)) {
            registeredOwners.put(id, 1);
        }
        Logger.d("BatteryInstantManager", "startRealTimeStats: " + registeredOwners.size());
        // Runs when this owner is the only one registered. For A start, B start, A start, only the
        // first call starts the engine.
        if (registeredOwners.size() <= 1) {
            BatteryStatsManager statsManager = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            statsManager.addRealTimeStatsListener(realTimeStatsListener);
            statsManager.setBatteryUsageListener(this.batteryUsageListener);
            statsManager.startRealTimeStats();
            Logger.d("BatteryInstantManager", "startRealTimeStats internal start");
        }
    }

    public void stopRealTimeStats(Object owner) {
        int id = owner.hashCode();
        if (registeredOwners.containsKey(id)) {
            registeredOwners.remove(id);
        }
        Logger.d("BatteryInstantManager", "stopRealTimeStats: " + registeredOwners.size());
        // Runs whenever no owner remains, including when an unknown owner is stopped while none
        // are registered.
        if (registeredOwners.size() <= 0) {
            BatteryStatsManager statsManager = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            // Stats are stopped before the update listener is removed; the drain listener set at
            // start is not cleared here.
            statsManager.stopRealTimeStats();
            statsManager.removeRealTimeStatsListener(realTimeStatsListener);
            Logger.d("BatteryInstantManager", "stopRealTimeStats internal stop");
        }
    }
}
