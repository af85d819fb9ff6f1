/*
 * Exercises the main screen's boost page: its cards, the boost and cooler screens they open, their
 * notifications and the toolbar actions. Before each test openBoostPage resets stored times,
 * installs Game and Chat, fakes memory and battery temperature, opens MainActivity on its second
 * pager page and empties the started-activity queue; closeMainScreen tears it down. Cards and
 * broadcasts are checked by the intents they queue, the boost and cooler by their status texts and
 * the last stopped package. Both boost and cooler run twice, the second time from a notification
 * within 30 minutes, when nothing is closed.
 */
package com.ixletra.virus.removal.appmasters.clean;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatteryInstantActivity;
import com.ixletra.virus.removal.appmasters.activity.BatteryRankActivity;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.CoolerActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.activity.NetworkStatusActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.ixletra.virus.removal.appmasters.clean.CleanTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the main screen's boost page and its cards; the boost and the cooler they open; the toolbar actions. */
@RunWith(RobolectricTestRunner.class)
public class BoostPageTest {
    /**
     * The application context, used for system services and broadcasts throughout.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    /**
     * The pager child holding view_wave, found in openBoostPage; card clicks and card texts are
     * looked up under it.
     */
    private View page;

    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    /** 75% of the memory used, the battery at 45 degrees, two apps installed and the game running. */
    @Before
    public void openBoostPage() throws Exception {
        // Zeroed so that a boost or cooling stored by an earlier test does not count as within 30
        // minutes here.
        for (String key : new String[] {"last_boost_time", "last_cooler_time", "high_temperature_time"}) {
            AppPreferences.setLong(key, 0L);
        }
        AppPreferences.setKeepBoostPromotion(0);
        AppPreferences.setKeepTemperature(0); // a cooling in an earlier test caps the reading, plus 0 to 2 at random
        install("com.example.game", "Game");
        install("com.example.chat", "Chat");
        running("com.example.game");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total with 1 GiB available is 3 of 4 used, the 75% on the memory card.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(activityManager()).setMemoryInfo(memory);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 450 is 45.0, shown as "45" on the
        // card and "45℃" in the cooler.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 450));
        main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        ViewPager pager = main.get().findViewById(R.id.layout_content_container);
        assertEquals(2, pager.getAdapter().getCount());
        // Item 1 is the second of the two pages, the boost page.
        pager.setCurrentItem(1);
        run(500);
        // ViewPager children are not ordered by page position, so the page is found by the view
        // only it contains.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.view_wave) != null) {
                page = pager.getChildAt(i);
            }
        }
        until("temperature card", () -> text(page.findViewById(R.id.tv_cpu_temp)).equals("45"));
        // Empties the started-activity queue so each click or broadcast in a test reads only the
        // intent it caused.
        while (nextStarted() != null) {
        }
    }

    @After
    public void closeMainScreen() {
        main.pause().stop().destroy();
    }

    /**
     * Returns null when the click started nothing, as the network card does with no connection.
     */
    private Intent click(int id) throws Exception {
        page.findViewById(id).performClick();
        run(300);
        return nextStarted();
    }

    /**
     * The main screen's tv_test button posts the notification; the returned intent is the one
     * saved in its PendingIntent, which the test then builds the activity from.
     */
    private Intent notified(int id) throws Exception {
        main.get().findViewById(R.id.tv_test).performClick();
        until("notification", () -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id) != null);
        return shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id).contentIntent).getSavedIntent();
    }

    @Test
    public void cardsOpenTheirScreens() throws Exception {
        until("memory card", () -> text(page.findViewById(R.id.tv_memory_percent)).equals("75%"));
        assertEquals("Boost", text(page.findViewById(R.id.tv_memory_desc)));
        // Parallel arrays: the card at index i must start the screen at the same index.
        Class<?>[] screens = {BoostResultActivity.class, CoolerActivity.class, BatterySaveActivity.class,
                BatteryInstantActivity.class, BatteryRankActivity.class, NetworkStatusActivity.class};
        int[] cards = {R.id.view_wave, R.id.layout_cpu_cooler, R.id.layout_battery_save, R.id.layout_draining_battery,
                R.id.layout_boost_card_battery_usage_rank, R.id.layout_network_security};
        for (int i = 0; i < cards.length; i++) {
            assertEquals(screens[i].getName(), click(cards[i]).getComponent().getClassName());
        }
        // With no active network the network card starts nothing and shows a toast instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(click(R.id.layout_network_security));
        assertEquals("This scan needs a network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boostClosesTheBackgroundAppsOnceIn30Minutes() throws Exception {
        // The system UI process is running too, yet the statuses name only Game and Chat.
        running("com.example.game", "com.example.chat:push", "com.android.systemui");
        Activity boost = Robolectric.buildActivity(BoostResultActivity.class, click(R.id.tv_memory_desc)).setup().get();
        until("first app closed", () -> text(boost, R.id.tv_boost_status).equals("Closing Game"));
        until("second app closed", () -> text(boost, R.id.tv_boost_status).equals("Closing Chat"));
        until("result", () -> text(boost, R.id.tv_boost_status).equals("Your phone is running at its best"));
        // The "com.example.chat:push" process is reported as its package, the last one closed.
        assertEquals("com.example.chat", lastStopped());
        long boostTime = AppPreferences.getLong("last_boost_time", 0);
        // The stored boost time must come from this run, less than a minute old.
        assertTrue(System.currentTimeMillis() - boostTime < 60000);
        until("memory card optimal", () -> text(page.findViewById(R.id.tv_memory_desc)).equals("Optimal"));

        // the boost notification's screen, within 30 minutes: the result at once, nothing closed
        running("com.example.game");
        Activity again = Robolectric.buildActivity(BoostResultActivity.class, notified(16)).setup().get();
        run(1000);
        assertEquals("Your phone is running at its best", text(again, R.id.tv_boost_status));
        assertEquals("com.example.chat", lastStopped());
        assertEquals(boostTime, AppPreferences.getLong("last_boost_time", 0));
    }

    @Test
    public void coolerFromTheCardThenFromTheNotification() throws Exception {
        Activity cooler = Robolectric.buildActivity(CoolerActivity.class, click(R.id.layout_cpu_cooler)).setup().get();
        assertEquals("45\u2103", text(cooler, R.id.tv_cpu_temp));
        // Only Game was running, so exactly one app is closed.
        until("result", () -> text(cooler, R.id.tv_cooler_status).equals("1 apps that heat the CPU were closed"));
        assertEquals("com.example.game", lastStopped());
        assertTrue(System.currentTimeMillis() - AppPreferences.getLong("last_cooler_time", 0) < 60000);
        until("temperature card best", () ->
                page.findViewById(R.id.layout_boost_temperature_best).getVisibility() == View.VISIBLE);

        // the drawer's test button sends the temperature notification: within 30 minutes its cooler
        // shows the normal state at once, with the device's temperature, and closes nothing
        running("com.example.chat");
        Intent intent = notified(64);
        assertTrue(intent.getBooleanExtra("back_to_main", false));
        Activity again = Robolectric.buildActivity(CoolerActivity.class, intent).setup().get();
        run(1000);
        assertEquals("45\u2103", text(again, R.id.tv_cpu_temp));
        assertEquals("The CPU temperature is normal", text(again, R.id.tv_cooler_status));
        assertEquals("com.example.game", lastStopped());
    }

    @Test
    public void toolbarActionsOpenTheCleanAndTheBoost() throws Exception {
        String[] actions = {"CLEAN", "BOOST"};
        Class<?>[] screens = {JunkCleanActivity.class, BoostResultActivity.class};
        String[] times = {"toolbar_clean_action_time", "toolbar_boost_action_time"};
        for (int i = 0; i < actions.length; i++) {
            // Each action is the app's action prefix plus CLEAN or BOOST and must start the
            // matching screen.
            app.sendBroadcast(new Intent("com.ixletra.virus.removal.appmasters.action." + actions[i]));
            run(100);
            Intent started = nextStarted();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("back_to_main", false));
            // An activity started from outside an activity, as from a broadcast, needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // Each action stores its own time key, checked to be under a minute old.
            assertTrue(System.currentTimeMillis() - AppPreferences.getLong(times[i], 0) < 60000);
        }
    }
}
