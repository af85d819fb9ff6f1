/*
 * Decides whether the foreground poller runs from three conditions: usage access on API 21 and
 * later, a stored password, and at least one locked app. It checks them when the singleton is
 * built and again on every refresh or locker-change event. Screen-off stops the timer and records
 * whether one was running, so screen-on restarts it only in that case. startMonitor and
 * stopMonitor are synchronized and are the only code that creates or clears the timer. The timer
 * task stops monitoring itself when usage access disappears.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.model.event.RefreshMonitorEvent;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOffEvent;
import com.ixletra.virus.removal.appmasters.model.event.ForegroundAppEvent;
import com.ixletra.virus.removal.appmasters.model.event.LockerChangedEvent;
import com.ixletra.virus.removal.appmasters.model.event.UsageAccessRevokedEvent;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOnEvent;
import com.ixletra.virus.removal.appmasters.security.PasswordHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import de.greenrobot.event.EventBus;

/**
 * Singleton that polls the foreground package once a second while app locking is usable, posting a
 * ForegroundAppEvent on each change.
 */
public class ActivityUtil implements ApplicationEx.AppCloseListener {
    private static String TAG = "ForegroundAppMonitor";
    /**
     * Created lazily by getInstance; the class lock makes only one thread build it.
     */
    private static ActivityUtil instance = null;
    /**
     * The application instance is captured when the field is initialized, so the timer task never
     * holds an activity context.
     */
    private Context appContext = ApplicationEx.getInstance();
    /**
     * Non-null exactly while a poller is scheduled, which lets startMonitor skip a second start
     * and lets stopMonitor report whether anything was stopped.
     */
    private Timer foregroundTimer = null;
    /**
     * Written by the screen-off handler and read by the screen-on handler. It stays true until a
     * screen-on event has triggered a refresh.
     */
    private boolean needsRestart;
    /**
     * Starts empty, so the first non-empty reading always posts an event whose previous package is
     * "".
     */
    private String lastForegroundPackage = "";


