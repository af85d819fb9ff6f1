/*
 * Watches screen and flip-cover broadcasts through a process-wide receiver registered on the
 * application context. It opens QuickChargingActivity when the screen turns off while charging,
 * unless a call app is in the foreground, the cover is closed or either preference is off.
 * Cover-closed events also broadcast "action_finish_quick_charging" so an open charging screen can
 * close. The screen-lock and cover state it keeps is exposed through isScreenLocked and
 * isCoverOpen.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.ixletra.virus.removal.appmasters.activity.QuickChargingActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class QuickChargingManager {

    private static QuickChargingManager instance = null;

    private Context context;

    /**
     * Starts true and is updated only by vendor cover broadcasts, so devices that never send them
     * always count as open.
     */
    private boolean coverOpen = true;

    /**
     * Checked before launching the charging screen; no shown code sets it to true.
     */
    private boolean chargingSuppressed = false;

    /**
     * Set on screen off and cleared on user present; screen on alone does not clear it, since the
     * keyguard may still be up.
     */
    private boolean isScreenLock = false;

    /**
     * Uses the application context so the receiver lives as long as the process, and constructing
     * the instance is what starts listening.
     */
    private QuickChargingManager() {
        context = ApplicationEx.getInstance();
        coverOpen = true;
        chargingSuppressed = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);// 屏幕开亮
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);// 屏幕关闭
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);// 屏幕解锁
        intentFilter.addAction("com.samsung.cover.OPEN");// 三星保护套
        intentFilter.addAction("com.samsung.ssrm.COVER_OPEN");// 三星保护套
        intentFilter.addAction("com.huawei.android.cover.STATE");// 华为保护套
        intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");// lg保护套
        context.registerReceiver(screenReceiver, intentFilter);

    }

    /**
     * Lazy creation with no locking; the first caller constructs the instance and registers the
     * receiver.
     */
    public static QuickChargingManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new QuickChargingManager();
            return instance;
        }
    }

    /**
     * Reports whether the foreground package is one that can handle ACTION_CALL; returns false
     * when the foreground package cannot be read.
     */
    public boolean isCalling() {
        // 是否正在呼叫过程中
        Intent intent = new Intent(Intent.ACTION_CALL);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        // The list of apps that handle ACTION_CALL is collected so the foreground package can be
        // matched against it.
        if (context != null && appList != null) {
            List<String> callAppPackages = new ArrayList<>();
            for (ResolveInfo resolveInfo : appList) {
                callAppPackages.add(resolveInfo.activityInfo.packageName);
            }
            boolean isCalling = false;
            // Above API 20 the process list holds only this app's processes, so the foreground app
            // comes from the usage stats (empty without usage access); older releases read the top
            // activity of the first running task.
            if (Build.VERSION.SDK_INT > 20) {
                isCalling = callAppPackages.contains(ActivityUtil.getTopActivityWithoutCheckPermission(context));
            } else {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
                if (runningTasks == null || runningTasks.size() == 0) {
                    return false;
                }
                isCalling = callAppPackages.contains(runningTasks.get(0).topActivity.getPackageName());
            }

            return isCalling;
        } else {
            return false;
        }
    }

    /**
     * Runs on the main thread; only the screen-off branch can start an activity, and only cover
     * events change coverOpen.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("BatteryChangeManager", "screen off");
            // Screen on is deliberately a no-op; lock state changes only on unlock or screen off.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {

            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                isScreenLock = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.d("BatteryChangeManager", "screen off");
                isScreenLock = true;
                if (ChargingStateManager.getInstance().isCharging()) {
                    Logger.d("BatteryChangeManager", "screen off222");
                    // The launch needs all of these: charging, no call app in front, not
                    // suppressed, "quick_charging" (default true), cover open, and
                    // "quick_charging_enable" (default false). A fresh install therefore never
                    // launches unless the second flag is set.
                    if (!isCalling() && !chargingSuppressed) {
                        Logger.d("BatteryChangeManager", "screen off333");
                        if (AppPreferences.getBoolean("quick_charging", true)) {
                            if (coverOpen) {
                                Logger.d("BatteryChangeManager", "screen off444");
                                try {
                                    if (AppPreferences.getBoolean("quick_charging_enable", false)) {
                                        Intent chargingIntent = new Intent();
                                        // NEW_TASK is required because the receiver's context is
                                        // not an Activity.
                                        chargingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        chargingIntent.setClass(context, QuickChargingActivity.class);
                                        context.startActivity(chargingIntent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    Logger.d("BatteryChangeManager", "screen off111");
                }
            } else if (action.equals("com.samsung.cover.OPEN")) {
                // A missing extra reads as false, so a Samsung event without "coverOpen" is
                // treated as closed.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) QuickChargingManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));

            } else if (action.equals("com.samsung.ssrm.COVER_OPEN")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) QuickChargingManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
            } else if (action.equals("com.huawei.android.cover.STATE")) {
                // Huawei cover state is recorded but sends no finish broadcast.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {

                }
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                // The LG state extra uses 0 for open; any other value, such as 1, marks the cover
                // closed.
                coverOpen = (intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0) == 0);
                if (!coverOpen) QuickChargingManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
            }

        }
    };

    public boolean isCoverOpen() {
        return coverOpen;
    }

    public boolean isScreenLocked() {
        return isScreenLock;
    }
}
