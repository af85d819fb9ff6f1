/*
 * Tracks the charging state from sticky battery-changed broadcasts, using a receiver registered
 * once in the constructor on the application context. A persisted flag, "lastChargeStatus", is
 * read before it is rewritten on each broadcast. This lets the quick-charging screen be considered
 * only on the first charging broadcast after a non-charging one, even across process restarts.
 * That decision depends on preferences, on whether a launcher or the lock screen is showing, and
 * on the cover state reported by QuickChargingManager. Each broadcast also updates the battery
 * percentage and the level and time at which the current AC, USB or wireless, or not-charging
 * state began.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;

import com.ixletra.virus.removal.appmasters.activity.QuickChargingActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ChargingStateManager {
    public static String TAG = "BatteryChangeManager";
    /**
     * Created on the first getInstance call, which also registers the receiver; no lock guards the
     * creation.
     */
    private static ChargingStateManager instance = null;
    private final int threshold = 30 * 5000;
    private Context appContext;
    /**
     * Stays null until the first charge start, and isHome returns false until then.
     */
    private List<String> homePackages = null;
    /**
     * Reflects only the most recent broadcast: true for FULL or CHARGING, false for every other
     * status.
     */
    private boolean charging = false;
    /**
     * Mirrors the persisted flag: 0 means the last broadcast was not charging, 1 means it was
     * charging.
     */
    private int lastChargeStatus = 0;
    private int voltage = 0;
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // Because this action is sticky, registering the receiver delivers the current battery
            // state at once, so charging is set without waiting for a change.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                final ApplicationEx application = ApplicationEx.getInstance();
                // Re-read from preferences on every broadcast, so a transition that spans a
                // process restart is still detected.
                lastChargeStatus = AppPreferences.getInt("lastChargeStatus", 0);
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                // Any status other than FULL or CHARGING, including UNKNOWN, resets the flag to 0,
                // so the next charging broadcast counts as a new charge start.
                switch (status) {
                    default:
                        charging = false;
                        AppPreferences.setInt("lastChargeStatus", 0);
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        charging = true;
                        // True only on the transition into charging. For DISCHARGING, CHARGING,
                        // CHARGING the block runs once, on the second broadcast, and not on the
                        // third.
                        if (lastChargeStatus == 0) {
                            final boolean bShowQuickCharging = AppPreferences.getBoolean("quick_charging", true);
                            // The launcher list is refreshed at each charge start, so isHome sees
                            // launchers installed since the last one.
                            homePackages = queryHomePackages();
                            final PackageManager pm = context.getPackageManager();
                            boolean isInstallBM = true;
                            try {
                                // Checks whether another specific package is installed;
                                // getPackageInfo throws when it is absent, which sets isInstallBM
                                // to false.
                                pm.getPackageInfo("com.lionmobi.battery", PackageManager.GET_ACTIVITIES);
                            } catch (Exception e) {
                                isInstallBM = false;
                            }
                            // The note is considered only when that package is missing and the
                            // "boost_charging_note" preference is not yet set.
                            boolean shouldShowNote = !isInstallBM && !AppPreferences.getBoolean("boost_charging_note", false);
                            Logger.d(TAG, "shouldShowNote: " + shouldShowNote + " isHome:" + isHome() + " screenLocked:" + QuickChargingManager.getInstance().isScreenLocked() + " isCoverOpen:" + QuickChargingManager.getInstance().isCoverOpen());
                            // The charging screen is eligible only while a launcher or the lock
                            // screen is showing and the cover is open.
                            if ((isHome() || QuickChargingManager.getInstance().isScreenLocked()) && QuickChargingManager.getInstance().isCoverOpen()) {
                                Logger.d(TAG, "shouldShow: " + bShowQuickCharging);
                                if (bShowQuickCharging) {
                                    try {
                                        // Both "quick_charging" (default true) and
                                        // "quick_charging_enable" (default false) must be on
                                        // before the activity is started.
                                        if (AppPreferences.getBoolean("quick_charging_enable", false)) {
                                            Intent notifyIntent = new Intent();
                                            // NEW_TASK is needed because the activity is started
                                            // from a receiver's context rather than from an
                                            // activity.
                                            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            notifyIntent.setClass(context, QuickChargingActivity.class);
                                            context.startActivity(notifyIntent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (shouldShowNote) {
                                        showChargingNote(application, context);
                                    }
                                }
                            } else {
                                if (!bShowQuickCharging) {
                                    if (shouldShowNote) {
                                        showChargingNote(application, context);
                                    }
                                }
                            }
                        }
                        // Written after the decision above, so later CHARGING or FULL broadcasts
                        // in the same charge skip it.
                        AppPreferences.setInt("lastChargeStatus", 1);
                        break;
                }
                long level;
                boolean isCharging = false;

                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // Converts the level to a percentage of the scale. For example, level 45 on scale
                // 50 gives 45 × 100 / 50 = 90.
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100 / scale;
                long dtime = System.currentTimeMillis();

                // The same status is read again, this time to reset or record the start markers;
                // -1 means the state is not active.
                switch (intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        acChargeStartLevel = -1;
                        notChargingStartLevel = -1;
                        usbChargeStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        notChargingStartLevel = -1;
                        isCharging = true;
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        acChargeStartLevel = -1;
                        notChargingStartLevel = -1;
                        usbChargeStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        acChargeStartLevel = -1;
                        // Level and time are recorded only on the first not-charging broadcast, so
                        // the start point survives repeated broadcasts.
                        if (notChargingStartLevel == -1) {
                            notChargingStartLevel = level;
                            notChargingStartTime = dtime;
                        }
                        usbChargeStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        acChargeStartLevel = -1;
                        notChargingStartLevel = -1;
                        usbChargeStartLevel = -1;
                        break;
                    default:
                        break;
                }
                if (isCharging) {
                    // Plug type is read only while charging; if the extra is missing it defaults
                    // to AC.
                    switch (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)) {
                        case BatteryManager.BATTERY_PLUGGED_AC:
                            // As with the not-charging markers, the AC start is set once per
                            // charge and cleared when the state leaves AC.
                            if (acChargeStartLevel == -1) {
                                acChargeStartLevel = level;
                                acChargeStartTime = dtime;
                            }
                            notChargingStartLevel = -1;
                            usbChargeStartLevel = -1;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_USB:
                        // Wireless charging shares the USB start markers.
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            acChargeStartLevel = -1;
                            notChargingStartLevel = -1;
                            if (usbChargeStartLevel == -1) {
                                usbChargeStartLevel = level;
                                usbChargeStartTime = dtime;
                            }
                            break;
                        default:
                            acChargeStartLevel = -1;
                            notChargingStartLevel = -1;
                            usbChargeStartLevel = -1;
                            break;
                    }
                }
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (reason.equals("homekey")) {
                    }
                }
            }
        }
    };

    public static ChargingStateManager getInstance() {
        if (instance != null)
            return instance;
        else {
            instance = new ChargingStateManager();
            return instance;
        }
    }

    /**
     * The receiver is registered on the application context, so it stays with the process rather
     * than any activity.
     */
    private ChargingStateManager() {
        appContext = ApplicationEx.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        appContext.registerReceiver(batteryReceiver, filter);
    }

    private void showChargingNote(ApplicationEx application, Context context) {
    }

    public boolean isCharging() {
        return charging;
    }

    /**
     * Collects every package with an activity that resolves MAIN with HOME, i.e. the installed
     * launchers, matching default-only.
     */
    private List<String> queryHomePackages() {
        List<String> packageNames = new ArrayList<String>();
        PackageManager packageManager = appContext.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo ri : apps) {
            packageNames.add(ri.activityInfo.packageName);
        }
        return packageNames;
    }

    public boolean isHome() {
        if (appContext == null) {
            return false;
        } else if (homePackages == null) {
            return false;
        } else {
            // True only when the current foreground package is one of the launchers found at the
            // last charge start.
            boolean isHome = false;
            // From API 21 the process list holds only this app's processes, so the foreground
            // package comes from the usage stats (empty without usage access); older versions read
            // the top task.
            if (Build.VERSION.SDK_INT > 20) {
                isHome = homePackages.contains(ActivityUtil.getTopActivityWithoutCheckPermission(appContext));
            } else {
                ActivityManager mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
                if (rti == null) {
                    return false;
                }
                isHome = homePackages.contains(rti.get(0).topActivity.getPackageName());
            }
            return isHome;
        }
    }

    // Battery level and time recorded when each state began (AC, not charging, USB or wireless)
    long acChargeStartLevel = -1;
    /**
     * Each level is -1 outside its state. Only the levels are reset to -1; the times keep their
     * last value and are overwritten only when a new start is recorded.
     */
    long notChargingStartLevel = -1;
    long usbChargeStartLevel = -1;
    long acChargeStartTime = -1;
    long notChargingStartTime = -1;
    long usbChargeStartTime = -1;
}
