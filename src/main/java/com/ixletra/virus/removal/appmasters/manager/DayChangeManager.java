/*
 * Stores the last seen day of year under "last_date_check", so a change that happens across a
 * process restart is still caught at the next check. The constructor seeds the value when nothing
 * is stored and schedules the check to run at once and then every hour. App close removes the
 * scheduled task.
 */
package com.ixletra.virus.removal.appmasters.manager;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.DayChangedEvent;

import de.greenrobot.event.EventBus;

/**
 * Posts a DayChangedEvent once each time the calendar day changes, checked every hour.
 */
public class DayChangeManager implements ApplicationEx.AppCloseListener {
    private static DayChangeManager instance = null;

    public static DayChangeManager getInstance() {
        if (instance == null) {
            synchronized (DayChangeManager.class) {
                if (instance == null) {
                    instance = new DayChangeManager();
                }
            }
        }

        return instance;
    }

    private Runnable dayCheckTask = new Runnable() {
        @Override
        public void run() {
            int todayDayInYear = DateUtils.getTodayDayInYear();
            // Only the day of year is compared. For example, a stored 40 with today 41 posts once,
            // then stores and keeps 41.
            if (todayDayInYear != lastDayOfYear) {
                EventBus.getDefault().post(new DayChangedEvent());
                AppPreferences.setInt("last_date_check", todayDayInYear);
                lastDayOfYear = todayDayInYear;
                Logger.d("DateManager", "OnNewDayComing: " + lastDayOfYear);
            }
        }
    };
    /**
     * Field initializers run before the constructor body, so the -100 "nothing stored" sentinel is
     * in place when the constructor tests it.
     */
    private int lastDayOfYear = AppPreferences.getInt("last_date_check", -100);

    private DayChangeManager() {
        if (lastDayOfYear == -100) {
            // Seeded in memory only, so the immediate first check finds no change and posts
            // nothing on a fresh install.
            lastDayOfYear = DateUtils.getTodayDayInYear();
        }
        // Zero initial delay and a period of 3 600 000 ms, which is one hour.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 3600000L, dayCheckTask);
    }

    @Override
    public void onAppClose() {
        // Removing the same Runnable instance that was scheduled stops the hourly checks.
        TaskScheduler.removeScheduledTask(dayCheckTask);
    }
}
