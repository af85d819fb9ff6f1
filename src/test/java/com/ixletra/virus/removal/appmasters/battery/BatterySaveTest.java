package com.ixletra.virus.removal.appmasters.battery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.batterystats.api.BatteryStatsManager;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveResultActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.BatterySaveManager;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Battery saver: the running apps by battery share, the checked ones stopped, the result. */
@RunWith(RobolectricTestRunner.class)
public class BatterySaveTest extends Phone {

    @Test
    public void stopsTheCheckedAppsOfAListLongerThanTheScreenAndOffersTheOthersAgain() throws Exception {
        // 12 running apps; app i uses (i + 1) * 100 ticks of CPU time: a share of (i + 1) / 78.
        File proc = tempDir();
        BatteryStatsManager.setProcRoot(proc.getPath());
        for (int i = 0; i < 12; i++) {
            install("com.example.app" + i, "App " + i, 200 + i);
            cpu(proc, 200 + i, 50);
        }
        Robolectric.buildService(LionWorkService.class).create();
        waitFor("the first sample", () -> stats().getStatsData().updateTime > 0);
        for (int i = 0; i < 12; i++) {
            cpu(proc, 200 + i, 50 + (i + 1) * 100);
        }
        waitFor("the ranking (a sample a minute)", () -> {
            pass(60000);
            return stats().getStatsData().appStats.size() == 12;
        });

        // The toolbar's battery action opens the saver: largest share first, all checked.
        BatterySaveActivity saver = openFromToolbar();
        ListView list = saver.findViewById(R.id.battery_list);
        waitFor("the apps", () -> list.getAdapter().getCount() == 12);
        Apps.settle(100);
        assertEquals(Arrays.asList("App 11", "App 10", "App 9"), texts(list, "app_item_name").subList(0, 3));
        assertEquals(Arrays.asList(" 15.4%", " 14.1%", " 12.8%"), texts(list, "consume_value").subList(0, 3));
        assertTrue(list.getChildCount() < 12);

        // Uncheck the first, stop the other 11: the rows on screen slide out, then the result opens.
        list.getChildAt(0).performClick();
        saver.findViewById(R.id.stop_btn).performClick();
        Intent result = waitForResult();
        assertTrue(saver.isFinishing());
        long saved = result.getLongExtra("intent_data", -1);
        assertTrue("9 or more apps give 5 or 6: " + saved, saved == 5 || saved == 6);
        assertTrue(result.getBooleanExtra("back_to_main", false));
        assertEquals("com.example.app0", lastStopped());
        BatterySaveResultActivity page = Robolectric.buildActivity(BatterySaveResultActivity.class, result).setup().get();
        assertTrue(text(page, R.id.tv_save_result).contains(String.valueOf(saved)));
        // Reached from the toolbar with no main screen open, Back opens the main screen.
        page.onBackPressed();
        assertNotNull(started(MainActivity.class));

        // The next visit offers the app left unchecked, checked again, without a scan.
        saver = openFromToolbar();
        ListView again = saver.findViewById(R.id.battery_list);
        Apps.settle(100);
        assertEquals(Arrays.asList("App 11"), texts(again, "app_item_name"));
        // Stop is usable only while an app is checked.
        again.getChildAt(0).performClick();
        assertFalse(saver.findViewById(R.id.stop_btn).isEnabled());
        again.getChildAt(0).performClick();
        saver.findViewById(R.id.stop_btn).performClick();
        saved = waitForResult().getLongExtra("intent_data", -1);
        assertTrue("1 to 3 apps give 1 or 2: " + saved, saved == 1 || saved == 2);
        assertEquals("com.example.app11", lastStopped());

        // Within 30 minutes of a save, with nothing left over, the saver goes straight to the result.
        assertEquals(0, BatterySaveManager.cachedApps.size());
        assertTrue(openFromToolbar().isFinishing());
        assertEquals(0, started(BatterySaveResultActivity.class).getLongExtra("intent_data", -1));
    }

    @Test
    public void backWhileTheAppsAreStillBeingListedStopsTheScanningDots() throws Exception {
        AppPreferences.setLong("last_battery_save", 0L);
        // The app's worker threads are busy, so the list is still being made when Back is pressed.
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            TaskScheduler.run(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    // released
                }
            });
        }
        BatterySaveActivity saver = Robolectric.buildActivity(BatterySaveActivity.class).create().get();
        saver.onBackPressed();
        busy.countDown();
        Apps.settle(500);
        String advice = text(saver, R.id.tv_advice);
        Apps.settle(1000);
        assertEquals(advice, text(saver, R.id.tv_advice));
    }

    private static BatteryStatsManager stats() {
        return BatteryStatsManager.getInstance(app());
    }

    private static String lastStopped() {
        return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    private static BatterySaveActivity openFromToolbar() throws Exception {
        broadcast(new Intent("com.ixletra.virus.removal.appmasters.action.BATTERY"));
        Intent intent = started(BatterySaveActivity.class);
        assertNotNull("the toolbar action opens the saver", intent);
        return Robolectric.buildActivity(BatterySaveActivity.class, intent).setup().get();
    }

    /** Lets the stop run (the clean, the rows sliding out) until the result screen is started. */
    private static Intent waitForResult() throws Exception {
        Intent[] result = new Intent[1];
        waitFor("the result screen", () -> {
            pass(100);
            return (result[0] = started(BatterySaveResultActivity.class)) != null;
        });
        return result[0];
    }
}
