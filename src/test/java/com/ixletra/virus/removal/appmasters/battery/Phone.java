package com.ixletra.virus.removal.appmasters.battery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.Apps;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the battery-area tests share: the local server, apps, processes, /proc files, screens. */
abstract class Phone {
    private static final List<ActivityManager.RunningAppProcessInfo> PROCESSES = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs an app that may use the network and runs it: process pid, uid 10000 + pid. */
    static PackageInfo install(String pkg, String label, int pid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = 10000 + pid;
        shadowOf(app().getPackageManager()).installPackage(info);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, pid, null);
        process.uid = 10000 + pid;
        PROCESSES.add(process);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(PROCESSES);
        return info;
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory("proc").toFile();
    }

    /** Writes /proc/&lt;pid&gt;/stat under root with the CPU time used (utime) in clock ticks. */
    static void cpu(File root, int pid, long ticks) throws Exception {
        File dir = new File(root, String.valueOf(pid));
        dir.mkdirs();
        Files.write(new File(dir, "stat").toPath(),
                (pid + " (app) S 1 0 0 0 0 0 0 0 0 0 " + ticks + " 0 0 0 20 0 1 0\n").getBytes());
    }

    /** Moves the clock on (the stats thread runs its due work too) and lets the app settle. */
    static void pass(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Apps.settle(100);
    }

    /** Waits up to about 20 s for the condition, letting the app's work run. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.call()) {
                return;
            }
            Apps.settle(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        Apps.settle(100);
    }

    /** The next started activity of the given class, skipping the others. */
    static Intent started(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown texts of the views with the id named name under root, in screen order. */
    static List<String> texts(View root, String name) {
        List<String> out = new ArrayList<>();
        collect(root, name, out);
        return out;
    }

    private static void collect(View view, String name, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getId() != View.NO_ID
                && view.getResources().getResourceEntryName(view.getId()).equals(name)) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), name, out);
        }
    }
}
