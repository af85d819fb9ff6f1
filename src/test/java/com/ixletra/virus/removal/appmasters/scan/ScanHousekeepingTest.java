/*
 * Tests three things: the security action broadcast, the start-up task that drops problems of apps
 * that are gone, and single-app scans that hit a network error or an unreadable APK. setUp empties
 * the unhandled-problem store before every test, and store() adds a problem holding only a package
 * name. The server from startServer is kept so the test that points AppConfig at a dead URL can
 * point it back.
 */
package com.ixletra.virus.removal.appmasters.scan;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.activity.SecurityResultAdActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.action.ProblemCheckTask;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The toolbar's security action, the stale-problem cleanup at start and a failed cloud lookup. */
@RunWith(RobolectricTestRunner.class)
public class ScanHousekeepingTest {
    /**
     * Kept so its URL can be restored after the test that changes the server URL.
     */
    private static LocalServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Apps.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Removes every stored unhandled problem so each test starts with an empty store.
        for (SecurityProblemInfo info : SecurityProblemDao.getUnHandleProblem()) {
            SecurityProblemDao.removeProblemInfo(info, true);
        }
    }

    /**
     * A problem record with only its package name set, which is all the tests read back.
     */
    private static void store(String pkg) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = pkg;
        SecurityProblemDao.addProblemInfo(info, true);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void toolbarActionScansOrShowsTheStoredProblems() throws Exception {
        Intent action = new Intent("com.ixletra.virus.removal.appmasters.action.SECURITY_SCAN");

        app.sendBroadcast(action);
        // With the store empty, the action starts a full scan: type 0 with back_to_main set.
        Intent scan = Scans.nextStarted();

        assertEquals(SecurityScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra("back_to_main", false));
        assertEquals(0, scan.getIntExtra("scan_type", 0));

        // With one problem stored, the same action opens the result screen with the stored list
        // instead.
        store("com.example.trojan");
        app.sendBroadcast(action);
        Intent problems = Scans.nextStarted();

        assertEquals(SecurityScanResultActivity.class.getName(), problems.getComponent().getClassName());
        List<SecurityProblemInfo> handed = (List<SecurityProblemInfo>) problems.getSerializableExtra("unHandle_problem");
        assertEquals("com.example.trojan", handed.get(0).packageName);
    }

    @Test
    public void problemsOfAppsNoLongerInstalledAreDroppedAtStart() throws Exception {
        // Only the trojan is installed, so the problem stored for com.example.gone has no app
        // left.
        Scans.install("com.example.trojan", "trojan apk", null);
        store("com.example.trojan");
        store("com.example.gone");

        // The task runs in the background, so the test waits until only one stored problem is
        // left.
        new ProblemCheckTask().start();

        Scans.waitFor(() -> Scans.stored().size() == 1);
        assertEquals("[com.example.trojan]", Scans.stored().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newAppScanShowsTheResultAtOnceWhenTheCloudFails() throws Exception {
        Scans.registerScanSound();
        Scans.online(true);
        Scans.install("com.example.trojan", "trojan apk", null);
        // Starts and stops a server to get a URL where nothing listens, so the cloud lookup fails
        // with a connection error at once.
        LocalServer gone = new LocalServer().start();
        gone.stop();
        AppConfig.setServerUrl(gone.url());
        // The finally block restores the working URL even if an assertion fails, so later tests
        // still reach the server.
        try {
            // Scan type 16 with a package name, as the new-app notification sends.
            Intent intent = new Intent(app, SecurityScanActivity.class).putExtra("scan_type", 16)
                    .putExtra("package_name", "com.example.trojan");
            long start = SystemClock.uptimeMillis();
            Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
            Intent result = Scans.nextStarted();

            // Without the error the scan would last at least 5 s before its result.
            assertTrue(SystemClock.uptimeMillis() - start < 5000);
            // A failed lookup leads to SecurityResultAdActivity, with level 4 on the single
            // result.
            assertEquals(SecurityResultAdActivity.class.getName(), result.getComponent().getClassName());
            ScanResult scanned = ((List<ScanResult>) result.getSerializableExtra("scan_result")).get(0);
            assertEquals("com.example.trojan scanned", scanned.name);
            assertEquals(4, scanned.level);
        } finally {
            AppConfig.setServerUrl(server.url());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newAppScanReportsAnErrorWhenTheAppCannotBeRead() throws Exception {
        Scans.registerScanSound();
        Scans.install("com.example.notes", "notes apk", null);
        // Deleting the APK file makes the app unreadable, and the assertion makes sure the file
        // really was removed.
        assertTrue(new File(app.getCacheDir(), "com.example.notes.apk").delete());
        Intent intent = new Intent(app, SecurityScanActivity.class).putExtra("scan_type", 16)
                .putExtra("package_name", "com.example.notes");
        Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();

        // Not a clean finish (level 3): the app was never scanned.
        assertEquals(4, ((List<ScanResult>) Scans.nextStarted().getSerializableExtra("scan_result")).get(0).level);
    }
}
