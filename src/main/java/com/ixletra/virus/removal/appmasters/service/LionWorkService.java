/*
 * Long-lived service that starts the app's background managers, then reacts to EventBus events.
 * onCreate runs initTasks before registering, so start-up work is handed to TaskScheduler first.
 * Screen-on and screen-off events then switch battery-stats power saving and network-speed
 * monitoring, and screen-on also triggers an update check at most once per day. A long-press flag
 * resets the unlock time, and an authority-guide event shows a system-level dialog. onDestroy
 * unregisters and asks the system to start the service again.
 */
package com.ixletra.virus.removal.appmasters.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.batterystats.api.BatteryStatsManager;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.UpdateChecker;
import com.ixletra.virus.removal.appmasters.lock.UnlockHelper;
import com.ixletra.virus.removal.appmasters.logging.CallerInfo;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.ActiveNotificationScheduler;
import com.ixletra.virus.removal.appmasters.manager.ActivityUtil;
import com.ixletra.virus.removal.appmasters.manager.AppLockCoverView;
import com.ixletra.virus.removal.appmasters.manager.AppLockerManager;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.BackgroundMonitor;
import com.ixletra.virus.removal.appmasters.manager.ChargingStateManager;
import com.ixletra.virus.removal.appmasters.manager.MemoryCleaner;
import com.ixletra.virus.removal.appmasters.manager.NetSpeedManager;
import com.ixletra.virus.removal.appmasters.manager.QuickChargingManager;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOffEvent;
import com.ixletra.virus.removal.appmasters.model.event.LongPressFlag;
import com.ixletra.virus.removal.appmasters.model.event.AuthorityGuideEvent;
import com.ixletra.virus.removal.appmasters.model.event.UsageAccessRevokedEvent;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOnEvent;
import com.ixletra.virus.removal.appmasters.view.dialogs.AuthorityGuideDialog;

import de.greenrobot.event.EventBus;

public class LionWorkService extends Service {

    public LionWorkService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initTasks();
        EventBus.getDefault().register(this);
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 初始化任务。
     */
    private void initTasks() {
        startBackgroundWork();
        idleHook();
    }

    /**
     * 开启后台工作。
     */
    private void startBackgroundWork() {
        // The getInstance results are discarded, so each call matters only for creating that
        // manager, in the order listed.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                MemoryCleaner.getInstance();
                ActiveNotificationScheduler.getInstance();
                AppLockCoverView.getInstance();
                startStatsAndPowerSave();
                ActivityUtil.getInstance();
                BackgroundMonitor.getInstance();
                ChargingStateManager.getInstance();
                QuickChargingManager.getInstance();
                AppLockerManager.getInstance();
                // Network monitoring starts only with the screen on. ScreenOnEvent starts it later, and
                // ScreenOffEvent stops it.
                if(ScreenUtils.isScreenOn())
                    NetSpeedManager.instance().startMonitor();
            }
        });
    }

    /**
     * Starts battery stats and, if the screen is already off at start-up, enters power-save status
     * at once so the initial state matches what a ScreenOffEvent would set.
     */
    private void startStatsAndPowerSave() {
        BatteryStatsManager.getInstance(ApplicationEx.getInstance()).startStats();
        if (!ScreenUtils.isScreenOn())
            BatteryStatsManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first, then requests a new start of this same service.
        EventBus.getDefault().unregister(this);
        startService(new Intent(this, LionWorkService.class));
    }

    private void idleHook() {

    }

    /**
     * ScreenOnEvent leaves power-save status and resumes monitoring, and ScreenOffEvent reverses both.
     */
    public void onEventAsync(ScreenOnEvent e) {
        // onEventAsync handlers run on an EventBus background thread, so these calls happen off
        // the main thread.
        BatteryStatsManager.getInstance(getApplicationContext()).exitPowerSaveStatus();
        // Returns early if an update dialog or notification was already shown today.
        checkAppUpdate();
        NetSpeedManager.instance().startMonitor();
    }

    public void onEventAsync(ScreenOffEvent e) {
        BatteryStatsManager.getInstance(getApplicationContext()).enterPowerSaveStatus();
        NetSpeedManager.instance().stopMonitor();
    }

    public void onEventAsync(UsageAccessRevokedEvent e) {

    }

    public void onEventMainThread(LongPressFlag e) {
        UnlockHelper.resetUnLockTime();//重置解锁时间
    }

    public void onEventMainThread(AuthorityGuideEvent e) {
        // Locale is applied first so the dialog text uses the app language.
        AppSettings.updateLocaleIfNeed(this);
        AuthorityGuideDialog dialog = new AuthorityGuideDialog(this);
        // A service has no activity window, so the dialog needs the system alert window type to
        // appear.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Skips the check when last_check_dialog_time or last_check_notify_time falls on today;
     * otherwise checkUpdate is posted to the UI thread, because this is reached from an async
     * event thread and the service is passed as the context.
     */
    private void checkAppUpdate() {
        if (DateUtils.isToday(AppPreferences.getLong("last_check_dialog_time", 0))
                || DateUtils.isToday(AppPreferences.getLong("last_check_notify_time", 0))) {
            return;
        }
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpdateChecker.getInstance().checkUpdate(LionWorkService.this);
            }
        });
    }
}
