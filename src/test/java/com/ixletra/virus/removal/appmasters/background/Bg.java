package com.ixletra.virus.removal.appmasters.background;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.manager.ActiveNotificationScheduler;
import com.ixletra.virus.removal.appmasters.manager.NotificationHelper;
import com.ixletra.virus.removal.appmasters.manager.ReceiverManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the background tests share. */
final class Bg {
    private static Application lastApp;

    private Bg() {
    }

    /** Lets the app work until the condition holds; fails when it still does not after the timeout. */
    static void await(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Apps.settle(100);
        }
    }

    /** Makes the local time of day fall in the given hour, through the default time zone. */
    static void setLocalHour(int hour) {
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    /**
     * ReceiverManager, NotificationHelper and ActiveNotificationScheduler are bound to the Application
     * they were made with, which Robolectric closes (onTerminate) after each test; a later test makes
     * them again for its own Application, as its start would.
     */
    static void bindToThisApp(Application app) throws Exception {
        if (lastApp != null && lastApp != app) {
            for (Class<?> singleton : new Class<?>[]{ReceiverManager.class, NotificationHelper.class,
                    ActiveNotificationScheduler.class}) {
                Field instance = singleton.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            ReceiverManager.getInstance();
        }
        lastApp = app;
    }

    /** The battery broadcast the system keeps (sticky) for the given level in percent. */
    static void setBattery(int level) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Apps.settle(300);
    }

    static void install(String packageName, String label, int uid, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The notification's custom view as the shade shows it. */
    static View view(Notification notification) {
        Application app = RuntimeEnvironment.getApplication();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
