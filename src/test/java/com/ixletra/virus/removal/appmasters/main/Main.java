package com.ixletra.virus.removal.appmasters.main;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.manager.ServerConfigManager;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the main screen tests share: the launcher start, stored problems, apps, clicks and waiting. */
final class Main {
    private Main() {
    }

    static ApplicationEx app() {
        return (ApplicationEx) RuntimeEnvironment.getApplication();
    }

    private static final List<ActivityController<MainActivity>> started = new ArrayList<>();

    /** Starts the main screen as the launcher does. */
    static ActivityController<MainActivity> start() throws InterruptedException {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        started.add(main);
        run(300);
        return main;
    }

    /** Closes the main screens a test started, so that none outlives its application on the event bus. */
    static void closeAll() {
        for (ActivityController<MainActivity> main : started) {
            if (!main.get().isDestroyed()) {
                main.pause().stop().destroy();
            }
        }
        started.clear();
    }

    /** Moves the main looper's clock on by the time, in steps, with the app's threads running in between. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app until the condition holds; fails after about 20 s. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Waits until the app's background tasks queued so far have started, then lets quick ones end. */
    static void afterQueuedTasks() throws InterruptedException {
        AtomicBoolean reached = new AtomicBoolean();
        TaskScheduler.run(() -> reached.set(true));
        until("queued tasks started", reached::get);
        run(300);
    }

    /** Clicks the view and returns the screen it opened, if any, after the app's 200 ms delay. */
    static Intent click(View root, int id) throws InterruptedException {
        while (nextStarted() != null) {
        }
        root.findViewById(id).performClick();
        run(300);
        return nextStarted();
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * What the app's next start does with the remote config: the process's first
     * ServerConfigManager, made as ApplicationEx.initSdks makes it.
     */
    static ServerConfigManager nextStartConfig() throws Exception {
        Field instance = ServerConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ServerConfigManager.getInstance();
    }

    /** Stores an unhandled problem the way a scan does. */
    static void storeProblem(String packageName) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = packageName;
        SecurityProblemDao.addProblemInfo(info, true);
    }

    /** Installs a launchable app the way the system does: the package, then PACKAGE_ADDED. */
    static void install(String pkg) throws InterruptedException {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        run(0);
        // the app's receivers are registered once per JVM, on the first test's application
        AppInfoManager.getInstance().addPackageInfo(app(), pkg);
    }
}
