/*
 * Robolectric test of the battery rank screen. It points BatteryStatsManager at a temporary proc
 * tree and gives three installed apps CPU ticks. It starts LionWorkService so samples are taken,
 * then moves the clock a minute at a time until all three apps have stats. Last, it opens
 * BatteryRankActivity as the rank card does and checks rank, names, percentages and the update
 * time.
 */
package com.ixletra.virus.removal.appmasters.battery;

import android.content.Intent;
import android.widget.ListView;

import com.batterystats.api.BatteryStatsManager;
import com.batterystats.model.StatsData;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatteryRankActivity;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** Battery rank: the apps by their share of use on battery, and the update time. */
@RunWith(RobolectricTestRunner.class)
public class BatteryRankTest extends Phone {
    private File proc;

    @Test
    public void ranksTheAppsByTheirShareOfUseOnBattery() throws Exception {
        proc = tempDir();
        BatteryStatsManager.setProcRoot(proc.getPath());
        install("com.example.rank0", "Alpha", 300);
        install("com.example.rank1", "Beta", 301);
        install("com.example.rank2", "Gamma", 302);
        // Baseline ticks for the first sample; only the growth after it counts toward the shares.
        use(1000, 1000, 1000);
        Robolectric.buildService(LionWorkService.class).create();
        waitFor("the first sample", () -> stats().updateTime > 0);
        // Growth of 600, 300 and 100 ticks out of 1000 gives the 60%, 30% and 10% asserted below.
        use(1600, 1300, 1100);
        waitFor("the ranking (a sample a minute)", () -> {
            // Each poll moves the clock one sample interval before checking.
            pass(60000);
            return stats().appStats.size() == 3;
        });

        // Opened as the boost page's rank card does.
        BatteryRankActivity rank = open();
        ListView list = rank.findViewById(R.id.lv_battery_rank);
        assertEquals(Arrays.asList("1", "2", "3"), texts(list, "tv_rank_num"));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), texts(list, "tv_app_name"));
        assertEquals(Arrays.asList("60%", "30%", "10%"), texts(list, "tv_battery_percent"));
        // The label shows the sample time of the stats formatted to the minute.
        String updated = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date(stats().updateTime));
        assertEquals("Last updated: " + updated, text(rank, R.id.tv_update_time));
    }

    private static StatsData stats() {
        return BatteryStatsManager.getInstance(app()).getStatsData();
    }

    private void use(long... ticks) throws Exception {
        for (int i = 0; i < ticks.length; i++) {
            // App i's counters are written for the number 300 + i, the third install argument of
            // that app.
            cpu(proc, 300 + i, ticks[i]);
        }
    }

    private static BatteryRankActivity open() throws Exception {
        // The same parent_type extra the rank card sends.
        Intent intent = new Intent(app(), BatteryRankActivity.class).putExtra("parent_type", "耗电排行-主页");
        BatteryRankActivity rank = Robolectric.buildActivity(BatteryRankActivity.class, intent).setup().get();
        Apps.settle(0);
        return rank;
    }
}
