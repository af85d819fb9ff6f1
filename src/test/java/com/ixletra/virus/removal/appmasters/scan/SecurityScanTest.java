/*
 * Robolectric tests that start SecurityScanActivity with a scan_type extra (none for the full
 * scan, 1, 4, 8, 16 or 32) and check the scan's outcome. Most tests read the intent of the next
 * started screen and its scan_result list. problems() turns that list into a sorted
 * package-to-problem map, so a whole result can be compared as one string. setUp zeroes the three
 * last-scan timestamps and installs the same five apps before every test, so each test can assert
 * which timestamps its scan wrote. One LocalServer serves the whole class; the virus test counts
 * the SCAN requests it has received to show that an offline scan sends none.
 */
package com.ixletra.virus.removal.appmasters.scan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.SecurityResultAdActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.helper.WifiSafetyChecker;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.dao.WifiInfoDao;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import server.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scans of SecurityScanActivity: full, Wi-Fi, virus, malware and fake-app. Every test has the
 * same apps installed, as the scan's package list is cached for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityScanTest {
    /**
     * Static so it lives across all tests of the class; the virus test reads its received SCAN
     * requests before and after the offline scan.
     */
    private static LocalServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once before any test of the class, so every scan talks to this one server.
        server = Apps.startServer();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Scans.registerScanSound();
        Scans.online(true);
        // Zeroing these lets a test tell which timestamps its scan wrote, by asserting > 0, from
        // those it left alone, by asserting 0. For example, the full scan writes
        // last_security_scan and last_virus_scan but leaves last_wifi_scan at 0.
        for (String key : new String[]{"last_security_scan", "last_virus_scan", "last_wifi_scan"}) {
            AppPreferences.setLong(key, 0L);
        }
        // bad_apps.txt: the trojan scores 9, the adware 7. publishers.txt: the bank's and the
        // wallet's publishers sign with a1b2c3d4e5f60718 and b1c2d3e4f5061728.
        Scans.install("com.example.trojan", "trojan apk", null);
        Scans.install("com.example.adware", "adware apk", null);
        // Neither listed in bad_apps.txt nor given a signature; the sound test scans this one
        // package by name.
        Scans.install("com.example.notes", "notes apk", null);
        // Signed with its own publisher's key, so the fake-app check passes it.
        Scans.install("com.example.bank", "bank apk", "a1b2c3d4e5f60718");
        // Signed with the bank's key, not b1c2d3e4f5061728, which is why the fake-app test expects
        // this app and no other.
        Scans.install("com.example.wallet", "wallet apk", "a1b2c3d4e5f60718");
    }

    /** Starts the scan as SecurityCard does and returns the intent of the screen it ends on. */
    private Intent scan(Integer scanType) throws Exception {
        Intent intent = new Intent(app, SecurityScanActivity.class);
        // A null scanType leaves the extra out entirely, which is how the full-scan test starts
        // its scan.
        if (scanType != null) {
            intent.putExtra("scan_type", scanType);
        }
        // setup() takes the activity through create, start and resume, which starts the scan; the
        // test then takes the screen the scan opened.
        Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
        return Scans.nextStarted();
    }

    /** The problems of the scan's results, by package name: "subType virusName". */
    @SuppressWarnings("unchecked")
    private static Map<String, String> problems(Intent result) {
        // A TreeMap orders the packages by name, so toString gives a stable string such as adware
        // before trojan.
        Map<String, String> problems = new TreeMap<>();
        for (ScanResult scanResult : (List<ScanResult>) result.getSerializableExtra("scan_result")) {
            // A result with a null extra adds nothing, so only results that carry problem lists
            // reach the map.
            if (scanResult.extra != null) {
                for (SecurityProblemInfo info : (List<SecurityProblemInfo>) scanResult.extra) {
                    // A second problem for the same package replaces the first. A fake-app problem
                    // yields "0 " with nothing after the space.
                    problems.put(info.packageName, info.subType + " " + info.virusName);
                }
            }
        }
        return problems;
    }

    @Test
    public void fullScanChecksTheNetworkAndFindsTheVirus() throws Exception {
        // With no scan_type extra this is the full scan.
        Intent result = scan(null);

        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        List<String> checks = new ArrayList<>();
        for (ScanResult scanResult : (List<ScanResult>) result.getSerializableExtra("scan_result")) {
            checks.add(scanResult.scanInfo.name());
        }
        // The four network checks come first, in this order, and the virus check comes last.
        assertEquals("[ACTION_DNS_SAFE, ACTION_SSL_SAFE, ACTION_ARP_SAFE, ACTION_WIFI_ENCRYPT, ACTION_VIRUS]", checks.toString());
        assertEquals("{com.example.adware=5 Android.Adware.Pushad, com.example.trojan=0 Android.Trojan.FakeInst}",
                problems(result).toString());
        assertEquals(64, result.getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0));
        assertTrue(AppPreferences.getLong("last_security_scan", 0) > 0);
        assertTrue(AppPreferences.getLong("last_virus_scan", 0) > 0);
        // The full scan runs the network checks but still leaves the Wi-Fi timestamp untouched.
        assertEquals(0, AppPreferences.getLong("last_wifi_scan", 0));
    }

    @Test
    public void wifiScanShowsEachUnsafeCheck() throws Exception {
        // An open network whose DHCP lease names another LAN host as DNS server, and an ARP table
        // where that host answers with the gateway's hardware address.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // SECURITY_TYPE_OPEN gives an unencrypted network, which the encryption row should flag.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setBssid("aa:bb:cc:dd:ee:01")
                .setSsid("Cafe".getBytes("UTF-8")).setCurrentSecurityType(WifiInfo.SECURITY_TYPE_OPEN).build());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip(192, 168, 1, 20);
        dhcp.netmask = ip(255, 255, 255, 0);
        dhcp.gateway = ip(192, 168, 1, 1);
        dhcp.dns1 = ip(192, 168, 1, 66);
        shadowOf(wifi).setDhcpInfo(dhcp);
        File arp = new File(app.getCacheDir(), "arp");
        try (FileWriter out = new FileWriter(arp)) {
            out.write("IP address  HW type  Flags  HW address  Mask  Device\n"
                    + "192.168.1.1  0x1  0x2  aa:bb:cc:00:00:01  *  wlan0\n"
                    + "192.168.1.66  0x1  0x2  aa:bb:cc:00:00:01  *  wlan0\n");
        }
        // The private static arpTablePath is replaced by reflection, so the checker reads the
        // test's file; set(null, ...) works only because the field is static.
        Field arpPath = WifiSafetyChecker.class.getDeclaredField("arpTablePath");
        arpPath.setAccessible(true);
        arpPath.set(null, arp.getPath());

        Intent intent = new Intent(app, SecurityScanActivity.class).putExtra("scan_type", 1);
        SecurityScanActivity activity = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup().get();
        Intent result = Scans.nextStarted();

        // Each row as the scan screen draws it: its text and its icon.
        ListView rows = activity.findViewById(R.id.lv_scan_process);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build every row fresh, so rows off
            // screen are read too.
            View row = rows.getAdapter().getView(i, null, rows);
            // getCreatedFromResId gives the drawable resource the icon was loaded from, which
            // tells the warning icon from any other.
            int icon = shadowOf(row.findViewById(R.id.iv_status).getBackground()).getCreatedFromResId();
            shown.add(((TextView) row.findViewById(R.id.tvDesc)).getText() + (icon == R.drawable.ic_result_warn ? ": warn" : ": safe"));
        }
        // Three rows warn and only SSL is safe, which is why the result screen below reports 3
        // problems.
        assertEquals("[DNS safety checked: warn, SSL safety checked: safe, ARP attack check done: warn,"
                + " Wi-Fi encryption checked: warn]", shown.toString());
        assertEquals(SecurityResultAdActivity.class.getName(), result.getComponent().getClassName());
        // No safe animation, and the result screen counts the unsafe checks.
        assertEquals(0f, activity.findViewById(R.id.layout_result_accept).getAlpha(), 0f);
        SecurityResultAdActivity screen = Robolectric.buildActivity(SecurityResultAdActivity.class, result).setup().get();
        assertEquals("Problems found: 3", ((TextView) screen.findViewById(R.id.tv_result_verdict)).getText().toString());
        assertTrue(AppPreferences.getLong("last_wifi_scan", 0) > 0);
        assertEquals(0, AppPreferences.getLong("last_virus_scan", 0));
        // The checked network is remembered.
        Scans.waitFor(() -> {
            // The check looks up the network by BSSID and then requires the SSID stored with it to
            // be Cafe; a list without that BSSID gives false.
            for (com.ixletra.virus.removal.appmasters.model.pojo.WifiInfo checked : WifiInfoDao.getCheckedWifiList()) {
                if ("aa:bb:cc:dd:ee:01".equals(checked.bssid)) {
                    return "Cafe".equals(checked.ssid);
                }
            }
            return false;
        });
    }

    private static int ip(int a, int b, int c, int d) {
        // Packs the four parts low byte first, as DhcpInfo stores addresses. For example, ip(192,
        // 168, 1, 1) is 0xC0 | 0xA800 | 0x10000 | 0x1000000 = 0x0101A8C0. A last part of 128 or
        // more sets the sign bit and gives a negative int.
        return a | b << 8 | c << 16 | d << 24;
    }

    @Test
    public void virusScanCountsVirusAndMalwareAndMalwareScanOnlyMalware() throws Exception {
        // 4 is the virus scan, which reports both the trojan and the adware.
        Intent virusResult = scan(4);

        assertEquals("{com.example.adware=5 Android.Adware.Pushad, com.example.trojan=0 Android.Trojan.FakeInst}",
                problems(virusResult).toString());
        // The count of cloud lookups so far; an unchanged count after the malware scan proves that
        // scan sent none.
        int lookups = server.received(LocalServer.SCAN).size();

        // Offline, the malware scan answers from the verdicts the cloud gave before: score 7 only.
        Scans.online(false);
        // 32 is the malware scan, run against the same installed apps.
        Intent malwareResult = scan(32);

        // The trojan drops out although the cloud judged it before; only the adware remains.
        assertEquals("{com.example.adware=5 Android.Adware.Pushad}", problems(malwareResult).toString());
        assertEquals(lookups, server.received(LocalServer.SCAN).size());
        // The offline scan shows the local-scan tip as a toast.
        assertEquals(app.getString(R.string.local_scan_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fakeAppCheckFlagsAnAppNotSignedByItsPublisher() throws Exception {
        // 8 is the fake-app check.
        Intent result = scan(8);

        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        // Nothing follows the "0 " because this problem carries no virus name.
        assertEquals("{com.example.wallet=0 }", problems(result).toString());
    }

    @Test
    public void scanSoundPausesAndEndsWithTheScreenAndARotatedScreenScansOnce() throws Exception {
        // 16 with package_name scans the single named app.
        Intent intent = new Intent(app, SecurityScanActivity.class).putExtra("scan_type", 16)
                .putExtra("package_name", "com.example.notes");
        ActivityController<SecurityScanActivity> controller = Robolectric.buildActivity(SecurityScanActivity.class, intent).setup();
        // The activity's mpintro field is read directly, so the test can follow the same player
        // object after the screen is recreated.
        MediaPlayer sound = controller.get().mpintro;
        // Home pauses the sound; coming back plays it again.
        controller.pause();
        assertFalse(sound.isPlaying());
        controller.resume();
        assertTrue(sound.isPlaying());

        // Rotated while scanning: the old screen's sound and scan end, the new screen runs its own.
        Scans.waitFor(() -> ((ListView) controller.get().findViewById(R.id.lv_scan_process)).getCount() > 0);
        controller.recreate();
        // END is the state of a released player, so the old screen released its sound on the way
        // out.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        SecurityScanActivity screen = controller.get();

        // Back during the safe animation (its frames coming as the clock goes) stops the sound, and
        // its button then does nothing (on a released player, as on a device, it would throw).
        ShadowChoreographer.setPaused(true);
        shadowOf(screen.mpintro).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        Scans.waitFor(() -> screen.findViewById(R.id.layout_result_accept).getAlpha() > 0);
        // Back is pressed while the safe animation is still visible.
        screen.onBackPressed();
        screen.findViewById(R.id.layout_audio).performClick();
        // The screen still opens the result ad screen once.
        assertEquals(SecurityResultAdActivity.class.getName(), Scans.nextStarted().getComponent().getClassName());
        // Twelve seconds of uptime past now; advancing the clock lets any delayed start run.
        long later = SystemClock.uptimeMillis() + 12000;
        Scans.waitFor(() -> SystemClock.uptimeMillis() > later);
        // Nothing further was started, so neither the back press nor the finished animation opened
        // a second screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
