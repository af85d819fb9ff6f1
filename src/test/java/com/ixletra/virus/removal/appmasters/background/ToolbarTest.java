/*
 * Robolectric tests that start ForegroundToolBarService and poll its foreground notification until
 * a new one is posted. Fake memory, storage and battery figures, plus a temporary uid_stat tree
 * read through Sampler, decide what the notification shows. The tests check its icons and texts,
 * each button's screen, the Turkish layout, and that rebuilding stops after destroy. setUp zeroes
 * the action timestamps so each test starts from long-ago boosts and cleans. tearDown destroys
 * every service started through start(), so no rebuild timer outlives its test.
 */
package com.ixletra.virus.removal.appmasters.background;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.CpuUsageListActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.NetworkStatusActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.Sampler;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.service.ForegroundToolBarService;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.ixletra.virus.removal.appmasters.background.Bg.text;
import static com.ixletra.virus.removal.appmasters.background.Bg.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the ongoing toolbar notification of ForegroundToolBarService and its six buttons. Native
 * graphics: the legacy Bitmap shadow makes a bitmap handed to RemoteViews immutable in place, which
 * the service's drawing cache, drawn into again at the next rebuild, cannot be.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarTest {
    /**
     * Controllers created by start(), all destroyed in tearDown; stopsRebuildingOnceDestroyed
     * builds its own controller and destroys it itself.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, before the first setUp.
        Apps.startServer();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Bg.bindToThisApp(RuntimeEnvironment.getApplication());
        // Zero makes every last boost, clean and CPU alarm look long past, which the later icon
        // checks rely on.
        for (String key : new String[]{"last_boost_time", "toolbar_boost_action_time", "toolbar_clean_action_time",
                "last_junk_clean", "last_cpu_much_usage_time"}) {
            AppPreferences.setLong(key, 0L);
        }
        AppPreferences.setInt("last_boost_memory", 0);
        // English gives notification id 1 and puts the percent sign in the "others" view; tearDown
        // resets the language to an empty string.
        AppPreferences.setString("lion_language", "en");
    }

    @After
    public void tearDown() {
        // Without this the services' periodic rebuilds would keep running into later tests.
        services.forEach(ServiceController::destroy);
        AppPreferences.setString("lion_language", "");
    }

    @Test
    public void showsTheDeviceStateAndIsRebuiltEveryEightSeconds() throws Exception {
        // 90% used is the high-memory case that turns the boost icon red.
        setMemoryUsed(90);
        // 1000 blocks with 200 free and 200 available is 80% used, the "full storage" expected
        // later on the clean icon.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 200, 200);
        Bg.setBattery(20);
        // the network counters of an app, read by the sampler as the kernel's uid_stat files
        File procRoot = Files.createTempDirectory("proc").toFile();
        File received = new File(procRoot, "uid_stat/10200/tcp_rcv");
        received.getParentFile().mkdirs();
        Files.write(received.toPath(), "1000".getBytes());
        Files.write(new File(received.getParentFile(), "tcp_snd").toPath(), "0".getBytes());
        // Points the private static Sampler.procRoot at the temporary tree, so its counters are
        // read from these files.
        Field root = Sampler.class.getDeclaredField("procRoot");
        root.setAccessible(true);
        root.set(null, procRoot.getPath());
        // Uid 10200 matches the uid_stat directory written above, so this app owns the fake
        // traffic.
        Bg.install("com.example.video", null, 10200, 0, Manifest.permission.INTERNET);

        // Also started through start(), so tearDown destroys it.
        start(LionWorkService.class);
        ForegroundToolBarService toolbar = start(ForegroundToolBarService.class);
        // With null as the previous one, any first foreground notification ends the wait.
        Notification shown = next(toolbar, null, 20000);
        // Id 1 is the non-Turkish id; the Turkish test expects 2.
        assertEquals(1, shadowOf(toolbar).getLastForegroundNotificationId());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // the first refresh follows at once, with the same battery level
        View view = view(next(toolbar, shown, 20000));
        // 90% of memory used: boost asks first, clean waits; 20% battery is low
        assertIcons(view, R.drawable.ico_toolbar_boost_red, R.drawable.ico_toolbar_warn,
                R.drawable.ico_toolbar_clean_normal, 0, R.drawable.ico_toolbar_battery_red);
        assertTrue(((ImageView) view.findViewById(R.id.iv_battery_progress)).getDrawable() != null);
        assertEquals("%", text(view, R.id.tv_precent_unit_language_others));
        // No byte has been received since the first sample, so the speed is zero.
        assertEquals("0B/s", text(view, R.id.tv_toolbar_down_speed));

        setMemoryUsed(30);
        Bg.setBattery(80);
        // Raises the received counter by 100,000 bytes every 100 ms, about 1,000,000 bytes per
        // second, well above the 200 KB/s named below, until interrupted.
        Thread traffic = new Thread(() -> {
            try {
                for (long bytes = 1000; !Thread.interrupted(); bytes += 100_000) {
                    Files.write(received.toPath(), String.valueOf(bytes).getBytes());
                    Thread.sleep(100);
                }
            } catch (Exception stopped) {
                // interrupted
            }
        });
        traffic.start();
        try {
            // a rebuild up to 8 s later shows the new state
            Notification last = shadowOf(toolbar).getLastForegroundNotification();
            // Each pass waits up to 10 s for a rebuild; a 0B/s reading is tolerated on rebuilds 1
            // and 2, and the assertion fails if the third still shows it.
            for (int rebuilds = 1; ; rebuilds++) {
                last = next(toolbar, last, 10000);
                view = view(last);
                if (!text(view, R.id.tv_toolbar_down_speed).equals("0B/s")) {
                    break;
                }
                assertTrue("no speed after " + rebuilds + " rebuilds", rebuilds < 3);
            }
            // memory is fine now, so the full storage (80%) and the old junk clean show on clean
            assertIcons(view, R.drawable.ico_toolbar_boost_normal, 0, R.drawable.ico_toolbar_clean_red,
                    R.drawable.ico_toolbar_warn, R.drawable.ico_toolbar_battery_normal);
            // tcp_snd stays 0, so the upload speed never moves.
            assertEquals("0B/s", text(view, R.id.tv_toolbar_up_speed));

            // three samples in a row above 200 KB/s from an app in the background: its notice
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls up to 20 s for the app notification with id 1024.
            Bg.await(20000, () -> shadowOf(manager).getNotification(1024) != null);
            Notification hog = shadowOf(manager).getNotification(1024);
            assertTrue(text(view(hog), R.id.tv_content).contains("com.example.video"));
            // The notice's tap intent targets the network screen.
            assertEquals(NetworkStatusActivity.class.getName(),
                    shadowOf(hog.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            // Stops the writer even when an assertion fails, so it cannot keep writing into later
            // tests.
            traffic.interrupt();
        }
    }

    @Test
    public void eachButtonOpensItsScreen() throws Exception {
        View view = view(next(start(ForegroundToolBarService.class), null, 20000));
        int[] buttons = {R.id.layout_boost, R.id.layout_cpu, R.id.layout_clean, R.id.layout_security,
                R.id.layout_battery, R.id.layout_network};
        Class<?>[] screens = {BoostResultActivity.class, CpuUsageListActivity.class, JunkCleanActivity.class,
                SecurityScanActivity.class, BatterySaveActivity.class, NetworkStatusActivity.class};
        // Clears earlier starts, so each getNextStartedActivity below returns only the start
        // caused by one click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (int i = 0; i < buttons.length; i++) {
            view.findViewById(buttons[i]).performClick();
            Apps.settle(0);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // setUp zeroed this key, so a value dated today comes from the boost click.
        assertTrue(DateUtils.isToday(AppPreferences.getLong("toolbar_boost_action_time", 0)));
    }

    @Test
    public void turkishPostsIdTwoWithThePercentSignFirst() throws Exception {
        // Set before start, so the first notification is already built in Turkish.
        AppPreferences.setString("lion_language", "tr");
        ForegroundToolBarService toolbar = start(ForegroundToolBarService.class);
        View view = view(next(toolbar, null, 20000));
        assertEquals(2, shadowOf(toolbar).getLastForegroundNotificationId());
        assertEquals("%", text(view, R.id.tv_precent_unit_language_tr));
        // In Turkish the percent sign moves to its own view and the "others" view is left empty.
        assertEquals("", text(view, R.id.tv_precent_unit_language_others));
    }

    @Test
    public void stopsRebuildingOnceDestroyed() throws Exception {
        // Built here rather than through start(), because the test destroys it itself.
        ServiceController<ForegroundToolBarService> controller = Robolectric.buildService(ForegroundToolBarService.class).create();
        ForegroundToolBarService toolbar = controller.get();
        // the notification, then its first rebuild; the next would follow 8 s later
        next(toolbar, next(toolbar, null, 20000), 20000);
        controller.destroy();
        Notification last = shadowOf(toolbar).getLastForegroundNotification();
        // 9 s is longer than the 8 s rebuild interval, so a timer still running would have posted
        // a new notification by now.
        Thread.sleep(9000);
        // Identity check, since any rebuild posts a new Notification object.
        assertSame(last, shadowOf(toolbar).getLastForegroundNotification());
    }

    private <T extends Service> T start(Class<T> service) {
        ServiceController<T> controller = Robolectric.buildService(service).create();
        services.add(controller);
        return controller.get();
    }

    /** The first foreground notification the service posts after the given one. */
    private static Notification next(Service toolbar, Notification previous, long timeout) throws Exception {
        // Compares references, so a new notification with the same content still ends the wait.
        Bg.await(timeout, () -> shadowOf(toolbar).getLastForegroundNotification() != previous);
        return shadowOf(toolbar).getLastForegroundNotification();
    }

    private void setMemoryUsed(int percent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4000 MiB, that is 4,194,304,000 bytes; at 90% used, availMem is 4,194,304,000 × 10 / 100
        // = 419,430,400.
        info.totalMem = 4000L << 20;
        info.availMem = info.totalMem * (100 - percent) / 100;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** Boost, its warning, clean, its warning and battery icons; 0 for none. */
    private static void assertIcons(View view, int... drawables) {
        // Same order as the drawables argument: boost, boost warning, clean, clean warning,
        // battery.
        int[] ids = {R.id.iv_toolbar_boost, R.id.iv_toolbar_boost_warn, R.id.iv_toolbar_clean,
                R.id.iv_toolbar_clean_warn, R.id.iv_toolbar_battery};
        for (int i = 0; i < ids.length; i++) {
            ImageView image = view.findViewById(ids[i]);
            // getCreatedFromResId gives the resource the drawable was loaded from; an empty
            // ImageView counts as 0.
            int shown = image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
            // The failure message names the view by its resource entry name.
            assertEquals(view.getResources().getResourceEntryName(ids[i]), drawables[i], shown);
        }
    }
}
