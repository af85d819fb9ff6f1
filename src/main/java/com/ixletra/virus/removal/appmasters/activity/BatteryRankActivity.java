/*
 * Shows a ranked list of apps by their share of battery use, with the time the stats were last
 * updated and a banner ad. onCreate does all the setup through applyLanguage. That step reads one
 * snapshot from BatteryStatsManager into rankItems, and RankAdapter then binds rows from that list
 * by position. onResume only re-notifies the adapter. The nested BannerAdConfig reaches back into
 * the activity for its adManager field and its separator view.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.batterystats.api.BatteryStatsManager;
import com.batterystats.model.AppConsumeStat;
import com.batterystats.model.StatsData;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.PercentUtil;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.view.CircleProgressBar;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 电池耗电排名页
 */
public class BatteryRankActivity extends BaseActivity {

    private ListView listView;
    private AdManager adManager;
    /**
     * Filled once in applyLanguage from the stats snapshot and never cleared or reloaded. Row
     * order is the order of statsData.appStats.
     */
    private ArrayList<AppConsumeStat> rankItems = new ArrayList<AppConsumeStat>();

    /**
     * Static, so every instance shares it. SimpleDateFormat keeps mutable state, and here it is
     * only called from applyLanguage during onCreate.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    private RankAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_rank);
        applyLanguage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created in onCreate, which runs before onResume, so it is set here.
        // Notifying re-binds every visible row from the same unchanged rankItems.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adManager = null;
    }

    /**
     * Needs the layout from setContentView, because every lookup below depends on it. It runs in
     * this order: title, list and adapter, then banner ad, then data and the update-time label.
     */
    private void applyLanguage() {
        View contentView = getWindow().getDecorView();
        findViewById(TextView.class, R.id.tv_title).setText(R.string.battery_use_rank);
        listView = findViewById(ListView.class, R.id.lv_battery_rank);
        adapter = new RankAdapter();
        listView.setAdapter(adapter);

        // The ad config is given the whole decor view as its container.
        DefaultAdConfig bannerAdConfig = new BannerAdConfig(contentView, "", "ca-app-pub-banner", 0, "", true);
        // The manager is built around the BannerAdConfig above, and its callbacks call back into
        // this activity.
        adManager = new AdManager(bannerAdConfig);
        // refreshAD is called only after the refresh interval and click behaviour are set, so the
        // first load already uses them.
        adManager.setRefreshInterval(300000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();

        // Takes a single snapshot of the stats. Nothing later in this class refreshes it.
        StatsData statsData = BatteryStatsManager
                .getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData();
        rankItems.addAll(statsData.appStats);

        // updateTime is read as epoch milliseconds and printed as month/day/year and 24-hour
        // hour:minute.
        String lastUpdateTime = dateFormat.format(new Date(statsData.updateTime));
        // The last_update_time string is a format pattern whose placeholder receives the formatted
        // time.
        findViewById(TextView.class, R.id.tv_update_time).setText(
                String.format(ResourceUtils.getString(R.string.last_update_time), lastUpdateTime));
        // The font change is applied only to the update-time label, not to the rest of the content
        // view.
        FontHelper.setFontTypeTransation(contentView, new int[] {R.id.tv_update_time});
    }

    /**
     * Binds rankItems by position, so the rank number shown is simply position + 1.
     */
    private class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rankItems.size();
        }

        @Override
        public Object getItem(int position) {
            return rankItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row gets its font set only at inflation. Recycled rows keep the font they
            // already have.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_battery_rank_item, null);
                FontHelper.setFontTypeTransation(convertView, new int[] {R.id.tv_app_name,
                        R.id.tv_battery_percent});
            }
            // Every color below is reset on every bind, because a recycled row from position 0 or
            // 1 would otherwise keep its red or orange tint. The percent text size goes back to
            // the layout's 13sp for the same reason.
            AppConsumeStat appItem = (AppConsumeStat) getItem(position);
            ((TextView) ViewFinder.get(convertView, R.id.tv_rank_num)).setText(position + 1 + "");
            ((TextView) ViewFinder.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils
                    .getColor(R.color.color_3D4E586A));
            ((ImageView) ViewFinder.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtils
                    .getPackageIcon(appItem.packageName));
            ((TextView) ViewFinder.get(convertView, R.id.tv_app_name)).setText(PackageUtils
                    .getNameByPackage(appItem.packageName));
            ((TextView) ViewFinder.get(convertView, R.id.tv_battery_percent)).setText(PercentUtil
                    .percentFormatPrecise(appItem.percent, 0));
            ((TextView) ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextSize(13);
            ((TextView) ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils
                    .getColor(R.color.text_third_level_color));
            ((CircleProgressBar) ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                    .setCirclePaintColor(ResourceUtils.getColor(R.color.text_third_level_color));
            ((CircleProgressBar) ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                    .setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            ((CircleProgressBar) ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                    .setProgress((int) (appItem.percent * 100));
            // The top row gets red tones. Its percent text grows to px2Dp(30) only when the
            // zero-decimal text is exactly "100%"; any other value keeps the 13 set above.
            if (position == 0) {
                if ((PercentUtil.percentFormatPrecise(appItem.percent, 0)).equals("100%")) {
                    ((TextView) ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextSize(ScreenUtils
                            .px2Dp(30));
                }
                ((TextView) ViewFinder.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils
                        .getColor(R.color.color_FFE54646));
                ((TextView) ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils
                        .getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCirclePaintColor(ResourceUtils.getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }
            // The second row gets orange tones on the percent and ring, and color_worst on the
            // rank number. Every row after it keeps the neutral colors set above.
            if (position == 1) {
                ((TextView) ViewFinder.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils
                        .getColor(R.color.color_worst));
                ((TextView) ViewFinder.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils
                        .getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCirclePaintColor(ResourceUtils.getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }
            return convertView;
        }
    }

    /**
     * Supplies the hooks DefaultAdConfig calls during the ad's lifecycle, tied to this activity's
     * views and ad manager.
     */
    private class BannerAdConfig extends DefaultAdConfig {

        public BannerAdConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            // A tap on the ad's refresh control forces a reload through the outer activity's
            // adManager.
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            // Reports an ad width 16dp smaller than the base class computes.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The separator above the ad stays in its layout state until an ad is actually shown.
            BatteryRankActivity.this.findViewById(R.id.ad_separator_top).setVisibility(View.VISIBLE);
        }

        /**
         * Clicks on the ad trigger no extra action here.
         */
        @Override
        public void onAdClicked(boolean isAppInstallAd) {
        }

        @Override
        public int getAdViewPaddingLeft() {
            // A 16dp inset on each side of the ad view.
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }
    }
}
