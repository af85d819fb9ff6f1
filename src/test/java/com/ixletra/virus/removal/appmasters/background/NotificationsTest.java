/*
 * Checks the notifications the app posts from device broadcasts (package added, battery level,
 * screen-on) and from the daily alarms that a morning screen-on schedules. setUp zeroes the timing
 * preferences that space out each notice. It sets the update-check time to now so the update
 * notice stays away, builds LionWorkService and waits until the notification scheduler subscribes.
 * tearDown destroys the service and restores the time zone that Bg.setLocalHour changes.
 * ProcessMemoryShadow answers memory queries from PSS_KB by pid. Each kind of notice has its own
 * id, and tapOf checks a notice's target screen and its back_to_main flag.
 */
package com.ixletra.virus.removal.appmasters.background;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;

import com.garbage.api.JunkScanManager;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.CpuUsageListActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.event.HighNetworkUseEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.AppEntry;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import de.greenrobot.event.EventBus;

import static com.ixletra.virus.removal.appmasters.background.Bg.text;
import static com.ixletra.virus.removal.appmasters.background.Bg.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: NotificationHelper's notifications, from the events ActiveNotificationScheduler turns into
 * them and from its daily alarms (through AlarmReceiver). The network-hog notice is in ToolbarTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProcessMemoryShadow.class)
public class NotificationsTest {
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Captured when the test instance is made, before any setLocalHour call, so tearDown can put
     * the zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private NotificationManager notifications;
    private AlarmManager alarms;
    private ServiceController<LionWorkService> worker;

    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bg.bindToThisApp(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Zeroing these times makes every notice and alarm count as not shown or done recently.
        for (String key : new String[]{"passive_base_time", "last_boost_time", "last_battery_save",
                "last_cpu_much_usage_time", "notification_time_low_power", "last_junk_clean", "last_half_junk_clean",
                "last_notification_network_high_time"}) {
            AppPreferences.setLong(key, 0L);
        }
        // the update check of each screen-on is not looked at here
        AppPreferences.setLong("last_check_notify_time", System.currentTimeMillis());
        // the worker service makes ActiveNotificationScheduler, as at the app's start
        worker = Robolectric.buildService(LionWorkService.class).create();
        // The scheduler subscribes to HighNetworkUseEvent when the worker starts it, which marks
        // the point where broadcasts get turned into notices.
        Bg.await(20000, () -> EventBus.getDefault().hasSubscriberForEvent(HighNetworkUseEvent.class));
    }

    @After
    public void tearDown() {
        worker.destroy();
        TimeZone.setDefault(zone);
    }

    @Test
    public void deviceEventsPostTheirNotifications() throws Exception {
        // no install notice for a system app or this app, no network notice for an app gone since
        Bg.install("com.example.system", "System part", 1000, ApplicationInfo.FLAG_SYSTEM);
        // The system app, the app's own package and a network event for an uninstalled package
        // must post nothing; after the settle, a count of 1 proves the "Game" install notice, id
        // 2048, is the only one.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.system")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
        EventBus.getDefault().post(new HighNetworkUseEvent(new AppEntry("com.example.gone", 300_000, 0)));
        Bg.install("com.example.game", "Game", 10201, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Notification installed = await(2048);
        Apps.settle(500);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(R.layout.layout_notify_common_two_line, installed.contentView.getLayoutId());
        assertEquals("Game was installed", text(view(installed), R.id.tv_title));
        Intent tap = tapOf(installed, SecurityScanActivity.class);
        // The install notice opens a security scan of type 16 for the new package.
        assertEquals(16, tap.getIntExtra("scan_type", 0));
        assertEquals("com.example.game", tap.getStringExtra("package_name"));

        // Dropping the sticky battery broadcast to 20 % posts the low-battery notice, id 128.
        Bg.setBattery(20);
        Notification low = await(128);
        assertEquals(R.layout.layout_notify_common_one_line, low.contentView.getLayoutId());
        tapOf(low, BatterySaveActivity.class);

        // the pre-scan at the app's start, finding nothing, may have used up today's junk notice
        Bg.await(10000, () -> JunkScanManager.getInstance(app).hasValidCache());
        Apps.settle(300);
        AppPreferences.setLong("last_pre_scan_junk_notify_time", 0L);
        try (RandomAccessFile apk = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "old.apk"), "rw")) {
            // 3 << 20 bytes is 3,145,728, exactly 3 MiB, so the junk notice (id 8192) must mention
            // "3.0".
            apk.setLength(3 << 20);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Notification junk = await(8192);
        assertTrue(text(view(junk), R.id.tv_title).contains("3.0"));
        tapOf(junk, JunkCleanActivity.class);
    }

