package com.ixletra.virus.removal.appmasters.clean;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.garbage.api.JunkScanManager;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.JunkPreScanManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixletra.virus.removal.appmasters.clean.CleanTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The pre-scan's rules: no scan after a clean today; a notification at most once a day, none for no junk. */
@RunWith(RobolectricTestRunner.class)
public class JunkPreScanRulesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @Test
    public void scansAgainOnScreenOnOnlyWhenNotCleanedToday() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        startWorkService(null);
        JunkScanManager scanner = JunkScanManager.getInstance(app);
        // the pre-scan at start finds nothing: no notification, and the day's notification is used
        until("pre-scan at start", () -> AppPreferences.getLong("last_pre_scan_junk_notify_time", 0) > 0);
        int version = scanner.getScanVersion();
        write("Download/old.apk", 5000);

        AppPreferences.setLong("last_half_junk_clean", System.currentTimeMillis());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // the screen-on work sets the day's alarm base right after its pre-scan attempt
        until("screen-on work", () -> AppPreferences.getLong("passive_base_time", 0) > 0);
        run(500);
        assertEquals(version, scanner.getScanVersion());
        assertEquals(0, JunkPreScanManager.getInstance().getLastPreScanJunkSize());

        AppPreferences.setLong("last_half_junk_clean", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        until("pre-scan on screen on", () -> JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 5000);
        run(1000);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(8192));
    }
}
