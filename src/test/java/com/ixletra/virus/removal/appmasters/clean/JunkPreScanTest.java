/*
 * Checks the path from junk present at start to the clean page. The work service's pre-scan must
 * find that junk and post a notification with id 8192, whose content intent opens the clean page
 * with the back-to-main flag. Back on that page must then lead to the main screen.
 */
package com.ixletra.virus.removal.appmasters.clean;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.ixletra.virus.removal.appmasters.clean.CleanTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the junk pre-scan at start, the notification its size leads to, and the page it opens. */
@RunWith(RobolectricTestRunner.class)
public class JunkPreScanTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @Test
    public void junkFoundAtStartIsNotifiedAndOpensTheCleanPage() throws Exception {
        write("Download/old.apk", 5000);
        write(".adcache/c.bin", 11000);
        // the app starts its work service, as the system would run it
        Intent service = null;
        // Polls for up to about 5 s (500 tries of 10 ms) for the service start the app requests,
        // skipping any other started service, then creates that service by hand.
        for (int i = 0; i < 500 && service == null; i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started == null) {
                Thread.sleep(10);
            } else if (started.getComponent().getClassName().equals(LionWorkService.class.getName())) {
                service = started;
            }
        }
        startWorkService(service);

        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        until("junk notification", () -> notifications.getNotification(8192) != null);
        Notification notification = notifications.getNotification(8192);
        // The saved intent is the one the notification's pending intent would launch, read without
        // firing it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(JunkCleanActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("back_to_main", false));

        Activity clean = Robolectric.buildActivity(JunkCleanActivity.class, intent).setup().get();
        run(1200);
        // The two files give 5000 + 11000 = 16000 bytes, and 16000 / 1024 = 15.625 is shown as
        // 15.6.
        assertEquals("15.6", text(clean, R.id.tv_junk_total_size));
        assertEquals("Clean 15.6KB", text(clean, R.id.btn_action));
        // back from a page opened by the notification leads to the main screen
        while (nextStarted() != null) {
        }
        // Earlier starts were drained first, so the next started activity read is the one that
        // back leads to.
        clean.onBackPressed();
        assertTrue(clean.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