    public static ActivityUtil getInstance() {
        if (instance == null) {
            synchronized (ActivityUtil.class) {
                if (instance == null) {
                    instance = new ActivityUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the package most recently used, or null when its last recorded event is MOVE_TO_BACKGROUND;
     * returns an empty string when nothing can be read.
     */
    public static String getTopActivityWithoutCheckPermission(Context context) {
        String topActivity = "";
        
        // API 21 and later ask UsageStatsManager for the recently used packages; older versions
        // read the top running task.
        if(Build.VERSION.SDK_INT >= 21){
            // Any exception, including a SecurityException when usage access is not granted, is
            // swallowed below. The method then returns "" if it failed before a package name was
            // set.
            try{
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long endTime = System.currentTimeMillis();
                // The query window is the last 200 000 ms (2000 × 100), about 3.3 minutes; a
                // package unused in that window cannot be returned.
                long beginTime = endTime - 2000 *100;
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
                        beginTime, endTime);
                if (stats != null) {
                    // Keyed by last-used time, so lastKey picks the most recently used package. If
                    // two stats share a timestamp, the one later in the list replaces the earlier
                    // one.
                    SortedMap<Long, UsageStats> statsMap = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : stats) {
                        statsMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (!statsMap.isEmpty()) {
                    	UsageStats finalStats = statsMap.get(statsMap.lastKey());
                    	try{
                    		topActivity = finalStats.getPackageName();
                    		// Reads the private mLastEvent field by reflection. If the lookup or
                    		// read fails, the error is logged and the package name set above is
                    		// returned unchanged, without the background check.
                    		Field field = finalStats.getClass().getDeclaredField("mLastEvent");
                    		int event = (Integer) field.get(finalStats);
                    		if(UsageEvents.Event.MOVE_TO_BACKGROUND == event){
                    			topActivity = null;
                    		}
                    	} catch (Exception e) {
                    		Logger.error(e);
                    	}
                    }
                    
                }
            } catch (SecurityException e1) {
            } catch (Exception e) {
            } catch (Throwable t) {
            }
            
        } else {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asking for one task returns at most the top task, whose package is taken as the
            // foreground app.
            List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
            if(rti != null && rti.size() != 0)
                topActivity = rti.get(0).topActivity.getPackageName();
        }
        
        return topActivity;
    }


    /**
     * Registers for bus events and for app-close before the first refresh, so monitoring starts at
     * once when the conditions already hold.
     */
    private ActivityUtil() {
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);

        refreshMonitoring();
    }



    /**
     * Re-evaluates the three conditions and starts or stops the poller; both calls do nothing when
     * already in the wanted state.
     */
    public void onEventMainThread(RefreshMonitorEvent event) {
        refreshMonitoring();
    }

    /** LockerAppDao saves a new lock after the caller's RefreshMonitorEvent, so this one rechecks. */
    public void onEventMainThread(LockerChangedEvent lockerChangedEvent) {
        refreshMonitoring();
    }

    /**
     * Restarts monitoring only if a ScreenOffEvent earlier stopped a running timer.
     */
    public void onEventAsync(ScreenOnEvent event) {
        if (needsRestart) {
            refreshMonitoring();
            needsRestart = false;
        }
    }

	public void onEventAsync(ScreenOffEvent event) {
        // Remembers whether a timer was actually running, so a later ScreenOnEvent restores it only in
        // that case.
        needsRestart = stopMonitor();
	}

    /**
     * Both branches are idempotent, so calling this repeatedly from several events is harmless.
     */
    private void refreshMonitoring() {
        boolean canMonitor = canMonitor();
        if (canMonitor) {
            startMonitor();
        } else {
            stopMonitor();
        }
    }

    private synchronized void startMonitor() {
        // A running timer is kept as is. Without this check a second Timer would poll in parallel
        // and post duplicate events.
        if (foregroundTimer != null) {
            Logger.d(TAG, "startGetForegroundPackage: has started");
            return;
        }

        // Even when the other conditions hold, no timer is created on API 21 and later without
        // usage access.
        if (Build.VERSION.SDK_INT >= 21 && !UsageAccessHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
            Logger.d(TAG, "startGetForegroundPackage: no permission");
            return;
        }

        Logger.d(TAG, "startGetForegroundPackage: start");
        foregroundTimer = new Timer();
        // Runs on the Timer's own background thread, first immediately and then every 1000 ms.
        // lastForegroundPackage is therefore written from that thread.
        foregroundTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                String currentForegroundApp = ActivityUtil.getTopActivityWithoutCheckPermission(appContext);
                // Only a change is posted: the readings A, A, B post once, for B with previous A.
                // An empty reading posts nothing and keeps the last package.
                if (!StringUtils.isEmpty(currentForegroundApp) && !currentForegroundApp.equals(lastForegroundPackage)) {
                    EventBus.getDefault().post(new ForegroundAppEvent(currentForegroundApp, lastForegroundPackage));
                    // Updated after posting so the event carries the package that was in front
                    // before.
                    lastForegroundPackage = currentForegroundApp;
                }
                
                // An empty result with usage access gone means access was revoked outside the app;
                // monitoring stops and a UsageAccessRevokedEvent is posted.
                if(Build.VERSION.SDK_INT >= 21 && StringUtils.isEmpty(currentForegroundApp) && !UsageAccessHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)){
                    // user cancel permission out of APP
                    Logger.d(TAG, "startGetForegroundPackage: user cancel permission out of APP");
                    EventBus.getDefault().post(new UsageAccessRevokedEvent());
                    // Cancelling from inside the task lets this run finish and prevents any
                    // further runs of the timer.
                    stopMonitor();
                }
            }
        }, 0, 1000);
    }

    /**
     * Returns true only when a timer was actually cancelled; the screen-off handler relies on
     * this.
     */
    private synchronized boolean stopMonitor() {
        boolean stopped = false;
        if (foregroundTimer != null) {
            foregroundTimer.cancel();
            foregroundTimer = null;
            Logger.d(TAG, "stop foreground monitor");
            stopped = true;
        }
        return stopped;
    }

    /**
     * Below API 21 permission is taken as granted, so only the password and locked-app checks
     * apply there.
     */
    private boolean canMonitor() {
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= 21){
            hasPermission = UsageAccessHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false);
        }
        
        boolean hasPwd = PasswordHelper.isPasswordStored(ApplicationEx.getInstance());
        // The locked-app list is read fresh on each check, so a locker change is seen at the next
        // refresh.
        boolean hasLockedApp = LockerAppDao.getLockerAppList().size() > 0;

        return hasPermission && hasPwd && hasLockedApp;
    }

    @Override
    public void onAppClose() {
        // Only the bus registration is undone here; the timer state is left as it is.
        EventBus.getDefault().unregister(this);
    }
}
