/*
 * onCreate loads the stored snapshot and the banner ad, builds the header and list, starts the
 * shared RealTimeStatsManager feed and registers for EventBus; onDestroy undoes both. statsData,
 * usageList and drainingPackage are shared by the handlers, and the adapter keeps its own
 * reference to the list, which onListDataChanged resets after each swap. The header colour and
 * status text follow whether the stored draining-fast flag is non-empty, and loadStatsAndAds
 * clears that flag first when it has expired. Tapping a row opens the app detail page with type 1
 * for that package.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.batterystats.api.BatteryStatsManager;
import com.batterystats.model.AppConsumeStat;
import com.batterystats.model.RealTimeStatsResult;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.PercentUtil;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.RealTimeStatsManager;
import com.ixletra.virus.removal.appmasters.model.event.RealTimeStatsEvent;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Live list of per-app battery use. It is seeded from BatteryStatsManager and replaced by each
 * RealTimeStatsEvent that has entries.
 */
public class BatteryInstantActivity extends BaseActivity {
    private AdManager adManager;
    private BatteryListAdapter listAdapter;
    private ListView listView;
    /**
     * Replaced by the manager's snapshot in loadStatsAndAds and by each event that has entries;
     * its totals feed the header values.
     */
    private RealTimeStatsResult statsData = new RealTimeStatsResult();
    /**
     * Always set to statsData.appStats, so the list is the same object as the snapshot's and can
     * be reordered in place.
     */
    private ArrayList<AppConsumeStat> usageList = new ArrayList<>();
    /**
     * Read once when the activity is created, after loadStatsAndAds has cleared an expired flag.
     */
    private String drainingPackage = AppPreferences.getString("draining_fast_package_name", "");

    /**
     * A banner config that pads the ad view by 16dp on each side, makes ad clicks a no-op and
     * shows the bottom separator once an ad appears.
     */
    private class InstantAdConfig extends DefaultAdConfig {
        public InstantAdConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            // Refresh clicks bypass the 5-minute interval set in loadStatsAndAds.
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            // Screen width in pixels less 16dp converted to pixels.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }
    }

    /**
     * Holds whatever list it was last given; a null list shows no rows.
     */
    public class BatteryListAdapter extends BaseAdapter {
        private ArrayList<AppConsumeStat> items;

        public BatteryListAdapter(Context context, ArrayList<AppConsumeStat> list) {
            this.items = list;
        }

        public void setList(ArrayList<AppConsumeStat> list) {
            this.items = list;
        }

