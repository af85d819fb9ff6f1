/*
 * Tests the path from a package-added broadcast to a scan of that one app. Scans.install writes a
 * fake APK and sends the broadcast. The test waits for notification 2048, takes the Intent inside
 * its PendingIntent, and starts SecurityScanActivity with it. It then checks that the started
 * result screen got exactly one ScanResult holding the expected virus name.
 */
package com.ixletra.virus.removal.appmasters.scan;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.manager.ActiveNotificationScheduler;
import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app is installed: the install receiver, the new-app notification and the scan of that one app. */
@RunWith(RobolectricTestRunner.class)
public class NewAppScanTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void installedAppIsScannedFromItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The scan screen plays a sound, and the shadow MediaPlayer needs that media registered.
        Scans.registerScanSound();
        // Wi-Fi is reported as connected, so the scan can query the local server.
        Scans.online(true);
        // What LionWorkService makes at start, and the notifications come from.
        ActiveNotificationScheduler.getInstance();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // An update of this app itself asks for no scan.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
        // Gives the receiver 500 ms to act before the absence of the notification is asserted.
        Apps.settle(500);
        assertNull(shadowOf(notifications).getNotification(2048));

        // A null certificate installs the package without signatures.
        Scans.install("com.example.trojan", "trojan apk", null);

        assertTrue(AppInfoManager.getInstance().getPkgNameOfInstalledApp(false).contains("com.example.trojan"));
        // waitFor keeps running the looper until the lookup returns a non-null notification, and
        // then returns it.
        Notification notification = Scans.waitFor(() -> shadowOf(notifications).getNotification(2048));
        // The Intent the PendingIntent would start, so it can be checked and reused.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        // Scan type 16 with a package name means a scan of this one app.
        assertEquals(16, click.getIntExtra("scan_type", 0));
        assertEquals("com.example.trojan", click.getStringExtra("package_name"));

        // setup() runs create, start and resume, which starts the scan.
        Robolectric.buildActivity(SecurityScanActivity.class, click).setup();
        Intent result = Scans.nextStarted();

        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        // The result list is passed as a serializable extra, hence the unchecked cast.
        List<ScanResult> results = (List<ScanResult>) result.getSerializableExtra("scan_result");
        assertEquals(1, results.size());
        assertEquals("com.example.trojan scanned", results.get(0).name);
        SecurityProblemInfo problem = ((List<SecurityProblemInfo>) results.get(0).extra).get(0);
        // The three fields are joined into one string so a single assertion checks them together.
        assertEquals("com.example.trojan 0 Android.Trojan.FakeInst", problem.packageName + " " + problem.subType + " " + problem.virusName);
        assertTrue(result.getBooleanExtra("back_to_main", false));
    }
}
