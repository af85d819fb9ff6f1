/*
 * Robolectric tests of the CPU usage list, its sort menu and the app detail's CPU section.
 * ShadowTop replaces ProcessUtils so that every process, CPU figure and pid comes from the static
 * TOP table. ShadowMemory answers process memory from TOP's third field. The test fills TOP, opens
 * the list through the toolbar's CPU broadcast and changes the order through CpuMenuActivity and
 * preferences. It then opens Gamma's detail, and edits TOP and the package flags to mimic the app
 * being stopped.
 */
package com.ixletra.virus.removal.appmasters.battery;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.AppDetailActivity;
import com.ixletra.virus.removal.appmasters.activity.CpuMenuActivity;
import com.ixletra.virus.removal.appmasters.activity.CpuUsageListActivity;
import com.ixletra.virus.removal.appmasters.helper.ProcessUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.pojo.AppDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CPU usage in the order chosen in the menu, the flagged app on top, and the app detail's CPU section. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp", shadows = {CpuUsageTest.ShadowTop.class, CpuUsageTest.ShadowMemory.class})
public class CpuUsageTest extends Phone {
    /** The device's processes: name to { pid, CPU %, memory (PSS) in KB }. */
    static final Map<String, int[]> TOP = new ConcurrentHashMap<>();

    /** What the shell's top and ps print of TOP (the host has no Android top). */
    @Implements(ProcessUtils.class)
    public static class ShadowTop {
        @Implementation
        protected static List<AppDetail> getRealTimeCpuUsageList(int count, boolean filterAppears) {
            // Every name in TOP becomes a row; count and filterAppears play no part here.
            List<AppDetail> rows = new ArrayList<>();
            for (String name : TOP.keySet()) {
                rows.add(getRealTimeCpuInfoForName(name));
            }
            // Descending by CPU, so the test's table lists 30, 20, 10, 5, 4, 1.
            rows.sort((a, b) -> b.cpuUsage - a.cpuUsage);
            return rows;
        }

        @Implementation
        protected static AppDetail getRealTimeCpuInfoForName(String name) {
            if (!TOP.containsKey(name)) {
                // A name missing from TOP, such as Gamma after its removal below, gives no row.
                return null;
            }
            AppDetail row = new AppDetail();
            row.packageName = name;
            row.pid = TOP.get(name)[0];
            row.cpuUsage = TOP.get(name)[1];
            return row;
        }

        @Implementation
        protected static int getPid(String name) {
            // -1 for a name missing from TOP.
            return TOP.containsKey(name) ? TOP.get(name)[0] : -1;
        }
    }

