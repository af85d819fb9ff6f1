package com.ixletra.virus.removal.appmasters.scan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the scan tests share: installed apps, the network, the scan sound and waiting. */
final class Scans {
    private Scans() {
    }

    /**
     * Installs a non-system app whose APK is a file holding the given text, signed with the given
     * certificate (hex, or none), and sends the broadcast the system sends for it.
     */
    static void install(String pkg, String apkText, String certHex) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkText.getBytes("UTF-8"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        if (certHex != null) {
            info.signatures = new Signature[]{new Signature(certHex)};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Apps.settle(300);
    }

    static void uninstall(String pkg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).deletePackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        Apps.settle(300);
    }

    /** Connected through Wi-Fi, or (false) no network at all. */
    static void online(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The scan screen's looping sound, which the media player must know under Robolectric. */
    static void registerScanSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.virusscan),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /**
     * Runs the main looper until the condition holds, its clock going at most 8 times as fast as
     * real time, so that background work (hashing, the server) keeps ahead of the scans' timeouts;
     * fails after 60 s.
     */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        long start = System.nanoTime();
        for (long last = start; System.nanoTime() - start < 60_000_000_000L; ) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, 8 * (now - last) / 1_000_000)));
            last = now;
        }
        fail("condition not met");
        return null;
    }

    /** The next activity the app started, once it has started one. */
    static Intent nextStarted() throws Exception {
        return waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The packages of the stored, unhandled problems. */
    static List<String> stored() {
        List<String> packages = new ArrayList<>();
        for (SecurityProblemInfo info : SecurityProblemDao.getUnHandleProblem()) {
            packages.add(info.packageName);
        }
        return packages;
    }
}
