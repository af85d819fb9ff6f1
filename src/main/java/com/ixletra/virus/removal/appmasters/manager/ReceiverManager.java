/*
 * Registers the app's dynamic broadcast receivers with the application context when the single
 * instance is first created, and unregisters them when the application reports that it is closing.
 * Screen on/off, package added/removed, connectivity and home-key events go to dedicated receiver
 * classes. Battery changes are handled inline and republished on EventBus as a BatteryInfo event.
 * Because registration happens in the constructor, the first call to getInstance is what turns
 * these receivers on.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.broadcast.HomeWatcherReceiver;
import com.ixletra.virus.removal.appmasters.broadcast.PackageChangeReceiver;
import com.ixletra.virus.removal.appmasters.broadcast.ScreenStatusReceiver;
import com.ixletra.virus.removal.appmasters.broadcast.WifiBssidReceiver;
import com.ixletra.virus.removal.appmasters.model.event.BatteryInfo;

import de.greenrobot.event.EventBus;

/**
 * 接收器管理器。统一注册、维护各种广播接收器。
 */
public class ReceiverManager implements ApplicationEx.AppCloseListener {

    private static ReceiverManager instance = null;
    private ScreenStatusReceiver screenReceiver;
    private PackageChangeReceiver packageReceiver;
    private BroadcastReceiver batteryReceiver;
    private WifiBssidReceiver connectivityReceiver;
    private HomeWatcherReceiver homeWatcherReceiver;

    public static ReceiverManager getInstance() {
        if (instance == null) {
            synchronized (ReceiverManager.class) {
                if (instance == null) {
                    instance = new ReceiverManager();
                }
            }
        }
        return instance;
    }

    /**
     * Adding the close listener ties the unregistering in onAppClose to this instance's receivers.
     */
    private ReceiverManager() {
        ApplicationEx.getInstance().addListener(this);
        registerReceivers();
    }

    /**
     * 动态注册各种广播接收器。
     */
    private void registerReceivers() {
        screenReceiver = new ScreenStatusReceiver();
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.setPriority(90000);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ApplicationEx.getInstance().registerReceiver(screenReceiver, screenFilter);

        packageReceiver = new PackageChangeReceiver();
        IntentFilter packageFilter = new IntentFilter();
        // 监听并响应程序安装、卸载。
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        ApplicationEx.getInstance().registerReceiver(packageReceiver, packageFilter);

        // 电池电量通知
        batteryReceiver = new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras fall back to 0 for voltage and level, and to -1 for status, scale
                // and plug state. Both the charging and the full status count as charging.
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                EventBus.getDefault().post(new BatteryInfo(level, charging, plugged).setVoltage(
                        voltage).setScale(scale));
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last known battery state
        // to this receiver right away.
        ApplicationEx.getInstance().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        connectivityReceiver = new WifiBssidReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ApplicationEx.getInstance().registerReceiver(connectivityReceiver, connectivityFilter);

        homeWatcherReceiver = new HomeWatcherReceiver();
        ApplicationEx.getInstance().registerReceiver(homeWatcherReceiver,
                HomeWatcherReceiver.getHomeWatcherFilter());
    }

    @Override
    public void onAppClose() {
        // Unregisters the same five objects registered above. Unregistering a receiver that is not
        // registered throws IllegalArgumentException, so this must run once per registration.
        ApplicationEx.getInstance().unregisterReceiver(screenReceiver);
        ApplicationEx.getInstance().unregisterReceiver(packageReceiver);
        ApplicationEx.getInstance().unregisterReceiver(batteryReceiver);
        ApplicationEx.getInstance().unregisterReceiver(connectivityReceiver);
        ApplicationEx.getInstance().unregisterReceiver(homeWatcherReceiver);
    }
}
