/*
 * Checks when the quick-charging screen is started and how it closes, by sending sticky battery
 * broadcasts, screen and unlock broadcasts, touch events and usage stats to a created work
 * service. Each phase reads the started-activity queue through started(), so an assertNull means
 * no QuickChargingActivity intent was queued since the previous read. The phases run in a fixed
 * order: off charger, plugged in, unlocked then screen off, swipes, cover, settings switch, then
 * launcher and call in front.
 */
package com.ixletra.virus.removal.appmasters.battery;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.QuickChargingActivity;
import com.ixletra.virus.removal.appmasters.activity.SettingActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.ChargingStateManager;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Quick charging: opened on screen off while charging, closed by a swipe up or the finish broadcast. */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingTest extends Phone {
    private static final String SCREEN_OFF = Intent.ACTION_SCREEN_OFF;

    @Test
    public void opensWhileChargingWithTheScreenOffAndClosesOnASwipeOrTheFinishBroadcast() throws Exception {
        // The switch is on before the service is created, and the battery starts discharging so
        // the first screen-off happens without a charger.
        AppPreferences.setBoolean("quick_charging_enable", true);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        Robolectric.buildService(LionWorkService.class).create();
        // Exactly two receivers whose class names contain "Charging" must be registered before any
        // broadcast is sent, or the broadcasts below would reach no receiver.
        waitFor("the charger and screen watchers", () -> shadowOf(app()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getName().contains("Charging")).count() == 2);

        // Not charging, the screen goes off: nothing opens. Plugged in while locked: it opens.
        broadcast(new Intent(SCREEN_OFF));
        assertNull(started(QuickChargingActivity.class));
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // The sticky battery broadcast alone must flip the manager's state, checked before the
        // started intent is read.
        assertTrue(ChargingStateManager.getInstance().isCharging());
        assertNotNull(started(QuickChargingActivity.class));

        // Unlocked, then the screen goes off while charging: it opens, showing the battery.
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        QuickChargingActivity charging = openOnScreenOff();
        // The 50% comes from the level 50 over scale 100 that battery() always sends.
        assertEquals("50%", text(charging, R.id.tv_charging_percent));

        // A swipe up from the bottom edge closes it; a short one does not.
        View page = charging.getWindow().getDecorView();
        // A 100 px swipe leaves the screen open and a 300 px one closes it, so the closing
        // distance lies between the two.
        swipe(page, 100);
        assertFalse(charging.isFinishing());
        swipe(page, 300);
        assertTrue(charging.isFinishing());
        // The finished instance is replaced by a newly opened one for the cover check.
        charging = openOnScreenOff();

        // A flip cover closing sends the finish broadcast.
        broadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", false));
        assertTrue(charging.isFinishing());
        // The cover is opened again before the next screen-off, which must then open the screen.
        broadcast(new Intent("com.samsung.cover.OPEN").putExtra("coverOpen", true));
        openOnScreenOff();

        // The settings switch turns quick charging off.
        Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.layout_charging_switch).performClick();
        // The click must have turned the stored switch from true to false.
        assertFalse(AppPreferences.getBoolean("quick_charging_enable", true));
        broadcast(new Intent(SCREEN_OFF));
        assertNull(started(QuickChargingActivity.class));

        // Unlocked with the launcher in front (as usage access shows it), plugging in opens it.
        AppPreferences.setBoolean("quick_charging_enable", true);
        // Back to discharging and then unlocked, so the next plug-in happens with the device
        // unlocked instead of locked.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        inFront("com.example.launcher", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertNotNull(started(QuickChargingActivity.class));
        // During a call, the screen going off opens nothing.
        inFront("com.example.phone", new Intent(Intent.ACTION_CALL));
        broadcast(new Intent(SCREEN_OFF));
        assertNull(started(QuickChargingActivity.class));
    }

    /** Makes pkg an app that handles the intent and the app used last. */
    private static void inFront(String pkg, Intent handled) {
        // The ResolveInfo is registered for the given intent, so queries for that intent return
        // pkg.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(handled, info);
        // The usage entry spans the last second and ends now, so each later inFront() call adds an
        // entry at least as recent.
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder
                .newBuilder().setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    private static void swipe(View page, int up) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Starts 10 px above the bottom edge; with a height of 800 and up = 300 the touch goes
        // from 790 to 490 in ten moves 10 ms apart, lifting at 120 ms.
        float fromY = page.getHeight() - 10;
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY - up * i / 10f, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, fromY - up, 0));
        // Moves the clock on 500 ms so the close takes effect before isFinishing() is checked.
        pass(500);
    }

    private static QuickChargingActivity openOnScreenOff() throws Exception {
        broadcast(new Intent(SCREEN_OFF));
        Intent intent = started(QuickChargingActivity.class);
        assertNotNull("the screen went off while charging", intent);
        return Robolectric.buildActivity(QuickChargingActivity.class, intent).setup().get();
    }

    private static void battery(int status, int plugged) throws Exception {
        // Sticky, so a receiver registered later still receives the latest battery state; level 50
        // over scale 100 is the 50% shown on screen.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        pass(100);
    }
}
