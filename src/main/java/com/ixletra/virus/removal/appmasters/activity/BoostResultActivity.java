package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.DeviceMemoryUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.manager.MemoryCleaner;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;

import java.util.ArrayList;

/**
 * Boost screen: closes the cleanable background apps (the "intent_data" list, else the current
 * one) and shows the memory they held. Within 30 minutes of the last boost it shows the result at
 * once.
 */
public class BoostResultActivity extends BaseResultActivity implements MemoryCleaner.MemoryCleanCallback {

    private TextView statusView;
    private long freedMemory = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_result);
        setPageTitle(R.string.boost_page);
        statusView = findViewById(TextView.class, R.id.tv_boost_status);
        HotDotHelper.resetHotDotInfo(2);

        if (System.currentTimeMillis() - AppPreferences.getLong("last_boost_time", 0L) < 30 * 60 * 1000) {
            showResult();
            return;
        }
        TaskScheduler.run(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                ArrayList<TaskInfo> cleanList = (ArrayList<TaskInfo>) getIntent().getSerializableExtra("intent_data");
                if (cleanList == null || cleanList.isEmpty()) {
                    cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                }
                MemoryCleaner.getInstance().doMemoryClean(BoostResultActivity.this, cleanList, 300);
            }
        });
    }

    @Override
    public void onCleanStart() {
    }

    @Override
    public void onClean(String pkg, long memorySize) {
        freedMemory += memorySize;
        statusView.setText(String.format(getString(R.string.closing_app), PackageUtils.getNameByPackage(pkg)));
    }

    /**
     * Records the boost: its time, the main page's one-time boost animation, and the memory use
     * after it, which the main page and the toolbar show for the next 30 minutes.
     */
    @Override
    public void onCleanFinish() {
        AppPreferences.setLong("last_boost_time", System.currentTimeMillis());
        AppPreferences.setBoolean("boost_show_main_anim", true);
        long total = DeviceMemoryUtil.total();
        if (total > 0) {
            AppPreferences.setKeepBoostPromotion((int) ((total - DeviceMemoryUtil.available()) * 100 / total));
        }
        showResult();
    }

    private void showResult() {
        if (freedMemory > 0) {
            statusView.setText(String.format(getString(R.string.boost_memory), FormatUtils.formatFileSize(this, freedMemory, true)));
        } else {
            statusView.setText(R.string.best_performance);
        }
        showFeatures(2);
    }
}