    /** The memory of TOP's processes, which Robolectric does not give. */
    @Implements(ActivityManager.class)
    public static class ShadowMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Only pids[0] is answered, with one MemoryInfo; for pid 200 it is 50 × 1024 = 51,200
            // KB.
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            for (int[] process : TOP.values()) {
                info.otherPss += process[0] == pids[0] ? process[2] : 0;
            }
            return new Debug.MemoryInfo[]{info};
        }
    }

    @Test
    public void listsTheProcessesInTheChosenOrderWithTheFlaggedAppOnTop() throws Exception {
        install("com.example.a", "Alpha", 300);
        install("com.example.b", "Beta", 100);
        install("com.example.c", "Gamma", 200);
        TOP.put("com.example.a", new int[]{300, 30, 10 * 1024});
        TOP.put("com.example.b", new int[]{100, 20, 5 * 1024});
        TOP.put("com.example.c", new int[]{200, 10, 50 * 1024});
        // This package is not installed, and system_server is not expected in the list either; the
        // test expects both left out.
        TOP.put("com.example.ended", new int[]{400, 5, 0});
        TOP.put("system_server", new int[]{50, 4, 80 * 1024});
        TOP.put("mediaserver", new int[]{60, 1, 1024});
        // Order 0 keeps top's order, so CPU descending.
        AppPreferences.setInt("cpu_sort_type", 0);
        AppPreferences.setString("cpu_high_use_package_name", "");

        // The toolbar's CPU action opens the list in top's order, without ended or ignored processes.
        broadcast(new Intent("com.ixletra.virus.removal.appmasters.action.CPU"));
        ActivityController<CpuUsageListActivity> controller =
                Robolectric.buildActivity(CpuUsageListActivity.class, started(CpuUsageListActivity.class)).setup();
        CpuUsageListActivity cpu = controller.get();
        ListView list = cpu.findViewById(R.id.lv_cpu_usage_list);
        waitFor("the processes", () -> list.isShown() && names(list).size() == 4);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma", "mediaserver"), names(list));
        assertEquals(Arrays.asList("CPU: 30%", "CPU: 20%", "CPU: 10%", "CPU: 1%"), texts(list, "tv_cpu_usage"));
        // 30 + 20 + 10 + 1 = 61, the sum of the four listed rows; the two left-out processes would
        // make 70.
        assertEquals("61%", text(cpu, R.id.tv_cpu_status));

        // The title's sort button opens the menu; choosing memory sorts the list that way.
        assertTrue(cpu.findViewById(R.id.img_right_titile).isShown());
        cpu.findViewById(R.id.img_right_titile).performClick();
        // Paused while the menu is shown, then resumed below, so the list reloads with the new
        // order.
        controller.pause();
        CpuMenuActivity menu = Robolectric.buildActivity(CpuMenuActivity.class, started(CpuMenuActivity.class)).setup().get();
        ((RadioGroup) menu.findViewById(R.id.rg_cpu_sort)).getChildAt(2).performClick();
        assertTrue(menu.isFinishing());
        controller.resume();
        waitFor("the memory order", () -> names(list).equals(Arrays.asList("Gamma", "Alpha", "Beta", "mediaserver")));

        // By process id, with an app flagged for high CPU use in the last 30 minutes put on top, tagged.
        AppPreferences.setInt("cpu_sort_type", 1);
        AppPreferences.setString("cpu_high_use_package_name", "com.example.c");
        // A timestamp of now falls inside the 30-minute window that keeps the flag active.
        AppPreferences.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
        controller.pause().resume();
        waitFor("Gamma on top, then by pid", () -> names(list).equals(Arrays.asList("Gamma", "mediaserver", "Beta", "Alpha")));
        assertTrue(list.getChildAt(0).findViewById(R.id.layout_warning_tag).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.layout_warning_tag).isShown());

        // A row opens the app's detail with its CPU section.
        list.getChildAt(0).findViewById(R.id.layout_LinContainer).performClick();
        Intent detailIntent = started(AppDetailActivity.class);
        // Type 3 selects the detail's CPU section.
        assertEquals(3, detailIntent.getIntExtra("detail_type", 0));
        ActivityController<AppDetailActivity> details = Robolectric.buildActivity(AppDetailActivity.class, detailIntent).setup();
        AppDetailActivity detail = details.get();
        assertEquals("Gamma", text(detail, R.id.tv_app_name));
        assertEquals("High CPU use", text(detail, R.id.tv_tag1));
        waitFor("the CPU figures", () -> text(detail, R.id.tv_cpu).equals("CPU: 10%"));

        // Stop opens the system's app page; back from it stopped, the figures are 0 and the flag gone.
        detail.findViewById(R.id.tv_stop).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // Mimics the app being stopped: it leaves top's output and is reinstalled with
        // FLAG_STOPPED.
        TOP.remove("com.example.c");
        PackageInfo gamma = install("com.example.c", "Gamma", 200);
        gamma.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        shadowOf(app().getPackageManager()).installPackage(gamma);
        // Returning from the system page reloads the figures.
        details.pause().resume();
        assertEquals(Arrays.asList("Normal", "Stopped", "CPU: 0%"),
                Arrays.asList(text(detail, R.id.tv_tag1), text(detail, R.id.tv_tag2), text(detail, R.id.tv_cpu)));
        assertFalse(detail.findViewById(R.id.tv_stop).isEnabled());
        // The default "x" is used only if the key is missing, so an empty string means the flag
        // was cleared.
        assertEquals("", AppPreferences.getString("cpu_high_use_package_name", "x"));
        detail.findViewById(R.id.tv_uninstall).performClick();
        Intent uninstall = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.c", uninstall.getAction() + " " + uninstall.getData());
        // Takes the list activity through its remaining lifecycle so it ends before the test does.
        controller.pause().stop().destroy();
    }

    private static List<String> names(ListView list) {
        return texts(list, "tv_app_name");
    }
}
