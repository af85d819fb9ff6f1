/*
 * Caches the battery level from BatteryInfo events delivered on a background thread, and derives
 * the remaining charge from a capacity read once at construction. The singleton registers itself
 * on the EventBus when first created.
 */
package com.ixletra.virus.removal.appmasters.manager;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.BatteryUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.BatteryInfo;
import de.greenrobot.event.EventBus;

public class BatteryMonitor {
	private static BatteryMonitor instance;
	private int batteryPercent;
	private static double batteryCapacity;	//电池总电量
	private double availableBattery;		//电池可用电量
	private BatteryMonitor()
	{
		Logger.d("battery", "before init -----");
		batteryCapacity = BatteryUtils.getBatteryCapacity(ApplicationEx.getInstance().getApplicationContext());
		EventBus.getDefault().register(this);
		Logger.d("battery","init -----");
	}
	public static BatteryMonitor getInstance()
	{
		// The whole check runs under the class lock. The first caller, including
		// availBatteryPercent, creates the instance and starts the event subscription.
		synchronized (BatteryMonitor.class) {
			if (instance == null)
				instance = new BatteryMonitor();
		}
		return instance;
	}
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().unregister(this);
	}
	
	public void onEventBackgroundThread(BatteryInfo info)
	{
		batteryPercent = info.batteryPercent();
		// Remaining charge in the same unit as the capacity; for example, 40% of a 3000 capacity
		// gives 1200.0.
		availableBattery = batteryPercent * batteryCapacity / 100.0;
		Logger.d("battery", "avail: " + batteryPercent);
	}

	/**
	 * Returns 0 until the first BatteryInfo event arrives, because the field starts at its int
	 * default.
	 */
	public static int availBatteryPercent()
	{
		return BatteryMonitor.getInstance().batteryPercent;
	}
}