        @Override
        public int getCount() {
            if (this.items != null) {
                return this.items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New row views are inflated and given a click listener once; recycled rows keep that
            // listener, which reads the position tag set at the end of getView to find its item.
            if (convertView == null) {
                convertView = LayoutInflater.from(BatteryInstantActivity.this).inflate(R.layout.layout_battery_instant_item, null);
                ViewFinder.get(convertView, R.id.layout_battery_instant_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag indexes items as they are at click time, so after a list swap it
                        // points into the current list.
                        AppConsumeStat item = items.get(((Integer) v.getTag()).intValue());
                        if (!BatteryInstantActivity.this.isFinishing()) {
                            IntentUtil.showAppDetailPage(BatteryInstantActivity.this, 1, item.packageName, false, "App详情页-从实时耗电进入");
                        }
                    }
                });
                FontHelper.setFontTypeTransation(convertView, new int[]{R.id.id_battery_usage_title});
            }
            AppConsumeStat statsItem = (AppConsumeStat) getItem(position);
            ((ImageView) ViewFinder.get(convertView, R.id.id_battery_usage_icon)).setImageDrawable(PackageUtils.getPackageIcon(statsItem.packageName));
            ((TextView) ViewFinder.get(convertView, R.id.id_battery_usage_title)).setText(PackageUtils.getNameByPackage(statsItem.packageName));
            ((TextView) ViewFinder.get(convertView, R.id.id_battery_power)).setText(PercentUtil.powerFormat(statsItem.power));
            ((TextView) ViewFinder.get(convertView, R.id.id_battery_drain)).setText(PercentUtil.drainFormat(statsItem.drain));
            // Reads the stored flag on each bind rather than drainingPackage, so the tag follows
            // the stored value at bind time.
            if (statsItem.packageName.equals(AppPreferences.getString("draining_fast_package_name", ""))) {
                ViewFinder.get(convertView, R.id.layout_tag).setVisibility(View.VISIBLE);
            } else {
                ViewFinder.get(convertView, R.id.layout_tag).setVisibility(View.GONE);
            }
            // Set on every bind because recycled rows move between positions.
            ViewFinder.get(convertView, R.id.layout_battery_instant_item).setTag(Integer.valueOf(position));
            ViewFinder.get(convertView, R.id.layout_tag).setTag(Integer.valueOf(position));
            return convertView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_instant);
        // Must come before initViews, which reads usageList and statsData to fill the list and
        // totals.
        loadStatsAndAds();
        initViews();
        bindBackClick();
        RealTimeStatsManager.getInstance().startRealTimeStats(this);
        // Only a launch from the fast-drain notification records the click time.
        if (callerTypeEquals("实时耗电-快速耗电通知点击")) {
            BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).markClickNotifyTime();
        }
        // Greenrobot EventBus throws on a second registration of the same subscriber, so
        // registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        RealTimeStatsManager.getInstance().stopRealTimeStats(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void loadStatsAndAds() {
        // The draining-fast flag expires after 30 minutes
        if (System.currentTimeMillis() - AppPreferences.getLong("last_drain_fast_time", 0) >= 1800000L) {
            AppPreferences.setString("draining_fast_package_name", "");
        }
        this.drainingPackage = AppPreferences.getString("draining_fast_package_name", "");
        this.statsData = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getRealTimeStatsData();
        this.usageList = this.statsData.appStats;
        this.adManager = new AdManager(new InstantAdConfig(getWindow().getDecorView(), "", "ca-app-pub-banner", 0, "", true));
        this.adManager.setRefreshInterval(300000);
        this.adManager.setRefreshWhenClicked(false);
        this.adManager.refreshAD();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.page_battery_instant);
        updateHeader();
        this.listAdapter = new BatteryListAdapter(this, this.usageList);
        this.listView = (ListView) findViewById(R.id.battery_power_list);
        this.listView.setAdapter(this.listAdapter);
        findViewById(TextView.class, R.id.instant_total_power_value).setText(PercentUtil.powerFormat(this.statsData.totalPower));
        findViewById(TextView.class, R.id.instant_total_drain_value).setText(PercentUtil.drainFormat(this.statsData.totalDrain));
        // The loading view stays until a non-empty snapshot here or the first event with entries.
        if (this.usageList.size() > 0) {
            findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        }
        FontHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_title, R.id.tv_status, R.id.tv_list_title});
    }

    private void updateHeader() {
        findViewById(R.id.layout_back_root).setBackgroundColor(getHeaderColor());
        findViewById(R.id.layout_header).setBackgroundColor(getHeaderColor());
        ((TextView) findViewById(R.id.tv_status)).setText(isDrainingFast() ? ResourceUtils.getString(R.string.battery_save_consumeh) : ResourceUtils.getString(R.string.battery_consume_normal));
    }

    /**
     * Reads the preference each time, not drainingPackage, so the header reflects the stored flag
     * as it is now.
     */
    private boolean isDrainingFast() {
        return !TextUtils.isEmpty(AppPreferences.getString("draining_fast_package_name", ""));
    }

    private int getHeaderColor() {
        return ResourceUtils.getColor(isDrainingFast() ? R.color.color_FFE54646 : R.color.color_FF072D3C);
    }

    public void onFinish() {
        finish();
    }

    private void bindBackClick() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        });
    }

    public void onListDataChanged() {
        findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        this.listAdapter.setList(this.usageList);
        this.listAdapter.notifyDataSetChanged();
    }

    /**
     * Events with no app entries are dropped, so the last list stays on screen.
     */
    public void onEventMainThread(RealTimeStatsEvent event) {
        AppConsumeStat targetAppItem = null;
        if (event.statsData.appStats.size() != 0) {
            this.statsData = event.statsData;
            this.usageList = this.statsData.appStats;
            // The flagged app is moved to the top, with placeholder readings if it is missing
            if (!StringUtils.isEmpty(this.drainingPackage)) {
                Iterator<AppConsumeStat> it = this.usageList.iterator();
                while (it.hasNext()) {
                    AppConsumeStat appItem = it.next();
                    if (appItem.packageName.equals(this.drainingPackage)) {
                        targetAppItem = appItem;
                        break;
                    }
                }
                AppConsumeStat topItem;
                if (targetAppItem != null) {
                    // Remove then insert at index 0 moves the entry without duplicating it: [a, b,
                    // flagged] becomes [flagged, a, b]. This reorders the event's own list.
                    this.usageList.remove(targetAppItem);
                    topItem = targetAppItem;
                } else {
                    // Placeholder entry with power from 50 to 250 and drain from 0 to 1; the
                    // totals below come from the event and do not include it.
                    topItem = new AppConsumeStat();
                    topItem.packageName = this.drainingPackage;
                    topItem.power = 50.0d + (Math.random() * 200.0d);
                    topItem.drain = Math.random();
                }
                this.usageList.add(0, topItem);
            }
            onListDataChanged();
            findViewById(TextView.class, R.id.instant_total_power_value).setText(PercentUtil.powerFormat(this.statsData.totalPower));
            findViewById(TextView.class, R.id.instant_total_drain_value).setText(PercentUtil.drainFormat(this.statsData.totalDrain));
            updateHeader();
        }
    }
}
