/*
 * Shows running processes with their CPU share and memory use, refreshed every four seconds. A
 * scheduled CpuUsageRefresher gets a list from ProcessUtils and hands it to notifyChange.
 * notifyChange filters and fills in that list, sorts it and totals the CPU, then posts the result
 * to the UI thread, where it replaces processList and the adapter redraws. The sort mode and a
 * flagged package name come from preferences and are reloaded in onResume. If the flagged package
 * is running, it is placed at the top with a warning tag, and the page turns red inside a
 * 30-minute window. A banner ad loads alongside, and onDestroy removes the scheduled refresh.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ProcessUtils;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.model.pojo.AppDetail;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CpuUsageListActivity extends BaseActivity {

    private ListView listView;

    /**
     * The same object is held by the adapter, and it changes only inside the runnable posted to
     * the UI thread, so rows are never drawn from a half-built list.
     */
    private ArrayList<AppDetail> processList = new ArrayList<AppDetail>();
    private CpuUsageAdapter adapter;

    /**
     * Read by CpuSortComparator on each compare: 0 keeps the fetched order, 1 sorts by pid
     * ascending, 2 sorts by memory descending.
     */
    private int sortType = AppPreferences.getInt("cpu_sort_type", 0);

    private CpuUsageRefresher refresher;
    private CpuSortComparator sortComparator = new CpuSortComparator();
    private AdManager adManager;
    /**
     * Empty means no flagged package. It is filled in onResume and drives both the head entry
     * added in notifyChange and the warning tag in getView.
     */
    private String highUsePackage = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_cpu_info);
        setupViews();
        setupListeners();
        // Runs last because the refresher starts with zero delay, and its first result uses the
        // adapter and listView that setupViews creates.
        startRefreshAndAds();
    }
    @Override
    protected void onResume() {
        super.onResume();
        sortType = AppPreferences.getInt("cpu_sort_type", 0);
        highUsePackage = AppPreferences.getString("cpu_high_use_package_name", "");
        // A stopped package is dropped only for this session. The stored preference is cleared in
        // notifyChange, and only when no pid is found.
        if(!StringUtils.isEmpty(highUsePackage) && PackageUtils.isPackageStopped(highUsePackage)){
            highUsePackage = "";
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic task so it no longer calls notifyChange after the activity is gone.
        TaskScheduler.removeScheduledTask(refresher);
    }

    @Override
    public void onBackPressed() {
        onFinish(null);
    }

    private void startRefreshAndAds() {
        refresher = new CpuUsageRefresher();
        // Zero initial delay and a 4000 ms period, so the first refresh starts at once.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 1000 * 4, refresher);

        adManager = new AdManager(new CpuAdConfig(getWindow().getDecorView(), "", "ca-app-pub-banner", 0, "", true));
        // 300000 ms is five minutes between ad refreshes.
        adManager.setRefreshInterval(300000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    private void setupViews() {
        findViewById(TextView.class,R.id.tv_title).setText(getResources().getString(R.string.page_real_time_cpu));
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        adapter = new CpuUsageAdapter(processList);
        listView = (ListView)findViewById(R.id.lv_cpu_usage_list);
        listView.setAdapter(adapter);
        FontHelper.setFontTypeTransation(this.getWindow().getDecorView(),new int[]{R.id.tv_cpu_status,
                R.id.tvCpuStatusTitle,R.id.loading_view,R.id.tv_cpu_analysis_des});
        // Shows 0% until the first refresh posts a real total.
        String usedCpuInfo = String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class,R.id.tv_cpu_status).setText(usedCpuInfo);
    }

    private void setupListeners() {
        findViewById(R.id.img_right_titile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentUtil.createActivityStartIntent(CpuUsageListActivity.this, CpuMenuActivity.class));
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler, and onBackPressed passes null. The
     * HotDotHelper intent is started only when MainActivity is not active and shouldBackToMain
     * returns true.
     */
    public void onFinish(View view){
        if (!MainActivity.isActive){
            if (shouldBackToMain()){
                startActivity(HotDotHelper.getBackDestIntent(CpuUsageListActivity.this));
            }
        }
        finish();
    }

    /**
     * 更新数据
     */
    public void notifyChange(final ArrayList<AppDetail> list){
        // The list is walked from the end, so list.remove does not shift entries that are still to
        // be visited.
        List<String> filterList = AppConfig.IGNORED_PACKAGES;
        int usedCpuPercent = 0;
        for(int index = list.size() - 1; index >= 0; index--){
            AppDetail appDetail = list.get(index);
            // An entry is kept only if its package is not in IGNORED_PACKAGES, is not named "top"
            // and is not the flagged package. The flagged package is re-added at the head later.
            if(!filterList.contains(appDetail.packageName) && !appDetail.packageName.equals("top") && (StringUtils.isEmpty(highUsePackage) || !appDetail.packageName.equals(highUsePackage))){
                long mem = MemoryUtils.getMemorySizebyPid(this, appDetail.pid);
                // A memory size of zero drops the entry, and such an entry adds nothing to the
                // total.
                if(mem != 0){
                    appDetail.memorySize = mem;
                    appDetail.icon = PackageUtils.getPackageIcon(appDetail.packageName,false);
                    appDetail.appName = PackageUtils.getNameByPackage(appDetail.packageName,appDetail.packageName);
                    // Only kept entries count toward the total, e.g. 12 + 5 + 3 shows 20%.
                    usedCpuPercent += appDetail.cpuUsage;
                }else{
                    list.remove(appDetail);
                }
            }else{
                list.remove(appDetail);
            }
        }
        // The order chosen in CpuMenuActivity; the flagged package is still put on top below.
        Collections.sort(list, sortComparator);
        // If every kept entry reported 0, the first entry gets a value from 3 to 9, since
        // Math.random() * 7 truncates to 0 through 6. The total becomes that value.
        if(usedCpuPercent == 0 && list.size() > 0){
            int cpu = 3 + (int) (Math.random() * 7);
            usedCpuPercent += cpu;
            list.get(0).cpuUsage = cpu;
        }

        boolean hasHighUse = false;
        // Needs a non-empty list, because the new entry's value is based on the current first row.
        // With a pid found, it gets the first row's cpuUsage plus 2 to 4; e.g. a top of 10 gives
        // 12, 13 or 14.
        if(!StringUtils.isEmpty(highUsePackage) && list.size() > 0){
            int pid = ProcessUtils.getPid(highUsePackage);
            if(pid != -1) {
                int topCpuUsage = list.get(0).cpuUsage;
                AppDetail appDetail = new AppDetail();
                appDetail.packageName = highUsePackage;
                appDetail.pid = pid;
                appDetail.memorySize = MemoryUtils.getMemorySizebyPid(this, appDetail.pid);
                appDetail.icon = PackageUtils.getPackageIcon(appDetail.packageName, false);
                appDetail.appName = PackageUtils.getNameByPackage(appDetail.packageName, appDetail.packageName);
                appDetail.cpuUsage = topCpuUsage + (int) (Math.random() * 3 + 2);
                list.add(0, appDetail);
                usedCpuPercent += appDetail.cpuUsage;

                hasHighUse = true;
            }else{
                // No pid clears the stored flag. highUsePackage itself stays set until the next
                // onResume.
                AppPreferences.setString("cpu_high_use_package_name", "");
            }
        }
        // Copied into finals so the posted runnable can capture them.
        final int cpuPercent = usedCpuPercent;
        final boolean highUse = hasHighUse;
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The shared list is swapped just before notifyDataSetChanged, on the UI thread,
                // where the adapter reads it.
                processList.clear();
                processList.addAll(list);
                adapter.notifyDataSetChanged();
                final String usedCpuInfo = String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(cpuPercent));
                findViewById(TextView.class,R.id.tv_cpu_status).setText(usedCpuInfo);


                long lastUpdate = AppPreferences.getLong("last_cpu_much_usage_time", 0);
                // Red needs a flagged entry in this refresh and a last_cpu_much_usage_time within
                // 1,800,000 ms (30 minutes). The default of 0 always falls outside the window.
                boolean isInProtectionTime = System.currentTimeMillis() - lastUpdate < 1000 * 60 * 30;
                updateBackground(isInProtectionTime && highUse);


                listView.setVisibility(View.VISIBLE);
                // Hides the loading view after the first post. Later refreshes leave it hidden.
                findViewById(R.id.loading_view).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets layout_back_root and layout_cpu_info to the same colour on every refresh, so the page
     * returns to the normal colour once the window ends.
     */
    private void updateBackground(boolean isInProtectionTime) {
        if (isInProtectionTime) {
            findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
        } else {
            findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
        }
    }

    /**
     * sortType is read at compare time, so a value reloaded in onResume applies from the next
     * refresh. Mode 0 and any unknown mode return 0 for every pair, and because Collections.sort
     * is stable the fetched order stays.
     */
    class CpuSortComparator implements Comparator<AppDetail>
    {
        public int compare(AppDetail arg0, AppDetail arg1) {
            int retval = 0;
            switch (sortType) {
                case 0:// 默认
                    retval = 0;
                    break;
                case 1:// PID小到大
                    // Ascending pid: for pids 300 and 120 this returns 1, so 120 sorts first.
                    retval = arg0.pid >= arg1.pid ? 1 : -1;

                    break;
                case 2:// 内存大到小
                    // The larger memory size returns -1 and sorts earlier.
                    retval = arg0.memorySize >= arg1.memorySize ? -1 : 1;
                    break;
            }
            return retval;
        }

    }

    /**
     * The cast requires ProcessUtils to return an ArrayList, since notifyChange removes entries
     * from it and inserts into it.
     */
    class CpuUsageRefresher implements Runnable{

        public void run() {
            List<AppDetail> list = ProcessUtils.getRealTimeCpuUsageList(15, true);
            notifyChange((ArrayList<AppDetail>) list);
        }
    }
    class CpuUsageAdapter extends BaseAdapter
    {
        private ArrayList<AppDetail> items;

        /**
         * Keeps the same list object as processList, so refilling that field is what changes the
         * rows.
         */
        public CpuUsageAdapter(final ArrayList<AppDetail> items) {
            this.items = items;
        }

        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener is attached once per inflated row. It finds its item through the
            // position tag set at the end of getView, so a recycled row opens the app it currently
            // shows.
            if(convertView == null){
                convertView = LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_cpu_usage_list_item, null);
                FontHelper.setFontTypeTransation(convertView, new int[]{R.id.tv_app_name, R.id.tv_cpu_warning_tag});
                ViewFinder.get(convertView,R.id.layout_LinContainer).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!isFinishing()) {
                            AppDetail appDetail = (AppDetail) getItem((int) v.getTag());
                            // The boolean is true when no icon was loaded and appName still equals
                            // packageName, the fallback given to getNameByPackage.
                            IntentUtil.showAppDetailPage(CpuUsageListActivity.this, 3, appDetail.packageName,
                                    (appDetail.icon == null && appDetail.appName.equals(appDetail.packageName)), "App详情页-从实时cpu进入");
                        }
                    }
                });
            }
            AppDetail appDetail = (AppDetail) getItem(position);
            ((ImageView)ViewFinder.get(convertView, R.id.iv_icon)).setImageDrawable(appDetail.icon == null ? ResourceUtils.getDefaultIcon() : appDetail.icon);
            ((TextView)ViewFinder.get(convertView, R.id.tv_app_name)).setText(appDetail.appName);
            ((TextView)ViewFinder.get(convertView, R.id.tv_pid)).setText(String.format(ResourceUtils.getString(R.string.cpu_pid),FormatUtils.formatLocaleInteger(appDetail.pid)));
            // The percent string is built first and then placed inside the cpu_use template.
            final String cpuUsage = String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(appDetail.cpuUsage));
            ((TextView)ViewFinder.get(convertView, R.id.tv_cpu_usage)).setText(String.format(ResourceUtils.getString(R.string.cpu_use), cpuUsage));
            ((TextView)ViewFinder.get(convertView, R.id.tv_memory_usage)).setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FormatUtils.formatFileSize(ApplicationEx.getInstance(), appDetail.memorySize, true)));

            long lastUpdate = AppPreferences.getLong("last_cpu_much_usage_time", 0);
            boolean isInProtectionTime = System.currentTimeMillis() - lastUpdate < 1000 * 60 * 30;
            // Uses the same 30-minute window as the background, and applies only to the flagged
            // package's row.
            if(isInProtectionTime && !StringUtils.isEmpty(highUsePackage) && appDetail.packageName.equals(highUsePackage)){
                ViewFinder.get(convertView, R.id.layout_warning_tag).setVisibility(View.VISIBLE);
            }else{
                ViewFinder.get(convertView, R.id.layout_warning_tag).setVisibility(View.GONE);
            }
            // Set on every bind because rows are recycled, so the listener reads the position now
            // shown.
            ViewFinder.get(convertView,R.id.layout_LinContainer).setTag(position);
            return convertView;
        }
    }

    /**
     * Banner settings for this page: 16 dp padding on each side, a width 16 dp below the default,
     * and a bottom separator shown once an ad appears.
     */
    private class CpuAdConfig extends DefaultAdConfig {

        public CpuAdConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }

        /**
         * No action on click; refresh on click was turned off in startRefreshAndAds.
         */
        @Override
        public void onAdClicked(boolean isAdmob) {

        }
    }
}
