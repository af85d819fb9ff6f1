/*
 * Tests the hash upload that follows a virus scan, using the local server's record of received
 * uploads. malwareScan runs a type-32 scan to completion, and upload(i) waits for the i-th upload
 * body. The day stamp in AppPreferences limits uploads to one per day, and RiskAppHashDao
 * remembers which hashes were already sent, so a later day sends only new ones.
 */
package com.ixletra.virus.removal.appmasters.scan;

import android.content.Intent;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.dao.RiskAppHashDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;

import okhttp3.Callback;
import server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The upload of the scanned packages' hashes that follows a virus scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanUploadTest {
    /**
     * Holds the request bodies the tests read back.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Apps.startServer();
    }

    /**
     * Scan type 32. Waiting for the next started activity makes sure the scan finished before the
     * method returns.
     */
    private static void malwareScan() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecurityScanActivity.class).putExtra("scan_type", 32);
        Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
        Scans.nextStarted();
    }

    /**
     * Returning null while the server has no more than index uploads keeps waitFor looping until
     * the upload at index arrives.
     */
    private static String upload(int index) throws Exception {
        return Scans.waitFor(() -> server.received(LocalServer.UPLOAD).size() <= index ? null
                : server.received(LocalServer.UPLOAD).get(index));
    }

    @Test
    public void scanUploadsNewHashesOnceADay() throws Exception {
        Scans.registerScanSound();
        Scans.online(true);
        String notes = "65ce73986eb11e1000629b7282c5a282"; // md5 of "notes apk"
        String diary = "c393de4b18af3556f6b42303299607fb"; // md5 of "diary apk"
        Scans.install("com.example.notes", "notes apk", null);

        malwareScan();

        String first = upload(0);
        // The body is passed as the failure message, so a failed check shows what was sent.
        assertTrue(first, first.contains("com.example.notes") && first.contains(notes));
        // The hash counts as uploaded only once the DAO lists it.
        Scans.waitFor(() -> RiskAppHashDao.getRiskAppHashcodeUploadedList().contains(notes));
        assertEquals(DateUtils.getDateStringForToday(), AppPreferences.getString("day_of_virus_upload", ""));

        // The same day: nothing more is sent.
        malwareScan();
        // Gives any second upload 500 ms to appear before checking that the count is still 1.
        Apps.settle(500);
        assertEquals(1, server.received(LocalServer.UPLOAD).size());

        // A later day: only the hash not uploaded before.
        AppPreferences.setString("day_of_virus_upload", "2000-01-01");
        // A day stamp earlier than today allows a new upload, and a second app adds a hash not
        // sent before.
        Scans.install("com.example.diary", "diary apk", null);
        malwareScan();

        String second = upload(1);
        // The second body has the new diary hash but not the notes hash sent the day before.
        assertTrue(second, second.contains(diary));
        assertFalse(second, second.contains(notes));

        // a failed upload whose error carries no message is only logged
        Constructor<?> callback = Class.forName("com.ixletra.virus.removal.appmasters.manager.UploadCallback")
                .getDeclaredConstructor();
        // The callback class is reached by name and its no-argument constructor made accessible.
        // The test only requires that onFailure, with a null call and an IOException that has no
        // message, returns without throwing.
        callback.setAccessible(true);
        ((Callback) callback.newInstance()).onFailure(null, new IOException());
    }
}
