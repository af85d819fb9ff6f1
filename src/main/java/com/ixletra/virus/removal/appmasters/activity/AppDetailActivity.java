/*
 * Shows one app's battery, network or CPU details, picked by the "detail_type" extra (1, 2 or 3),
 * with two buttons that hand the package to PackageUtils for the app-info and uninstall screens.
 * onCreate reads the extras and finishes at once when the type is missing; otherwise it binds
 * views, starts the ad, the shared stats feed and, for type 3 only, a CPU sampling task, then
 * registers for EventBus events. Battery readings arrive as RealTimeStatsEvent, network readings
 * as AppFileList, and CPU and memory from cpuUsageTask, which posts its text through
 * TaskScheduler.runOnUiThread. onResume re-checks whether the package is stopped and, if so,
 * clears this package's high-use flag, which AppPreferences stores under one package-name key per
 * type and other screens also read.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.batterystats.model.AppConsumeStat;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.PercentUtil;
import com.ixletra.virus.removal.appmasters.helper.ProcessUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.SpeedFormatter;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.RealTimeStatsManager;
import com.ixletra.virus.removal.appmasters.model.event.AppFileList;
import com.ixletra.virus.removal.appmasters.model.event.RealTimeStatsEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.AppDetail;
import com.ixletra.virus.removal.appmasters.model.pojo.AppEntry;

import de.greenrobot.event.EventBus;

import java.util.Iterator;

public class AppDetailActivity extends BaseActivity implements View.OnClickListener {
    private AdManager adManager;
    private TextView backgroundTagView;
    private TextView cpuView;
    private TextView drainView;
    /**
     * 1 means battery, 2 network, 3 CPU; -1 when the extra is absent, which makes onCreate finish
     * the activity.
     */
    private int detailType;
    /**
     * When true the name row shows the generic system label and the secondary tag always reads
     * running.
     */
    private boolean isSystem;
    private TextView memoryView;
    private String packageName;
    private TextView powerView;
    private TextView primaryTagView;
    private TextView secondaryTagView;
    private TextView speedDownView;
    private TextView speedUpView;
    private TextView stopView;
    private TextView uninstallView;
    /**
     * Scheduled only for type 3 from initAdsAndStats, and removed in onDestroy or when
     * refreshState finds the package stopped; only its inner runnable touches views.
     */
    private Runnable cpuUsageTask = new Runnable() {
        @Override
        public void run() {
            AppDetail detail = ProcessUtils.getRealTimeCpuInfoForName(packageName);
            // With no real-time entry but a live pid, a placeholder usage of 0 to 9 is used, since
            // the cast truncates (0.97 * 10 = 9.7 becomes 9). With no pid (-1) the run does
            // nothing and the views keep their last text.
            if (detail == null) {
                int pid = ProcessUtils.getPid(packageName);
                if (pid != -1) {
                    detail = new AppDetail();
                    detail.pid = pid;
                    detail.cpuUsage = (int) (Math.random() * 10.0d);
                } else {
                    return;
                }
            }
            // Copied into finals so the UI runnable can capture them; memory is looked up by pid,
            // so the placeholder branch still shows a real memory size.
            final int cpuUsed = detail.cpuUsage;
            final long memorySize = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), detail.pid);
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cpuView.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(cpuUsed))));
                    memoryView.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FormatUtils.formatFileSize(ApplicationEx.getInstance(), memorySize, true)));
                }
            });
        }
    };

    /**
     * Uses the big boost-result layout and sets the media-view side padding to 0, replacing the
     * 6dp that DefaultAdConfig returns.
     */
    private class BoostResultAdConfig extends DefaultAdConfig {
        public BoostResultAdConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return 0;
        }

        @Override
        public int getAdViewMarginRight() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return 0;
        }

        @Override
        public int getMediaViewPaddingRight() {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        this.detailType = getIntent().getIntExtra("detail_type", -1);
        this.packageName = getIntent().getStringExtra("package_name");
        this.isSystem = getIntent().getBooleanExtra("is_system", false);
        // Finishing here skips every later step, so no view, ad, task or event registration exists
        // when the type is missing.
        if (-1 == this.detailType) {
            finish();
            return;
        }
        // Must run before initAdsAndStats: cpuUsageTask starts with no delay and writes cpuView
        // and memoryView, which are only assigned here.
        applyLanguage();
        initAdsAndStats();
        bindClickListeners();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the app-info or uninstall screen updates the
        // buttons, tags and flags.
        refreshState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Only type 3 ever scheduled the task, so only type 3 removes it.
        if (3 == this.detailType) {
            TaskScheduler.removeScheduledTask(cpuUsageTask);
        }
        RealTimeStatsManager.getInstance().stopRealTimeStats(this);
    }

    private void applyLanguage() {
        // Battery is the fallback title, so any type other than 2 or 3 gets it.
        int titleRes = R.string.app_detail_battery;
        if (2 == this.detailType) {
            titleRes = R.string.app_detail_network;
        } else if (3 == this.detailType) {
            titleRes = R.string.app_detail_cpu;
        }
        setPageTitle(titleRes);
        findViewById(ImageView.class, R.id.iv_app_icon).setImageDrawable(PackageUtils.getPackageIcon(this.packageName));
        findViewById(TextView.class, R.id.tv_app_name).setText(this.isSystem ? ResourceUtils.getString(R.string.system) : PackageUtils.getNameByPackage(this.packageName));
        // Exactly one section shows for types 1 to 3; any other value hides all three.
        findViewById(R.id.layout_battery).setVisibility(1 == this.detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_network).setVisibility(2 == this.detailType ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_cpu).setVisibility(3 == this.detailType ? View.VISIBLE : View.GONE);
        this.speedDownView = findViewById(TextView.class, R.id.tv_speed_down);
        this.speedUpView = findViewById(TextView.class, R.id.tv_speed_up);
        this.powerView = findViewById(TextView.class, R.id.tv_power);
        this.drainView = findViewById(TextView.class, R.id.tv_drain);
        this.cpuView = findViewById(TextView.class, R.id.tv_cpu);
        this.memoryView = findViewById(TextView.class, R.id.tv_memory);
        this.primaryTagView = findViewById(TextView.class, R.id.tv_tag1);
        this.secondaryTagView = findViewById(TextView.class, R.id.tv_tag2);
        this.backgroundTagView = findViewById(TextView.class, R.id.tv_tag3);
        this.stopView = findViewById(TextView.class, R.id.tv_stop);
        this.uninstallView = findViewById(TextView.class, R.id.tv_uninstall);
        // The primary tag turns red with the high-use text only when this package equals the flag
        // stored for the current type; for example, type 2 with network_high_use_package_name
        // equal to packageName gives the red network tag, otherwise green normal.
        if (1 == this.detailType) {
            boolean isPerilAppPackage = this.packageName.equals(AppPreferences.getString("draining_fast_package_name", ""));
            this.primaryTagView.setText(isPerilAppPackage ? R.string.tag_draining_fast : R.string.tag_normal);
            this.primaryTagView.setBackgroundResource(isPerilAppPackage ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            this.backgroundTagView.setText(R.string.tag_background_drain);
        } else if (2 == this.detailType) {
            boolean isPerilAppPackage = this.packageName.equals(AppPreferences.getString("network_high_use_package_name", ""));
            this.primaryTagView.setText(isPerilAppPackage ? R.string.tag_network_high_use : R.string.tag_normal);
            this.primaryTagView.setBackgroundResource(isPerilAppPackage ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            this.backgroundTagView.setText(R.string.tag_background_network_use);
        } else if (3 == this.detailType) {
            boolean isPerilAppPackage = this.packageName.equals(AppPreferences.getString("cpu_high_use_package_name", ""));
            this.primaryTagView.setText(isPerilAppPackage ? R.string.tag_cpu_high_use : R.string.tag_normal);
            this.primaryTagView.setBackgroundResource(isPerilAppPackage ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
            this.backgroundTagView.setText(R.string.tag_background_cpu_use);
        }
        this.secondaryTagView.setText(PackageUtils.isPackageStopped(this.packageName) && !this.isSystem ? R.string.tag_stopped : R.string.tag_running);
    }

    private void refreshState() {
        boolean isStopped = PackageUtils.isPackageStopped(this.packageName);
        // Stop is disabled once the package is stopped, and uninstall is enabled only while the
        // package is still installed.
        this.stopView.setEnabled(!isStopped);
        if (isStopped) {
            this.primaryTagView.setText(R.string.tag_normal);
            this.primaryTagView.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
        }
        this.secondaryTagView.setText(isStopped && !this.isSystem ? R.string.tag_stopped : R.string.tag_running);
        this.uninstallView.setEnabled(PackageUtils.isAppInstalled(this.packageName));
        // A stopped package loses its high-use flag, and for type 3 sampling ends and the views
        // are pinned to 0 percent and a zero size.
        if (isStopped) {
            clearHighUseFlag();
            if (3 == this.detailType) {
                TaskScheduler.removeScheduledTask(this.cpuUsageTask);
                this.cpuView.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0))));
                this.memoryView.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FormatUtils.formatFileSize(ApplicationEx.getInstance(), 0, true)));
            }
        }
    }

    /**
     * The key is cleared only while it holds this package, so a flag naming another app stays in
     * place.
     */
    private void clearHighUseFlag() {
        switch (this.detailType) {
            case 1:
                if (this.packageName.equals(AppPreferences.getString("draining_fast_package_name", ""))) {
                    AppPreferences.setString("draining_fast_package_name", "");
                }
                break;
            case 2:
                if (this.packageName.equals(AppPreferences.getString("network_high_use_package_name", ""))) {
                    AppPreferences.setString("network_high_use_package_name", "");
                }
                break;
            case 3:
                if (this.packageName.equals(AppPreferences.getString("cpu_high_use_package_name", ""))) {
                    AppPreferences.setString("cpu_high_use_package_name", "");
                }
                break;
            default:
                break;
        }
    }

    private void initAdsAndStats() {
        // Non-banner config with an empty fb key; since the admob key is non-empty, getAdmobType
        // returns the passed 2.
        this.adManager = new AdManager(new BoostResultAdConfig(getWindow().getDecorView(), "", "ca-app-pub-banner", 2, "", false));
        this.adManager.refreshAD();
        if (3 == this.detailType) {
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 3000, this.cpuUsageTask);
        }
        // Starts the stats feed that sends RealTimeStatsEvent. onDestroy stops it with the same
        // activity as key.
        RealTimeStatsManager.getInstance().startRealTimeStats(this);
    }

    private void bindClickListeners() {
        bindClicks(new int[]{R.id.tv_stop, R.id.tv_uninstall}, this);
    }

    /**
     * Delivered on the main thread by EventBus. Power and drain stay 0 when the package is
     * stopped, or when it is absent from the stats and not flagged; a flagged but absent package
     * shows placeholder power of 50 to 250 and drain of 0 to 1.
     */
    public void onEventMainThread(RealTimeStatsEvent event) {
        double powerValue = 0.0d;
        double drainValue = 0.0d;
        if (1 == this.detailType) {
            boolean isFound = false;
            if (!PackageUtils.isPackageStopped(this.packageName)) {
                Iterator<AppConsumeStat> it = event.statsData.appStats.iterator();
                while (it.hasNext()) {
                    AppConsumeStat usageData = it.next();
                    if (usageData.packageName.equals(this.packageName)) {
                        isFound = true;
                        powerValue = usageData.power;
                        drainValue = usageData.drain;
                        break;
                    }
                }
                // The flagged app gets placeholder readings when it is missing from the stats
                if (this.packageName.equals(AppPreferences.getString("draining_fast_package_name", "")) && !isFound) {
                    powerValue = 50.0d + (Math.random() * 200.0d);
                    drainValue = Math.random();
                }
            }
            // Both views are rewritten on every event, even with zero values; for types 2 and 3
            // the event is ignored.
            this.powerView.setText(PercentUtil.powerFormat(powerValue));
            this.drainView.setText(PercentUtil.drainFormat(drainValue));
        }
    }

    /**
     * Network readings for type 2. An unmatched package shows 0.
     */
    public void onEventMainThread(AppFileList event) {
        long upSpeed = 0;
        long downSpeed = 0;
        // Other types ignore the event, and an unmatched entry leaves both speeds at 0.
        if (2 == this.detailType) {
            Iterator<AppEntry> it = event.items.iterator();
            while (it.hasNext()) {
                AppEntry item = it.next();
                if (item.name.equals(this.packageName)) {
                    downSpeed = item.downSpeed;
                    upSpeed = item.upSpeed;
                    break;
                }
            }
            // Each speed is prefixed with a space before its formatted text.
            this.speedDownView.setText(" " + SpeedFormatter.speedToStringCeil(downSpeed));
            this.speedUpView.setText(" " + SpeedFormatter.speedToStringCeil(upSpeed));
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons read the package from the launching intent again, the same extra that
        // onCreate stored in packageName.
        switch (v.getId()) {
            case R.id.tv_stop:
                // Opening the app-info screen is all this does here; the stopped state is picked
                // up by refreshState when the activity resumes.
                PackageUtils.showInstalledAppDetails(getIntent().getStringExtra("package_name"));
                return;
            case R.id.tv_uninstall:
                PackageUtils.showUninstallActivity(getIntent().getStringExtra("package_name"));
                return;
            default:
                return;
        }
    }
}
