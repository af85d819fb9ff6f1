/*
 * Starts a retention or activity report when the day value stored in AppPreferences differs from
 * today's day of year, and retries a failed report with a growing delay. Each report kind has its
 * own sending flag, failure counter and task, kept in static fields and shared by every call. The
 * sending flag stays set until a task succeeds, so calls made while a send is pending or retrying
 * start nothing new.
 */
package com.ixletra.virus.removal.appmasters.logging;

import com.ixletra.virus.removal.appmasters.executor.action.ActivityReportTask;
import com.ixletra.virus.removal.appmasters.executor.action.BaseActionTask;
import com.ixletra.virus.removal.appmasters.executor.action.RetentionReportTask;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetentionReporter {
    private static AtomicBoolean retentionSending = new AtomicBoolean(false);
    private static AtomicBoolean activitySending = new AtomicBoolean(false);
    private static AtomicInteger retentionFailures = new AtomicInteger(0);
    private static AtomicInteger activityFailures = new AtomicInteger(0);
    private static BaseActionTask retentionRequest;
    private static BaseActionTask activityRequest;

    public static void reportRetention() {
        int retentionDay = AppPreferences.getInt("retention_day", 0);
        // The first time this runs, a nonzero stored retention day sets quick_charging_enable;
        // judged_charging_enable then keeps this block from running again.
        if (!AppPreferences.getBoolean("judged_charging_enable", false)) {
            if (retentionDay != 0) {
                AppPreferences.setBoolean("quick_charging_enable", true);
            }
            AppPreferences.setBoolean("judged_charging_enable", true);
        }
        // A send starts whenever the stored day differs from today's value, including when nothing
        // is stored and the default 0 is read.
        if (retentionDay != DateUtils.getTodayDayInYear()) {
            sendRetentionRequest();
        }
    }

    public static void reportActivity() {
        if (AppPreferences.getInt("activity_day", 0) != DateUtils.getTodayDayInYear()) {
            sendActivityRequest();
        }
    }

    private static void sendRetentionRequest() {
        // The flag is cleared only in the success branch below, so a failing report keeps this
        // guard closed while it retries.
        if (!retentionSending.get()) {
            retentionSending.set(true);
            retentionRequest = new RetentionReportTask().setCallback(new RetentionReportTask.RetentionReportCallback() {
                @Override
                public void postFinish(boolean result) {
                    Logger.d("RemoteLog", "sendRetentionRequest:"+result);
                    if (result) {
                        retentionSending.set(false);
                        retentionFailures.set(0);
                        retentionRequest = null;
                    } else {
                        // Failure n waits n * 300000 ms, that is 5 minutes per failure: the third
                        // failure in a row waits 15 minutes before the same task restarts.
                        retentionFailures.getAndIncrement();
                        retentionRequest.startDelay(retentionFailures.get() * 300000L);
                    }
                }
            });
            // The counter is reset only on success, so when the flag was clear it is 0 here and
            // the first attempt starts with no delay.
            retentionRequest.startDelay(retentionFailures.get() * 300000L);
        }
    }

    private static void sendActivityRequest() {
        // Same scheme as the retention path, with its own flag, counter and task.
        if (!activitySending.get()) {
            activitySending.set(true);
            activityRequest = new ActivityReportTask().setCallback(new ActivityReportTask.ActivityReportCallback() {
                @Override
                public void postFinish(boolean result) {
                    Logger.d("RemoteLog", "sendActivityRequest:"+result);
                    if (result) {
                        activitySending.set(false);
                        activityFailures.set(0);
                        activityRequest = null;
                    } else {
                        activityFailures.getAndIncrement();
                        activityRequest.startDelay(activityFailures.get() * 300000L);
                    }
                }
            });
            activityRequest.startDelay(activityFailures.get() * 300000L);
        }
    }
}
