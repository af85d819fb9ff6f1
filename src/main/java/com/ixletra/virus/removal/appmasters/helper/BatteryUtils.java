package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ixletra.virus.removal.appmasters.logging.Logger;

public class BatteryUtils {

    /**
     * The battery's capacity in mAh from the device's power profile; 0 when it cannot be read.
     */
    public static double getBatteryCapacity(Context context) {
        try {
            Class<?> powerProfile = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = powerProfile.getConstructor(Context.class).newInstance(context);
            return (Double) powerProfile.getMethod("getBatteryCapacity").invoke(profile);
        } catch (Exception e) {
            Logger.error(e);
            return 0;
        }
    }

    /**
     * The battery temperature in whole degrees Celsius from the last battery broadcast; 0 when
     * there has been none.
     */
    public static int getDeviceTemperature(Context context) {
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }
}
