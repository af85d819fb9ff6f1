package com.ixletra.virus.removal.appmasters.clean;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.model.event.JunkSizeEvent;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Input for the junk and boost jobs (files, packages, processes) and letting the app run. */
final class CleanTests {
    private CleanTests() {
    }

    /** Moves the main looper's clock on by the time, in steps, with the app's threads running in between. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Runs the app until the condition holds; fails after 20 s. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** A file of the given size under external storage. */
    static File write(String path, int bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Sets the running processes: one app process each, of the given names. */
    static void running(String... processNames) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (int i = 0; i < processNames.length; i++) {
            ActivityManager.RunningAppProcessInfo process =
                    new ActivityManager.RunningAppProcessInfo(processNames[i], 2000 + i, null);
            process.uid = 10100 + i;
            processes.add(process);
        }
        shadowOf(activityManager()).setProcesses(processes);
    }

    /**
     * Creates the work service the app starts, as the system would, and waits until its notification
     * scheduler listens for the pre-scan's result; the main looper (where the pre-scan starts) does not run
     * meanwhile.
     */
    static void startWorkService(Intent intent) throws InterruptedException {
        Robolectric.buildService(LionWorkService.class, intent).get().onCreate();
        for (int i = 0; i < 2000 && !EventBus.getDefault().hasSubscriberForEvent(JunkSizeEvent.class); i++) {
            Thread.sleep(10);
        }
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(JunkSizeEvent.class));
    }

    static ActivityManager activityManager() {
        return (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The package last stopped by the app. */
    static String lastStopped() {
        return shadowOf(activityManager()).getBackgroundPackage();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