    @Test
    public void morningScreenOnSetsTheDailyAlarmsThatPostTheirNotifications() throws Exception {
        // Bg.setLocalHour moves the default zone so local time lands in that hour. For example, at
        // 03 UTC hour 7 gives offset +4, and hour 22 gives 19, which folds to -5.
        Bg.setLocalHour(7);
        // Two running apps with 30,000 and 90,000 KB of memory; the CPU notice is expected to name
        // "Big".
        runningApp(0, "com.example.small", "Small", 30_000);
        runningApp(1, "com.example.big", "Big", 90_000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A screen-on at 7 o'clock sets three alarms and a base time somewhere between 9 and 12
        // o'clock today.
        Bg.await(10000, () -> shadowOf(alarms).getScheduledAlarms().size() == 3);
        long base = AppPreferences.getLong("passive_base_time", 0);
        long nine = DateUtils.getTodayZeroTime() + 9 * HOUR;
        assertTrue(base >= nine && base <= nine + 3 * HOUR);
        // boost 1-2 h after the base, battery 2-3 h, CPU 4-5 h
        int[][] expected = {{16, 1}, {32, 2}, {64, 4}};
        // Copied, so the loop indexes a fixed list while it fires the alarms.
        List<ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        for (int i = 0; i < 3; i++) {
            ScheduledAlarm alarm = scheduled.get(i);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(expected[i][0], shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0));
            long after = alarm.getTriggerAtMs() - base;
            assertTrue(after >= expected[i][1] * HOUR && after <= (expected[i][1] + 1) * HOUR);
            shadowOf(alarms).fireAlarm(alarm);
        }
        tapOf(await(16), BoostResultActivity.class);
        tapOf(await(32), BatterySaveActivity.class);
        Notification cpu = await(16384);
        assertTrue(text(view(cpu), R.id.tv_content).contains("Big"));
        tapOf(cpu, CpuUsageListActivity.class);

        // once a day: no new alarms, and a second CPU alarm posts nothing
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent("com.ixletra.virus.removal.appmasters.action.alarm").putExtra("alarm_type", 64));
        Apps.settle(1000);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(16384));
    }

    @Test
    public void alarmsFollowTheTimeOfDayAndSkipWhatWasDoneToday() throws Exception {
        // At 22 o'clock a screen-on still records today's base time but schedules no alarm.
        Bg.setLocalHour(22);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Bg.await(10000, () -> DateUtils.isToday(AppPreferences.getLong("passive_base_time", 0)));
        Apps.settle(300);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // At noon, with the battery save and the CPU check already done today, only the boost
        // alarm (type 16) is set, and the base lies within an hour after now.
        Bg.setLocalHour(12);
        AppPreferences.setLong("passive_base_time", 0L);
        long now = System.currentTimeMillis();
        AppPreferences.setLong("last_battery_save", now);
        AppPreferences.setLong("last_cpu_much_usage_time", now);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Bg.await(10000, () -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
        Apps.settle(300);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(16, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("alarm_type", 0));
        long base = AppPreferences.getLong("passive_base_time", 0);
        assertTrue(base >= now && base <= now + HOUR);

        // boosted since: the boost alarm posts nothing
        AppPreferences.setLong("last_boost_time", System.currentTimeMillis());
        // The boost is marked done just before the alarm fires, so the boost notice (id 16) must
        // not appear.
        shadowOf(alarms).fireAlarm(scheduled.get(0));
        Apps.settle(1000);
        assertNull(shadowOf(notifications).getNotification(16));
    }

    @Test
    public void lowBatteryNoticeKeepsItsGaps() throws Exception {
        // Going from 40 % to 30 % posts the first notice; cancelAll clears it so the later null
        // check means that nothing was posted again.
        Bg.setBattery(40);
        Bg.setBattery(30);
        await(128);
        notifications.cancelAll();
        // within two hours of the last notice
        Bg.setBattery(20);
        // right after a battery save
        AppPreferences.setLong("notification_time_low_power", 0L);
        AppPreferences.setLong("last_battery_save", System.currentTimeMillis());
        Bg.setBattery(15);
        Apps.settle(1000);
        // Covers both 20 %, within two hours of the last notice, and 15 %, right after a battery
        // save. With the save two hours back, 10 % posts the notice again.
        assertNull(shadowOf(notifications).getNotification(128));
        AppPreferences.setLong("last_battery_save", System.currentTimeMillis() - 2 * HOUR);
        Bg.setBattery(10);
        await(128);
    }

    /**
     * Gives the app uid 10300 + index and pid 4000 + index and records its memory under that pid.
     * The process is appended to the ones already set, because setProcesses replaces the whole
     * list.
     */
    private void runningApp(int index, String packageName, String label, int pssKb) {
        Bg.install(packageName, label, 10300 + index, 0);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(packageName, 4000 + index, null);
        process.uid = 10300 + index;
        ProcessMemoryShadow.PSS_KB.put(process.pid, pssKb);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // Before any process is set, the shadow can return null here.
        if (manager.getRunningAppProcesses() != null) {
            processes.addAll(manager.getRunningAppProcesses());
        }
        processes.add(process);
        shadowOf(manager).setProcesses(processes);
    }

    /**
     * Waits up to 15 s for the notification with this id and returns it.
     */
    private Notification await(int id) throws InterruptedException {
        Bg.await(15000, () -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    /**
     * Every notice must open its screen with back_to_main set; the intent is returned so callers
     * can check its other extras.
     */
    private static Intent tapOf(Notification notification, Class<?> screen) {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("back_to_main", false));
        return tap;
    }
}
