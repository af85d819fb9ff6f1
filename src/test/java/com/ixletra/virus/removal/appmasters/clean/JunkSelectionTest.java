/*
 * Exercises a live scan on the clean page and partial cleans. First the scan is stopped after one
 * section arrives and only that section is cleaned. Next, one item and one whole section are
 * unchecked before cleaning. Last, the test checks the page's choice between showing what was left
 * and going straight to the result. Stored clean times and the pre-scan size are checked after
 * each clean, so the steps rely on running in this order.
 */
package com.ixletra.virus.removal.appmasters.clean;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.garbage.api.JunkScanManager;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.JunkPreScanManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static com.ixletra.virus.removal.appmasters.clean.CleanTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A live scan: stop keeps what was found; the tri-state checks decide what is cleaned; a partial clean's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class JunkSelectionTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    /** The scan at start is over; its kept result is no longer valid (as half an hour later), so the page scans. */
    private static Intent page() {
        JunkScanManager.getInstance(RuntimeEnvironment.getApplication()).clearJunkCacheInfo();
        return new Intent(RuntimeEnvironment.getApplication(), JunkCleanActivity.class);
    }

    @Test
    public void stopAndTheChecksDecideWhatIsCleaned() throws Exception {
        install("com.example.game", "Game");
        File cache = write("Android/data/com.example.game/cache/a.bin", 3000);
        File old = write("Download/old.apk", 5000);
        File older = write("Download/older.apk", 6000);
        File ad = write(".adcache/c.bin", 11000);
        // Pre-scan total: 3000 + 5000 + 6000 + 11000 = 25000 bytes.
        until("pre-scan at start", () -> JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 25000);

        // the results reach the page one by one: stop once the cache section is in
        ActivityController<JunkCleanActivity> controller = Robolectric.buildActivity(JunkCleanActivity.class, page()).create();
        JunkCleanActivity stopped = controller.get();
        assertEquals("Stop", text(stopped, R.id.btn_action));
        // Runs the main looper one task at a time, sleeping while it is idle so the scan threads
        // can post. It stops as soon as the total no longer reads 0, so stop is clicked right
        // after the first result (the cache section) reaches the page.
        for (int i = 0; i < 2000 && text(stopped, R.id.tv_junk_total_size).equals("0"); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        stopped.findViewById(R.id.btn_action).performClick();
        controller.start().resume().visible();
        run(500);
        assertFalse(stopped.isFinishing());
        // Only the 3000-byte cache was found before stop: 3000 / 1024 = 2.93, shown as 2.9KB.
        assertEquals("Clean 2.9KB", text(stopped, R.id.btn_action));
        stopped.findViewById(R.id.btn_action).performClick();
        until("result page", stopped::isFinishing);
        assertEquals(3000, nextStarted().getLongExtra("intent_data", 0));
        assertFalse(cache.exists());
        assertTrue(old.exists());

        Activity clean = Robolectric.buildActivity(JunkCleanActivity.class, page()).setup().get();
        // A fresh scan now finds the remaining 5000 + 6000 + 11000 = 22000 bytes, 21.48 KB, shown
        // as 21.5.
        until("scan end", () -> text(clean, R.id.btn_action).equals("Clean 21.5KB"));
        run(300);
        // the apk section (the first with items) is open: unchecking old.apk makes it partial
        ListView apks = clean.findViewById(R.id.lv_apk_junk);
        // The two apk rows sit at children 1 and 2 in an order the test does not rely on, so the
        // row titled old.apk is picked by its text.
        View oldRow = text(apks.getChildAt(1).findViewById(R.id.tv_title)).equals("old.apk")
                ? apks.getChildAt(1) : apks.getChildAt(2);
        oldRow.findViewById(R.id.cb_junk_item_selector).performClick();
        // 22000 - 5000 = 17000 bytes, shown as 16.6KB.
        assertEquals("Clean 16.6KB", text(clean, R.id.btn_action));
        // one click on the ad section's check takes the whole section out
        ((ListView) clean.findViewById(R.id.lv_ad_junk)).findViewById(R.id.check_junk_section).performClick();
        // 17000 - 11000 = 6000 bytes, shown as 5.9KB.
        assertEquals("Clean 5.9KB", text(clean, R.id.btn_action));

        clean.findViewById(R.id.btn_action).performClick();
        until("result page", clean::isFinishing);
        assertEquals(6000, nextStarted().getLongExtra("intent_data", 0));
        assertFalse(older.exists());
        assertTrue(old.exists() && ad.exists());
        // A partial clean leaves the full-clean time unset and records the partial-clean time
        // instead; the pre-scan size becomes what was left, 5000 + 11000 = 16000.
        assertEquals(0, AppPreferences.getLong("last_junk_clean", 0));
        assertTrue(System.currentTimeMillis() - AppPreferences.getLong("last_half_junk_clean", 0) < 60000);
        assertEquals(16000, JunkPreScanManager.getInstance().getLastPreScanJunkSize());

        // after a partial clean the page shows what was left, unless the pre-scan holds nothing
        Activity again = Robolectric.buildActivity(JunkCleanActivity.class, page()).setup().get();
        // 16000 / 1024 = 15.625, shown as 15.6.
        until("scan end", () -> text(again, R.id.tv_junk_total_size).equals("15.6"));
        again.onBackPressed();
        // With the pre-scan size at 0 after a partial clean, the page finishes in create and
        // starts only the result, with -1.
        JunkPreScanManager.getInstance().setPreScanDataSize(0);
        while (nextStarted() != null) {
        }
        assertTrue(Robolectric.buildActivity(JunkCleanActivity.class, page()).create().get().isFinishing());
        assertEquals(-1, nextStarted().getLongExtra("intent_data", 0));
        assertNull(nextStarted());
    }
}
