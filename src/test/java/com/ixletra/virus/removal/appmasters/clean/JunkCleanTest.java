/*
 * Drives a full junk clean from start to finish under Robolectric. It plants four junk files and a
 * running installed app, then starts the main screen so the pre-scan runs. It opens the clean page
 * from the cleaner button and checks the size shown for each section and the total. After
 * cleaning, it checks the result page's extra, the deleted files, the stopped package and the
 * stored clean time. It then opens the clean page again straight away and expects the page to skip
 * to the result.
 */
package com.ixletra.virus.removal.appmasters.clean;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garbage.api.JunkScanManager;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanResultActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.JunkPreScanManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.ixletra.virus.removal.appmasters.clean.CleanTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job: the junk clean from the security page's cleaner button, after the pre-scan at start. */
@RunWith(RobolectricTestRunner.class)
public class JunkCleanTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @Test
    public void cleansWhatTheScanFoundAndThenSkipsToTheResult() throws Exception {
        install("com.example.game", "Game");
        running("com.example.game");
        // The four files come to 3000 + 5000 + 7000 + 11000 = 26000 bytes, one for each section
        // the page checks below: a cache under the installed app's data folder, an apk, files of a
        // package that was never installed, and an ad cache folder.
        File cache = write("Android/data/com.example.game/cache/a.bin", 3000);
        File apk = write("Download/old.apk", 5000);
        File residual = write("Android/data/com.gone.app/files/b.bin", 7000);
        File ad = write(".adcache/c.bin", 11000);

        Activity main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
                .setup().get();
        until("pre-scan at start", () -> JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 26000);
        // Drains the activities started so far, so the next one read is the one the cleaner click
        // starts.
        while (nextStarted() != null) {
        }
        main.findViewById(R.id.layout_main_cleaner).performClick();
        Intent intent = nextStarted();
        assertEquals(JunkCleanActivity.class.getName(), intent.getComponent().getClassName());

        Activity clean = Robolectric.buildActivity(JunkCleanActivity.class, intent).setup().get();
        run(1200);
        // Sizes are shown in KB of 1024 bytes with one decimal: 26000 / 1024 = 25.39, shown as
        // 25.4. In the same way, 3000, 5000, 7000 and 11000 give 2.9, 4.9, 6.8 and 10.7.
        assertEquals("25.4", text(clean, R.id.tv_junk_total_size));
        assertEquals("KB", text(clean, R.id.tv_junk_total_size_unit));
        int[] sections = {R.id.lv_cache_junk, R.id.lv_apk_junk, R.id.lv_residual_junk, R.id.lv_ad_junk};
        String[] sizes = {"2.9KB", "4.9KB", "6.8KB", "10.7KB"};
        for (int i = 0; i < sections.length; i++) {
            assertEquals(sizes[i], text(((ListView) clean.findViewById(sections[i])).findViewById(R.id.tv_junk_size)));
        }
        assertEquals("Clean 25.4KB", text(clean, R.id.btn_action));

        clean.findViewById(R.id.btn_action).performClick();
        until("result page", clean::isFinishing);
        Intent result = nextStarted();
        assertEquals(JunkCleanResultActivity.class.getName(), result.getComponent().getClassName());
        // The result page gets the exact number of bytes cleaned, not the rounded KB figure.
        assertEquals(26000, result.getLongExtra("intent_data", 0));
        for (File file : new File[] {cache, apk, residual, ad}) {
            assertFalse(file.getPath(), file.exists());
        }
        // The running game's package is the one the clean stops.
        assertEquals("com.example.game", lastStopped());
        // the kept memory section lists only apps still running
        assertTrue(JunkScanManager.getInstance(clean).getSectionJunkData(5).get(0).getContent()
                .memoryJunkList.isEmpty());
        assertTrue(System.currentTimeMillis() - AppPreferences.getLong("last_junk_clean", 0) < 60000);

        // within 2 h of a full clean the page goes straight to the result
        write("Download/new.apk", 5000);
        // Only create is run: the page finishes and starts the result from there, even though
        // new.apk was just written as fresh junk.
        Activity again = Robolectric.buildActivity(JunkCleanActivity.class, intent).create().get();
        assertTrue(again.isFinishing());
        result = nextStarted();
        assertEquals(JunkCleanResultActivity.class.getName(), result.getComponent().getClassName());
        // The result page reads -1 as nothing cleaned this time and then shows its clean-phone
        // text.
        assertEquals(-1, result.getLongExtra("intent_data", 0));
    }
}
