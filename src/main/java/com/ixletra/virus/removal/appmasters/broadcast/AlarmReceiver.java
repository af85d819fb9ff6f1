/*
 * Dispatches the app's alarm broadcasts to timed jobs, chosen by the integer "alarm_type" extra.
 * Only intents whose action equals the app's alarm action string are handled, and others are
 * ignored. Type 256 uploads scan results through TaskScheduler, and type 128 runs the second
 * passive active-notification job directly. Types 16, 32 and 64 each read a stored timestamp from
 * AppPreferences and queue their notification through TaskScheduler only when DateUtils says that
 * time is not today. Any other type is reported to Logger as an error.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.ActiveNotificationScheduler;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.NotificationHelper;
import com.ixletra.virus.removal.appmasters.manager.UploadScanResultManager;

/**
 * 按闹钟类型分发定时任务
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // getAction() is dereferenced with no null check, so an intent without an action throws a
        // NullPointerException here. The literal comparison keeps other actions sent to this
        // receiver from reaching the switch.
        if (intent.getAction().equals("com.ixletra.virus.removal.appmasters.action.alarm")) {
            // A missing extra yields 0, which matches no case and ends in the default branch's
            // error log.
            int alarmType = intent.getIntExtra("alarm_type", 0);

            switch (alarmType) {
                case 256: {
                    // The upload is not run inline in onReceive; it is handed to TaskScheduler
                    // with a first argument of 0.
                    TaskScheduler.schedule(0, new Runnable() {
                        @Override
                        public void run() {
                            UploadScanResultManager.initAndUpLoad();
                        }
                    });
                }break;

                case 128:{
                    // Unlike the other branches, this job is called directly on the receiver's
                    // thread instead of through TaskScheduler.
                    ActiveNotificationScheduler.getInstance().doSecondPassiveActiveJob();
                }break;

                case 16:{
                    // 0 is returned when "last_boost_time" has never been written; the boost
                    // notification is queued only if DateUtils.isToday rejects the stored time.
                    long lastBoostTime = AppPreferences.getLong("last_boost_time",0);
                    if(!DateUtils.isToday(lastBoostTime)){
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendBoostNotification();
                            }
                        });
                    }
                }break;

                case 32:{
                    // Same once-a-day gate as the boost case, keyed on "last_battery_save".
                    long lastBatterySaveTime = AppPreferences.getLong("last_battery_save",0);
                    if(!DateUtils.isToday(lastBatterySaveTime)){
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().sendOneTapSaveBattery();
                            }
                        });
                    }
                }break;
                case 64:{
                    // Same gate again, keyed on "last_cpu_much_usage_time", before the high-CPU
                    // response is queued.
                    long lastCpuOverHeatTime = AppPreferences.getLong("last_cpu_much_usage_time",0);
                    if(!DateUtils.isToday(lastCpuOverHeatTime)){
                        TaskScheduler.schedule(0, new Runnable() {
                            @Override
                            public void run() {
                                NotificationHelper.getInstance().responseHighCpuAlarm();
                            }
                        });
                    }
                }break;
                default:
                    // The unknown value is carried in the exception message, for example
                    // "unrecognized alarm type:7".
                    Logger.error(new Exception("unrecognized alarm type:" + alarmType));
                    break;
            }
        }
    }
}
