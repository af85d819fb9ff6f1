package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.BatteryUtils;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.MemoryCleaner;

import java.io.Serializable;

/**
 * CPU cooler: shows the temperature ("org_temperature", else the device's), closes the running
 * apps that heat the CPU and shows how many were closed. Within 30 minutes of the last cooling it
 * shows the result at once.
 */
public class CoolerActivity extends BaseResultActivity implements MemoryCleaner.MemoryCleanCallback {

    private TextView statusView;
    private int temperature;
    private int closedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);
        setPageTitle(R.string.page_cpu_cooler);
        statusView = findViewById(TextView.class, R.id.tv_cooler_status);

        // The boost page passes the temperature as an AtomicInteger, so any Number is accepted.
        Serializable orgTemperature = getIntent().getSerializableExtra("org_temperature");
        temperature = orgTemperature instanceof Number ? ((Number) orgTemperature).intValue()
                : BatteryUtils.getDeviceTemperature(this);
        findViewById(TextView.class, R.id.tv_cpu_temp).setText(FormatUtils.formatLocaleInteger(temperature) + "\u2103");

        if (System.currentTimeMillis() - AppPreferences.getLong("last_cooler_time", 0L) < 30 * 60 * 1000) {
            showResult();
            return;
        }
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                MemoryCleaner.getInstance().doMemoryClean(CoolerActivity.this,
                        MemoryCleaner.getInstance().getCanCleanList(true, true), 300);
            }
        });
    }

    @Override
    public void onCleanStart() {
    }

    @Override
    public void onClean(String pkg, long memorySize) {
        closedCount++;
        statusView.setText(String.format(getString(R.string.closing_app), PackageUtils.getNameByPackage(pkg)));
    }

    /**
     * Records the cooling time, and the temperature as the most the main page shows for the next
     * 30 minutes.
     */
    @Override
    public void onCleanFinish() {
        AppPreferences.setLong("last_cooler_time", System.currentTimeMillis());
        AppPreferences.setKeepTemperature(temperature);
        showResult();
    }

    private void showResult() {
        if (closedCount > 0) {
            statusView.setText(String.format(getString(R.string.cooler_result), FormatUtils.formatLocaleInteger(closedCount)));
        } else {
            statusView.setText(R.string.cooler_result_best);
        }
        showFeatures(8);
    }
}
