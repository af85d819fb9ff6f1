package com.ixletra.virus.removal.appmasters.battery;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ListView;

import com.batterystats.api.BatteryStatsManager;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.AppDetailActivity;
import com.ixletra.virus.removal.appmasters.activity.BatteryInstantActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live battery use: the readings every 3 s, the drain-fast notification, the app detail's battery section. */
@RunWith(RobolectricTestRunner.class)
public class BatteryInstantTest extends Phone {
    private File proc;
    private long heavy = 1000;
    private long light = 1000;

    @Test
    public void showsTheLiveUseAndNotifiesTheAppDrainingFast() throws Exception {
        proc = tempDir();
        BatteryStatsManager.setProcRoot(proc.getPath());
        install("com.example.heavy", "Heavy", 400);
        install("com.example.light", "Light", 401);
        cpu(proc, 400, heavy);
        cpu(proc, 401, light);
        shadowOf((BatteryManager) app().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -600000);
        // An app flagged more than 30 minutes ago is no longer shown as draining.
        AppPreferences.setString("draining_fast_package_name", "com.example.gone");
        AppPreferences.setLong("last_drain_fast_time", System.currentTimeMillis() - 31 * 60 * 1000L);

        // Opened as the boost page's card does: 600 mA split by the CPU time of the interval.
        Intent intent = new Intent(app(), BatteryInstantActivity.class).putExtra("parent_type", "实时耗电-主页");
        BatteryInstantActivity live = Robolectric.buildActivity(BatteryInstantActivity.class, intent).setup().get();
        ListView list = live.findViewById(R.id.battery_power_list);
        waitFor("a reading", () -> read(list).size() == 2);
        assertEquals(Arrays.asList("Heavy", "Light"), texts(list, "id_battery_usage_title"));
        List<String> split = texts(list, "id_battery_power");
        int heavyMa = milliAmps(split.get(0));
        assertTrue(split.toString(), heavyMa > 500 && Math.abs(heavyMa + milliAmps(split.get(1)) - 600) <= 1);
        assertEquals("600mA", text(live, R.id.instant_total_power_value));
        assertEquals("Battery use is normal", text(live, R.id.tv_status));

        // Heavy keeps most of the CPU time in the background: the drain-fast notification.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> read(list) != null && shadowOf(notifications).getNotification(512) != null);
        assertEquals("com.example.heavy", AppPreferences.getString("draining_fast_package_name", ""));
        Intent tap = shadowOf(shadowOf(notifications).getNotification(512).contentIntent).getSavedIntent();

        // Its tap opens the live use in red with Heavy tagged on top, even when Light uses more.
        BatteryInstantActivity flagged = Robolectric.buildActivity(BatteryInstantActivity.class, tap).setup().get();
        assertEquals("Battery is draining fast", text(flagged, R.id.tv_status));
        ListView top = flagged.findViewById(R.id.battery_power_list);
        light += 3000;
        waitFor("a reading where Light uses more", () -> {
            List<String> power = read(top) == null ? null : texts(top, "id_battery_power");
            return power.size() == 2 && milliAmps(power.get(0)) < milliAmps(power.get(1));
        });
        assertEquals(Arrays.asList("Heavy", "Light"), texts(top, "id_battery_usage_title"));
        assertEquals(View.VISIBLE, top.getChildAt(0).findViewById(R.id.layout_tag).getVisibility());

        // A row opens the app's detail with its battery section, fed by the same readings.
        top.getChildAt(0).performClick();
        Intent detailIntent = started(AppDetailActivity.class);
        assertEquals(1, detailIntent.getIntExtra("detail_type", 0));
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, detailIntent).setup().get();
        assertEquals("Heavy", text(detail, R.id.tv_app_name));
        assertEquals("Draining fast", text(detail, R.id.tv_tag1));
        waitFor("the detail's reading", () -> read(top) != null
                && text(detail, R.id.tv_power).equals(texts(top, "id_battery_power").get(0)));
    }

    /** Heavy uses a whole core, Light a little; then the clock moves to the next reading. */
    private List<String> read(ListView list) throws Exception {
        heavy += 300;
        light += 10;
        cpu(proc, 400, heavy);
        cpu(proc, 401, light);
        pass(3000);
        return texts(list, "id_battery_usage_title");
    }

    private static int milliAmps(String text) {
        return Integer.parseInt(text.replace("mA", ""));
    }
}
