/*
 * Drives the app's background work under Robolectric against the local server and checks the
 * result through notifications, dialogs, started services, preferences and the requests the server
 * recorded. The server is started once for the class, and Apps.startServer points AppConfig at it
 * before any test runs. Each test builds its own LionWorkService where it needs one and sends
 * broadcasts to the Application. setUp first rebinds the app's singletons to the current
 * Application, then clears both update-check times so the daily check counts as not yet done.
 * Every wait goes through Bg.await, which polls a condition while the main looper and background
 * tasks run, and fails once its timeout passes.
 */
package com.ixletra.virus.removal.appmasters.background;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.batterystats.api.BatteryStatsManager;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.SettingActivity;
import com.ixletra.virus.removal.appmasters.activity.ShortcutActivity;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.action.ActivityReportTask;
import com.ixletra.virus.removal.appmasters.executor.action.RetentionReportTask;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.event.HighNetworkUseEvent;
import com.ixletra.virus.removal.appmasters.model.event.AuthorityGuideEvent;
import com.ixletra.virus.removal.appmasters.service.ForegroundToolBarService;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;
import com.ixletra.virus.removal.appmasters.view.dialogs.AuthorityGuideDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;
import server.LocalServer;
import thirdparty.daemon.RemoteService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: LionWorkService; job 4: the home key (HomeWatcherReceiver) and BootServiceReceiver (the
 * other receivers of ReceiverManager drive the other tests); job 5: the daily update check; job 6:
 * the daily reports.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Shared by every test; server.received(path) gives the bodies recorded for that path, and the
     * tests compare those lists or their sizes before and after an action.
     */
    private static LocalServer server;
    private Application app;
    /**
     * JUnit makes a new instance for each test, so this stays null in tests that build no service,
     * and tearDown then has nothing to destroy.
     */
    private ServiceController<LionWorkService> worker;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Apps.startServer();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bg.bindToThisApp(app);
        // Both times are zeroed so that the first screen-on of a test counts as the first of the
        // day and runs the update check.
        AppPreferences.setLong("last_check_dialog_time", 0L);
        AppPreferences.setLong("last_check_notify_time", 0L);
    }

    @After
    public void tearDown() {
        if (worker != null) {
            worker.destroy();
        }
    }

    @Test
    public void screenOffSavesPowerAndScreenOnChecksForAnUpdateOnceADay() throws Exception {
        // Nothing may subscribe before the service exists, so the later wait proves that creating
        // the service is what registered the listener.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(HighNetworkUseEvent.class));
        worker = Robolectric.buildService(LionWorkService.class).create();
        // its managers: the notification scheduler listens, the battery stats run
        Bg.await(20000, () -> EventBus.getDefault().hasSubscriberForEvent(HighNetworkUseEvent.class));
        // stats reads a private boolean of the BatteryStatsManager singleton by reflection;
        // "started" must turn true once the worker runs.
        Bg.await(5000, () -> stats("started"));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Bg.await(5000, () -> stats("powerSave"));
        // This count is taken between screen-off and screen-on, so the assertion further down can
        // require exactly one more /update request from the screen-on.
        int asked = server.received("/update").size();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Bg.await(5000, () -> !stats("powerSave"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notice is posted under id 256, and its arrival marks the check as done.
        Bg.await(15000, () -> shadowOf(notifications).getNotification(256) != null);
        assertEquals(asked + 1, server.received("/update").size());
        Notification update = shadowOf(notifications).getNotification(256);
        assertEquals(R.layout.layout_notify_common_one_line, update.contentView.getLayoutId());
        assertTrue(DateUtils.isToday(AppPreferences.getLong("last_check_notify_time", 0)));

        // Sending the content intent stands in for a tap; settle(0) skips its loop and does a
        // single main-looper idle, which is enough to start the activity.
        update.contentIntent.send();
        Apps.settle(0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ixletra.virus.removal.appmasters",
                opened.getDataString());

        // A second off/on cycle on the same day must send no new /update request, because
        // last_check_notify_time now falls on today.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Apps.settle(1500);
        assertEquals(asked + 1, server.received("/update").size());
    }

    @Test
    public void networkEventShowsTheUsageAccessGuide() throws Exception {
        worker = Robolectric.buildService(LionWorkService.class).create();
        // as ChildLockerActivity posts it after sending the user to the usage access settings
        EventBus.getDefault().post(new AuthorityGuideEvent());
        // The guide is shown asynchronously after the event, so the test polls for the latest
        // dialog until it is an AuthorityGuideDialog.
        Bg.await(5000, () -> ShadowDialog.getLatestDialog() instanceof AuthorityGuideDialog);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        // The guide is shown in a system-alert window so that it can appear outside an activity;
        // tapping tv_confirm must dismiss it.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, guide.getWindow().getAttributes().type);
        guide.findViewById(R.id.tv_confirm).performClick();
        assertFalse(guide.isShowing());
    }

    @Test
    public void homeKeyClosesTheShortcutScreenAndAnyKeyResetsTheUnlockTime() throws Exception {
        worker = Robolectric.buildService(LionWorkService.class).create();
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        SharedPreferences locker = app.getSharedPreferences("locker", Context.MODE_PRIVATE);
        String unlockTime = app.getString(R.string.pref_key_powerclean_unlocktime);
        // The loop sets the unlock time to 12345 for each reason and waits until the broadcast
        // resets it to 0. The shortcut screen survives "recentapps" and is finishing only after
        // "homekey", and this order lets one activity check both cases.
        for (String key : new String[]{"recentapps", "homekey"}) {
            locker.edit().putLong(unlockTime, 12345L).apply();
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", key));
            Bg.await(5000, () -> locker.getLong(unlockTime, -1) == 0);
            assertEquals(key.equals("homekey"), shortcut.isFinishing());
        }
    }

    @Test
    public void bootStartsTheServicesThatAreNotRunning() throws Exception {
        // the app's start has started them once already
        List<String> atStart = new ArrayList<>();
        // Each poll drains the started-service queue into atStart. addAll returns false when
        // nothing new arrived, so the size check runs only after a drain that added something, and
        // the wait ends once all three start-up services are collected.
        Bg.await(10000, () -> atStart.addAll(startedServices()) && atStart.size() == 3);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Apps.settle(0);
        // With nothing reported as running, the boot broadcast starts all three services again, in
        // this order.
        assertEquals(Arrays.asList(LionWorkService.class.getName(), ForegroundToolBarService.class.getName(),
                RemoteService.class.getName()), startedServices());

        // Reports LionWorkService as running in the app's own process through the ActivityManager
        // shadow, so the second boot must start only the other two services.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LionWorkService.class);
        running.process = app.getPackageName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Apps.settle(0);
        assertEquals(Arrays.asList(ForegroundToolBarService.class.getName(), RemoteService.class.getName()),
                startedServices());
    }

    @Test
    public void reportsCarryTheInstallSourceOnceADay() throws Exception {
        // Reports are keyed by the day of the year; retention_day and activity_day hold the last
        // day each report went out.
        int today = DateUtils.getTodayDayInYear();
        // the app's start has sent today's retention report
        Bg.await(10000, () -> AppPreferences.getInt("retention_day", 0) == today);
        Apps.settle(500);
        String referrer = "utm_source=ads&channel=partner&sub_ch=spring";
        // The referrer is URL-encoded, as the install-referrer broadcast carries it; its channel
        // and sub_ch parts are expected in both reports.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
        Apps.settle(0);
        // Zeroing both day markers makes the next SettingActivity start send both reports again.
        AppPreferences.setInt("retention_day", 0);
        AppPreferences.setInt("activity_day", 0);
        List<String> retentions = server.received("/report/retention");
        List<String> activities = server.received("/report/activity");

        Robolectric.buildActivity(SettingActivity.class).create();
        Bg.await(10000, () -> AppPreferences.getInt("activity_day", 0) == today
                && AppPreferences.getInt("retention_day", 0) == today);
        // The expected lists are the earlier bodies plus one new entry each. Only the activity
        // report carries the encoded referrer; both carry channel, sub_ch and today's day.
        activities.add("channel=partner&sub_ch=spring&referrer=" + URLEncoder.encode(referrer, "UTF-8") + "&day=" + today);
        retentions.add("channel=partner&sub_ch=spring&day=" + today);
        // After the reports the stored referrer is emptied, not removed, so the lookup returns ""
        // rather than the null default.
        assertEquals("", AppPreferences.getString("referrer", null));

        // A second start on the same day must add no request to either path.
        Robolectric.buildActivity(SettingActivity.class).create();
        Apps.settle(1000);
        assertEquals(activities, server.received("/report/activity"));
        assertEquals(retentions, server.received("/report/retention"));

        // a report that fails is left to RetentionReporter's retry, not sent again meanwhile
        AppPreferences.setInt("activity_day", 0);
        // Port 0 picks a free port. The socket accepts the report's connection and closes it at
        // once, so the request fails; setSoTimeout makes accept give up after 10 s instead of
        // blocking for good.
        try (ServerSocket dead = new ServerSocket(0)) {
            AppConfig.setServerUrl("http://127.0.0.1:" + dead.getLocalPort());
            Robolectric.buildActivity(SettingActivity.class).create();
            dead.setSoTimeout(10000);
            dead.accept().close();
        } finally {
            AppConfig.setServerUrl(server.url());
        }
        // After the failure the URL is live again, yet a new start sends no activity report and
        // activity_day stays 0.
        Robolectric.buildActivity(SettingActivity.class).create();
        Apps.settle(1000);
        assertEquals(activities, server.received("/report/activity"));
        assertEquals(0, AppPreferences.getInt("activity_day", 0));

        // an error answer is a failure too, which the reporter retries
        List<Boolean> answers = Collections.synchronizedList(new ArrayList<>());
        // A path under "/gone" draws an error answer from the local server, and each task's
        // callback must then receive false.
        AppConfig.setServerUrl(server.url() + "/gone");
        try {
            new ActivityReportTask().setCallback(answers::add).run();
            new RetentionReportTask().setCallback(answers::add).run();
            // The callbacks may arrive on threads other than the test's, so they go into a
            // synchronized list, and the test polls its size.
            Bg.await(10000, () -> answers.size() == 2);
        } finally {
            AppConfig.setServerUrl(server.url());
        }
        assertEquals(Arrays.asList(false, false), answers);
    }

    /**
     * Each getNextStartedService call removes the intent it returns, so this lists only the
     * services started since the last drain.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Reads a private boolean field of the BatteryStatsManager singleton by name; a missing field
     * fails the test with an AssertionError.
     */
    private static boolean stats(String flag) {
        try {
            Field field = BatteryStatsManager.class.getDeclaredField(flag);
            field.setAccessible(true);
            return field.getBoolean(BatteryStatsManager.getInstance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
