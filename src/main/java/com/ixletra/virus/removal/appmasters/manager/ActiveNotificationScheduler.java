/*
 * Reacts to app events from the EventBus, mostly by deciding when to post notifications and by
 * scheduling three daily alarms. A single instance registers on the default bus and as an
 * app-close listener when first created, and leaves the bus when the app closes. Screen-on events
 * drive the daily work: reporting retention, prescanning junk, refreshing server config and
 * picking a base time in the day, from which the boost, battery-save and high-CPU alarms are
 * offset. Timestamps kept in AppPreferences limit each notification and alarm to once per day or
 * per interval.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.logging.RetentionReporter;
import com.ixletra.virus.removal.appmasters.model.event.BatteryInfo;
import com.ixletra.virus.removal.appmasters.model.event.HighNetworkUseEvent;
import com.ixletra.virus.removal.appmasters.model.event.PackageAddedEvent;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOnEvent;
import com.ixletra.virus.removal.appmasters.model.event.JunkSizeEvent;

import de.greenrobot.event.EventBus;

public class ActiveNotificationScheduler implements ApplicationEx.AppCloseListener {
    private static Context appContext;
    private static ActiveNotificationScheduler instance = null;

    /**
     * Events are only handled once this has been called, because creating the instance is what
     * registers it.
     */
    public static ActiveNotificationScheduler getInstance() {
        if (instance == null) {
            synchronized (ActiveNotificationScheduler.class) {
                if (instance == null) {
                    instance = new ActiveNotificationScheduler();
                }
            }
        }
        return instance;
    }

    static {
        appContext = ApplicationEx.getInstance();
    }

    public boolean canBatterySave() {
        // True once more than 30 minutes (1800000 ms) have passed since last_battery_save; with
        // nothing stored the default 0 makes it true.
        return System.currentTimeMillis() - AppPreferences.getLong("last_battery_save", 0L) > 1800000L;
    }

    /**
     * EventBus runs onEventAsync handlers on a background thread, so these steps stay off the UI
     * thread but can overlap with other handlers.
     */
    public void onEventAsync(ScreenOnEvent event) {
        RetentionReporter.reportRetention();
        JunkPreScanManager.getInstance().tryPreScanJunk();
        scheduleDailyActiveBase();
        showHotDot();
        ServerConfigManager.getInstance().tryRefreshServerConfig();
        // The listener ignores its result.
        AppLockerManager.getInstance().getShouldBoostAppList(false, new AppLockerManager.BoostResultListener() {
            @Override
            public void onResult(Object sumBoostItem) {
            }
        });
    }

    public void onEventAsync(PackageAddedEvent event) {
        // Skips this app's own package and system packages, so only other non-system installs get
        // the security-check notification.
        if (!event.packageName.equals(ApplicationEx.getInstance().getPackageName()) && !PackageUtils.isSystemApp(event.packageName)) {
            NotificationHelper.getInstance().sendInstalledAppSecurityCheckNotification(event.packageName);
        }
    }

    public void onEventAsync(JunkSizeEvent event) {
        // One junk notification attempt per day while the main screen is inactive; the time is
        // stamped before the clean check, so a day that already had a junk clean still uses up its
        // attempt.
        if (!MainActivity.isActive && !DateUtils.isToday(AppPreferences.getLong("last_pre_scan_junk_notify_time", 0))) {
            AppPreferences.setLong("last_pre_scan_junk_notify_time", System.currentTimeMillis());
            if (!DateUtils.isToday(AppPreferences.getLong("last_junk_clean", 0))) {
                NotificationHelper.getInstance().sendJunkCleanNotification(event.junkSize);
            }
        }
    }

    public void onEventAsync(BatteryInfo event) {
        // Needs battery at or below 30%, more than two hours (7200000 ms) since the last low-power
        // notice, and more than 30 minutes since the last battery save.
        if (event.batteryPercent() <= 30 && System.currentTimeMillis() - AppPreferences.getLong("notification_time_low_power", 0L) > 60L * 60L * 1000L * 2L && canBatterySave()) {
            AppPreferences.setLong("notification_time_low_power", System.currentTimeMillis());
            NotificationHelper.getInstance().sendBatteryLowPowerNotification();
        }
    }

    public void onEventAsync(HighNetworkUseEvent event) {
        NotificationHelper.getInstance().sendNetWorkOccupantNotification(event.item.name);
    }


    private ActiveNotificationScheduler() {
        // Only the bus registration is undone in onAppClose; the app-close listener stays.
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        setup();
    }

    private void setup() {
    }

    private void scheduleDailyActiveBase() {
        // Runs once per day, because passive_base_time is stamped on every path below.
        if (!DateUtils.isToday(AppPreferences.getLong("passive_base_time", 0L))) {
            // Offsets from today's midnight: 9 h is 32400000 ms and 21 h is 75600000 ms.
            long nine = DateUtils.getTodayZeroTime() + 60L * 60L * 1000L * 9L;
            long twentyOne = DateUtils.getTodayZeroTime() + 60L * 60L * 1000L * 21L;
            long now = System.currentTimeMillis();
            // After 21:00 the day is marked done and no alarms are scheduled.
            if (now > twentyOne) {
                AppPreferences.setLong("passive_base_time", now);
            } else {
                long baseTime;
                if (now < nine) {
                    // Before 9:00 the base is a random moment between 9:00 and 12:00; a random
                    // value of 0.5 gives 10:30.
                    baseTime = (long) (nine + (Math.random() * 3L * 60L * 60L * 1000L));
                } else {
                    // Between 9:00 and 21:00 the base falls within one hour after now.
                    baseTime = (long) (now + Math.random() * 60L * 60L * 1000L);
                }
                AppPreferences.setLong("passive_base_time", baseTime);
                Logger.d("active_notification", "passive active base time: " + DateUtils.getTimeString(baseTime));
                scheduleBoostAlarm();
                scheduleOneTapSaveBatteryAlarm();
                scheduleHighCpuAlarm();
            }
        }
    }

    private void showHotDot() {
        if (!MainActivity.isActive && HotDotHelper.shouldShowHotDot()) {
            int feature = HotDotHelper.getHotDotFeature();
            // A feature of 0 is not recorded.
            if (feature != 0) {
                HotDotHelper.setLastHotDotInfo(feature);
            }
        }
    }

    /**
     * Restarts the alarms from the current time instead of a random base, without the once-per-day
     * or 21:00 checks.
     */
    public void doSecondPassiveActiveJob() {
        long baseTime = System.currentTimeMillis();
        AppPreferences.setLong("passive_base_time", baseTime);
        Logger.d("active_notification", "second passive active base time: " + DateUtils.getTimeString(baseTime));
        scheduleBoostAlarm();
        scheduleOneTapSaveBatteryAlarm();
        scheduleHighCpuAlarm();
    }

    private void scheduleBoostAlarm() {
        // Fires one to two hours after the base; with base 10:30 and random 0.25 the alarm lands
        // at 11:45.
        long boostAlarm = (long) (AppPreferences.getLong("passive_base_time", 0L) + (Math.random() + 1.0D) * 60.0D * 60.0D * 1000.0D);
        String alarmTime = DateUtils.getTimeString(boostAlarm);
        AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("com.ixletra.virus.removal.appmasters.action.alarm");
        alarmIntent.putExtra("alarm_type", 16);
        // Request code 16 with the same action gives the same PendingIntent, so a new set replaces
        // any pending boost alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 16, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, boostAlarm, pendingIntent);
        AppPreferences.setLong("notification_time_boost", boostAlarm);
        Logger.d("active_notification", "send boost alarm: " + alarmTime);
    }

    private void scheduleOneTapSaveBatteryAlarm() {
        // Skipped on days that already have a battery save stamped.
        if (!DateUtils.isToday(AppPreferences.getLong("last_battery_save", 0L))) {
            // Two to three hours after the base, so it never comes before the boost alarm.
            long oneTapBatteryAlarm = (long) (AppPreferences.getLong("passive_base_time", 0L) + (Math.random() + 2.0D) * 60.0D * 60.0D * 1000.0D);
            String alarmTime = DateUtils.getTimeString(oneTapBatteryAlarm);
            AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent("com.ixletra.virus.removal.appmasters.action.alarm");
            alarmIntent.putExtra("alarm_type", 32);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 32, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, oneTapBatteryAlarm, pendingIntent);
            AppPreferences.setLong("one_tap_save_battery_time", oneTapBatteryAlarm);
            Logger.d("active_notification", "send OneTapSaveBattery: " + alarmTime);
        }
    }

    private void scheduleHighCpuAlarm() {
        // Skipped if high CPU usage was already noted today; otherwise it fires four to five hours
        // after the base, the last of the three alarms.
        if (!DateUtils.isToday(AppPreferences.getLong("last_cpu_much_usage_time", 0L))) {
            long highCpuAlarm = (long) (AppPreferences.getLong("passive_base_time", 0L) + (Math.random() + 4.0D) * 60.0D * 60.0D * 1000.0D);
            String alarmTime = DateUtils.getTimeString(highCpuAlarm);
            AlarmManager alarmManager = (AlarmManager) ApplicationEx.getInstance().getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent("com.ixletra.virus.removal.appmasters.action.alarm");
            alarmIntent.putExtra("alarm_type", 64);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationEx.getInstance(), 64, alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, highCpuAlarm, pendingIntent);
            AppPreferences.setLong("notification_time_cpu_busy", highCpuAlarm);
            Logger.d("active_notification", "send high cpu alarm: " + alarmTime);
        }
    }

    @Override
    public void onAppClose() {
        EventBus.getDefault().unregister(this);
    }
}
