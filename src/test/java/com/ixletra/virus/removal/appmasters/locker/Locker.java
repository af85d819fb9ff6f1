package com.ixletra.virus.removal.appmasters.locker;

import android.app.Activity;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.ChildLockerActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the locker tests share: installed apps, the foreground app, and a user's taps and drags. */
final class Locker {
    static final String WHATSAPP = "com.whatsapp";
    static final String NOTES = "org.example.notes";
    static final String SETTINGS = "com.android.settings";
    static final String HOME = "org.example.home";

    private Locker() {
    }

    /**
     * EventBus hands main-thread events over with one Handler message at a time and waits for it;
     * when a test ends with that message queued, Robolectric's looper reset drops it and the bus
     * never delivers on the main thread again in this JVM. A new message wakes it.
     */
    static void wakeBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("mainThreadPoster");
        field.setAccessible(true);
        Handler poster = (Handler) field.get(EventBus.getDefault());
        poster.sendMessage(poster.obtainMessage());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a launchable app the way the system does: the package, then PACKAGE_ADDED. */
    static void install(String pkg, String label, boolean system) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        if (system) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        Apps.settle(0);
    }

    static void installApps() throws Exception {
        install(WHATSAPP, "WhatsApp", false);
        install(NOTES, "Notes", false);
        install(SETTINGS, "Settings", true);
    }

    /** Makes pkg the app used last, as UsageStatsManager reports it (this is also what usage access shows). */
    static void foreground(String pkg) {
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        ((ShadowUsageStatsManager) Shadow.extract(usm)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** Creates the service the app started at launch (ApplicationEx -> ServiceStarter). */
    static void startWorkService() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (LionWorkService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(LionWorkService.class, intent).create().startCommand(0, 1);
                Apps.settle(300);
                return;
            }
        }
        throw new AssertionError("LionWorkService was not started");
    }

    /** Opens the locker from the main screen's drawer, as a user does (by touch). */
    static ChildLockerActivity openFromDrawer() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Apps.settle(300);
        main.findViewById(R.id.layout_locker).performClick();
        return open(ChildLockerActivity.class);
    }

    /** Builds the next started activity of the given class from the intent its caller built. */
    static <T extends Activity> T open(Class<T> type) throws Exception {
        later(300);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                T activity = Robolectric.buildActivity(type, intent).setup().get();
                Apps.settle(300);
                return activity;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Runs the main thread's tasks due within the given time (the app's delayed UI tasks). */
    static void later(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Apps.settle(0);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Apps.settle(50);
        }
        assertTrue(condition.call());
    }

    /** Waits until the locker screen lists the installed apps. */
    static void waitForList(Activity locker) throws Exception {
        waitFor(() -> texts(locker.getWindow().getDecorView(), R.id.tv_processname).size() == 3);
    }

    static <T extends View> List<T> shown(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The visible texts of views with the given id. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (TextView text : shown(root, TextView.class)) {
            if (text.getId() == id) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    static boolean showsText(View root, String text) {
        for (TextView view : shown(root, TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    /** The row of a package in one of the locker's lists. */
    static View row(View root, String label) {
        for (TextView name : shown(root, TextView.class)) {
            if (name.getId() == R.id.tv_processname && name.getText().toString().equals(label)) {
                return (View) name.getParent().getParent().getParent();
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the digits on the topmost number pad shown under root. */
    static void typePin(View root, String digits) throws Exception {
        List<PasswordView> pads = shown(root, PasswordView.class);
        PasswordView pad = pads.get(pads.size() - 1);
        for (char digit : digits.toCharArray()) {
            for (Button key : shown(pad, Button.class)) {
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
            Apps.settle(0);
        }
    }

    /** Drags a finger over the cells ('1'..'9', row by row) of the topmost pattern grid under root. */
    static void drawPattern(View root, String cells) throws Exception {
        List<PatternView> grids = shown(root, PatternView.class);
        PatternView grid = grids.get(grids.size() - 1);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            int cell = cells.charAt(i) - '1';
            float x = grid.getWidth() * (cell % 3 + 0.5f) / 3;
            float y = grid.getHeight() * (cell / 3 + 0.5f) / 3;
            touch(grid, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length() - 1) {
                touch(grid, down, MotionEvent.ACTION_UP, x, y);
            }
        }
        Apps.settle(0);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The lock cover, when the app has added it through the WindowManager. */
    static View cover() {
        Object wm = app().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (window.findViewById(R.id.lock_lionlockview) != null) {
                return window;
            }
        }
        return null;
    }
}
