/*
 * Drives the main-page boost card: a memory wave with a boost button, a CPU temperature row,
 * battery saving and battery rank rows, realtime drain figures and network speed and name. A
 * fixed-rate UpdateDataTask calls updateData on a scheduler thread, which stores memory and
 * temperature readings in atomic fields and posts updateBoostView and updateTemperatureView to the
 * UI thread. onEventMainThread handlers push battery, network, speed and drain updates into the
 * views, two of them only after the user has scrolled the card. Timestamps in AppPreferences
 * decide, with a 30-minute window, whether each row shows its normal or its optimal state, and
 * clicks launch the matching activity after a short UI-thread delay. doInit must run before the
 * refresh methods, since they read views and fields that init sets.
 */
package com.ixletra.virus.removal.appmasters.mainpage.boost;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.batterystats.api.BatteryStatsManager;
import com.batterystats.model.AppConsumeStat;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.activity.BatteryInstantActivity;
import com.ixletra.virus.removal.appmasters.activity.BatteryRankActivity;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.CoolerActivity;
import com.ixletra.virus.removal.appmasters.activity.NetworkStatusActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.broadcast.NetworkStateReceiver;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.page.base.BasePage;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.BatteryUtils;
import com.ixletra.virus.removal.appmasters.helper.DimenConst;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.DeviceMemoryUtil;
import com.ixletra.virus.removal.appmasters.helper.NetworkTypeNames;
import com.ixletra.virus.removal.appmasters.helper.NetworkUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.PercentUtil;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.SpeedFormatter;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.helper.ToastUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.BatteryMonitor;
import com.ixletra.virus.removal.appmasters.manager.BatterySaveManager;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.MemoryCleaner;
import com.ixletra.virus.removal.appmasters.manager.NetSpeedManager;
import com.ixletra.virus.removal.appmasters.manager.RealTimeStatsManager;
import com.ixletra.virus.removal.appmasters.manager.ServerConfigManager;
import com.ixletra.virus.removal.appmasters.model.event.AppFileList;
import com.ixletra.virus.removal.appmasters.model.event.BatteryInfo;
import com.ixletra.virus.removal.appmasters.model.event.NetworkItem;
import com.ixletra.virus.removal.appmasters.model.event.RealTimeStatsEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.AppEntry;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;
import com.ixletra.virus.removal.appmasters.view.BoostColorProgressBar;
import com.ixletra.virus.removal.appmasters.view.CircleProgressBar;
import com.ixletra.virus.removal.appmasters.view.MainPageScrollView;
import com.ixletra.virus.removal.appmasters.view.wave.WaveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Page that builds the boost card inside a MainPageScrollView, receives its scroll callbacks and
 * handles clicks on its rows; while visible, the instance itself is registered with
 * RealTimeStatsManager.
 */
public class BoostCardPage extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {
    /**
     * Memory-use percentage at or above which the wave and button turn red, unless a boost ran in
     * the last 30 minutes; it is public, static and non-final, so a change applies to every
     * instance.
     */
    public static  int                      boostThreshold    = 60;
    private        UpdateDataTask           updateTask;
    private        WaveView                 waveView;
    private        AdManager                adManager;
    /**
     * Apps the boost screen may clean, refilled on a worker thread in pageOnResume and cloned for
     * BoostResultActivity; every access synchronizes on the list itself.
     */
    private        ArrayList<TaskInfo>      canCleanList      = new ArrayList<>();
    private        BoostColorProgressBar    batteryProgress;
    /**
     * Apps offered for battery saving, filled on a worker thread by getBatterySaveCountText and
     * cloned for BatterySaveActivity; both places lock on the list.
     */
    private        ArrayList<TaskInfo>      batterySaveList   = new ArrayList<>();
    private        BoostColorProgressBar    batteryBestProgress;
    private        TextView                 cpuTempDesc;
    /**
     * Width in pixels applied to the CPU temperature description once recorded; zero means none
     * has been recorded and the layout width is left alone.
     */
    private        int                      tempTextWidth;
    private        ViewGroup                cardRoot;
    private        BoostColorProgressBar    temperatureProgress;
    private        BoostColorProgressBar    temperatureBestProgress;
    /**
     * Latest temperature shown, written on the scheduler thread by updateData and read on the UI
     * thread, hence atomic; the AtomicInteger object itself is put into the cooler intent.
     */
    private        AtomicInteger            temperature       = new AtomicInteger(0);
    private        TextView                 downSpeedText;
    private        TextView                 upSpeedText;
    private        TextView                 networkNameText;
    private        ArrayList                speedList;
    /**
     * Set by onScroll after a user scroll with state 4 and cleared with state 3; while set, the
     * wave is hidden, speed and realtime drain events update the views, and becomeVisible reloads
     * the ad.
     */
    private        boolean                  isScrolled        = false;
    private        long                     downSpeed;
    private        long                     upSpeed;
    /**
     * Guards showAllAnim so its animations start only once; only pageOnResume clears it, and only
     * when the boost_show_main_anim preference is true.
     */
    private        AtomicBoolean            animating         = new AtomicBoolean(false);
    /**
     * Set true by showAllAnim and false by pageOnResume's replay branch; updateBoostView writes
     * the percent text and displayProgress only while it is true.
     */
    private        AtomicBoolean            percentVisible    = new AtomicBoolean(false);
    /**
     * Percentage the wave last settled on; showAllAnim animates from it to boostPercent, so
     * pageOnResume setting it to 100 makes the replay start from a full wave.
     */
    private        AtomicInteger            displayProgress   = new AtomicInteger(0);
    /**
     * Total and used memory in whatever units DeviceMemoryUtil returns, written by updateData off
     * the UI thread and read by updateBoostView on it.
     */
    private        AtomicLong               totalMemory       = new AtomicLong(0);
    private        AtomicLong               usedMemory        = new AtomicLong(0);
    /**
     * Cap read from AppPreferences on each update; when non-zero the shown memory percent is held
     * at or just above it.
     */
    private        AtomicInteger            keepBoostPromotion= new AtomicInteger(0);
    /**
     * Memory percentage computed by updateBoostView, the end value of the wave and percent
     * animations.
     */
    private        AtomicInteger            boostPercent      = new AtomicInteger(0);
    private        MainPageScrollView       scrollView;
    private        BroadcastReceiver        networkReceiver;
    /**
     * Set by BoostAdConfig.onAdShow; becomeVisible reloads the ad only while this is false or the
     * card is scrolled.
     */
    private        boolean                  adShown;

    public BoostCardPage(Activity activity, int cardType, boolean visible) {
        super(activity, cardType, visible);
    }

    @Override
    protected void doInit() {
        // init inflates the card and starts the periodic update before clicks are bound and the
        // connectivity receiver is registered.
        init();
        setupLifecycle();
        registerNetWorkStateChangeReceiver();
    }

    /**
     * Registers a NetworkStateReceiver on the host activity for connectivity changes and keeps it
     * in networkReceiver so onDestroy can unregister it.
     */
    public void registerNetWorkStateChangeReceiver() {
        networkReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activityRef.get().registerReceiver(networkReceiver, filter);
    }

    /**
     * Builds the card views, seeds them with current battery, network and placeholder memory
     * values, starts the 2-second update task once per instance and then sets the font on the
     * listed text views.
     */
    public void init() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);

        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(
                R.layout.layout_boost_card_root, null);
        // The stub's height comes from DimenConst and the wrapper gets a minimum height before the
        // content is handed to the scroll view.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        lp.height = DimenConst.stubHeight;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(lp);
        cardRoot.findViewById(R.id.layout_cardview_wrapper).setMinimumHeight(DimenConst.cardMinHeight);
        // 加载cardRoot到ScrollView
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Pairs each placeholder id inside the scrolled content with the matching page view (the
        // wave and the memory button) and gives the map to the scroll view through bindStubAction.
        HashMap<Integer, View> bindStubs = new HashMap<Integer, View>() {{
            put(R.id.layout_wave_stub, findViewById(R.id.view_wave));
            put(R.id.tv_memory_desc_stub, findViewById(R.id.tv_memory_desc));
        }};
        scrollView.bindStubAction(bindStubs);
        scrollView.setVerticalScrollBarEnabled(false);
        waveView = findViewById(WaveView.class, R.id.view_wave);
        // Starts the wave in the visible state right away; becomeInVisible and onScroll switch it
        // to GONE later.
        waveView.onVisibleChanged(View.VISIBLE);
        TextView memoryText = findViewById(TextView.class, R.id.tv_memory_percent);
        // Shows a formatted zero until the first update animates the real percentage in.
        memoryText.setText(formatPercent(0));
        temperatureProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_temperature_progressbar);
        // The temperature bar gets 60 as its first level, the same value above which
        // updateTemperatureView turns the temperature red.
        temperatureProgress.setFirstLevel(60);
        temperatureProgress.setFirstProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));
        temperatureProgress.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));

        temperatureBestProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_temperature_progressbar_best);
        temperatureBestProgress.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));
        cpuTempDesc = (TextView) cardRoot.findViewById(R.id.tv_cpu_temp_des);
        batteryProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_battery_progressbar);
        batteryProgress.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7AFFFFFF));
        // Both battery bars start from BatteryMonitor's current available percentage; later
        // BatteryInfo events replace it.
        batteryProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
        batteryBestProgress = (BoostColorProgressBar) cardRoot.findViewById(R.id.view_battery_progressbar_best);
        batteryBestProgress.setSecondProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));
        batteryBestProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
        downSpeedText = (TextView) cardRoot.findViewById(R.id.down_network_speed_txt);
        upSpeedText = (TextView) cardRoot.findViewById(R.id.up_network_speed_txt);
        networkNameText = (TextView) cardRoot.findViewById(R.id.tv_network_name);

        // These run on the UI thread during init; refreshBatteryCard and loadNetworkSpeed move
        // their slow parts to worker threads and post only the text back.
        refreshBatteryCard();
        refreshPlaceholder();
        loadNetworkSpeed();
        refreshBatteryRankCard();

        // The null check keeps init from creating a second task; the first run has zero delay and
        // later runs come every 2000 ms.
        if (updateTask == null) {
            updateTask = new UpdateDataTask();
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000, updateTask);
        }

        // Creates the ad only if remote config enables it and the page is visible; otherwise
        // becomeVisible tries again later.
        loadBoostAd();

        FontHelper.setFontTypeTransation(getView(),
                new int[]{
                        R.id.tv_app_num,
                        R.id.tv_cpu_temp, R.id.tv_memory_percent,
                        R.id.tv_memory_desc,
                        R.id.tv_app_des,
                        R.id.tv_ram_des,
                        R.id.tv_cpu_temp_des,
                        R.id.down_network_speed_txt,
                        R.id.up_network_speed_txt,
                        R.id.tv_network_name,
                        R.id.tv_instant_battery_title,
                        R.id.tv_boost_power,
                        R.id.tv_boost_drain,
                        R.id.tv_boost_instant_battery_check,
                        R.id.tv_realtime_power,
                        R.id.tv_realtime_drain,
                        R.id.tv_battery_usage_rank,
                        R.id.tv_battery_rank_app_name_0,
                        R.id.tv_battery_rank_app_name_1,
                        R.id.tv_battery_rank_app_name_2,
                        R.id.tv_battery_rank_app_percent_0,
                        R.id.tv_battery_rank_app_percent_1,
                        R.id.tv_battery_rank_app_percent_2,
                        R.id.tv_battery_rank_view_more,
                        R.id.tv_network_security,
                        R.id.tv_network_security_more,
                        R.id.tv_network_name_title,
                });
    }

    private void setupLifecycle() {
        // Binds this page as click listener for the seven clickable rows and views, all of which
        // onClick handles by id.
        bindClicks(new int[]{R.id.layout_cpu_cooler, R.id.layout_battery_save, R.id.layout_network_security, R.id.view_wave, R.id.tv_memory_desc, R.id.layout_draining_battery, R.id.layout_boost_card_battery_usage_rank}, this);
    }

    private void loadBoostAd() {
        // Creates at most one AdManager per page, set to refresh when clicked, and requests the
        // first load at once.
        if (adManager == null && ServerConfigManager.getInstance().isMainBoostAdEnable() && visible) {
            BoostAdConfig boostAdConfig = new BoostAdConfig(getView(), "", "ca-app-pub-banner", 2, "", false);
            adManager = new AdManager(boostAdConfig);
            adManager.setRefreshWhenClicked(true);
            adManager.refreshAD();
        }
    }


    /**
     * On becoming visible, realtime stats start for this page; if init has run, the ad is reloaded
     * when not yet shown or when scrolled, the wave resumes only when not scrolled, and the
     * battery and temperature rows are redrawn before the update task is scheduled again.
     */
    @Override
    public void becomeVisible() {
        super.becomeVisible();
        RealTimeStatsManager.getInstance().startRealTimeStats(this);
        if (didInit()) {
            if (!adShown || isScrolled) {
                loadBoostAd();
                if (adManager != null) {
                    adManager.refreshAD();
                }

            }
            if (!isScrolled) {
                waveView.onVisibleChanged(View.VISIBLE);
            }
            refreshBatteryCard();
            updateTemperatureView();
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000, updateTask);
        }
    }


    /**
     * Undoes becomeVisible: stops realtime stats, hides the wave and removes the periodic task, so
     * no updateData runs while the page is hidden.
     */
    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        RealTimeStatsManager.getInstance().stopRealTimeStats(this);
        if (didInit()) {
            waveView.onVisibleChanged(View.GONE);
            TaskScheduler.removeScheduledTask(updateTask);
        }
    }

    /**
     * Refreshes the cleanable list on a worker thread, then, when boost_show_main_anim is set,
     * resets the card to a full red wave so showAllAnim replays the drop from 100 to the current
     * percentage.
     */
    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ArrayList<TaskInfo> cleanList = MemoryCleaner.getInstance()
                            .getCanCleanList(true, true);
                    // The list is replaced under its lock so startBoostActivity never clones it
                    // half-filled.
                    synchronized (canCleanList) {
                        canCleanList.clear();
                        canCleanList.addAll(cleanList);
                    }
                }
            });
            if (didInit()) {
                if (AppPreferences.getBoolean("boost_show_main_anim", false)) {
                    displayProgress.set(100);
                    waveView.setProgress(displayProgress.get());
                    waveView.setAboveWaveColor(ResourceUtils
                            .getColor(R.color.color_FFE54646));
                    waveView.setBelowWaveColor(ResourceUtils
                            .getColor(R.color.color_FF4C323B));
                    TextView btn = findViewById(TextView.class,
                            R.id.tv_memory_desc);
                    btn.setBackgroundResource(R.drawable.btn_red_selector_round100dp);
                    // Clearing animating lets showAllAnim below run again: with boostPercent at
                    // 45, the wave and text animate from 100 down to 45, the flag is cleared, and
                    // button and wave fade from red to green over 3 seconds.
                    animating.set(false);
                    percentVisible.set(false);
                    TextView percentText = findViewById(TextView.class,
                            R.id.tv_memory_percent);
                    percentText.setText(formatPercent(displayProgress.get()));
                }
                refreshBatteryCard();
                updateTemperatureView();
                refreshPlaceholder();
                refreshBatteryRankCard();
                showAllAnim();
            }
        }
    }

    /**
     * Stops the periodic task and unregisters the receiver; nulling the field keeps a second
     * onDestroy from unregistering it again, which Android rejects with an
     * IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TaskScheduler.removeScheduledTask(updateTask);
        if (networkReceiver != null) {
            activityRef.get().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_battery_save:
                // The lock makes the clone see a complete list while a worker thread may be
                // refilling it in getBatterySaveCountText; the activity starts 150 ms later on the
                // UI thread.
                synchronized (batterySaveList) {
                    final Intent intent = IntentUtil.createActivityStartIntent(
                            activityRef.get(), BatterySaveActivity.class);
                    intent.putExtra("parent_type", "省电页面-首页按钮");
                    intent.putExtra("app_list", (ArrayList<TaskInfo>) batterySaveList.clone());
                    TaskScheduler.scheduleTaskOnUiThread(150,
                            new Runnable() {

                                @Override
                                public void run() {
                                    activityRef.get().startActivity(intent);
                                }
                            });
                }
                break;
            case R.id.layout_cpu_cooler:
                startCoolerActivity();
                break;
            // The drain and rank rows start their activities 200 ms after the click, on the UI
            // thread.
            case R.id.layout_draining_battery:
                final Intent instantIntent = IntentUtil.createActivityStartIntent(
                        activityRef.get(), BatteryInstantActivity.class);
                instantIntent.putExtra("parent_type", "实时耗电-主页");
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {

                    @Override
                    public void run() {
                        activityRef.get().startActivity(instantIntent);
                    }
                });
                break;
            case R.id.layout_boost_card_battery_usage_rank:
                final Intent rankIntent = IntentUtil.createActivityStartIntent(
                        activityRef.get(), BatteryRankActivity.class);
                rankIntent.putExtra("parent_type", "耗电排行-主页");
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {

                    @Override
                    public void run() {
                        activityRef.get().startActivity(rankIntent);
                    }
                });
                break;
            case R.id.layout_network_security:
                startNetworkSecurityActivity();
                break;
            // Both the wave and the memory button open the boost screen.
            case R.id.view_wave:
            case R.id.tv_memory_desc:
                startBoostActivity();
                break;
        }
    }

    /**
     * Without a connection only a long toast is shown; otherwise the current network name text is
     * passed along and NetworkStatusActivity starts after 200 ms.
     */
    private void startNetworkSecurityActivity() {
        if (!NetworkUtil.isConnected(activityRef.get())) {
            ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
        } else {
            Intent i = IntentUtil.createActivityStartIntent(activityRef.get(),
                    NetworkStatusActivity.class);
            i.putExtra("network_currnet_status", networkNameText.getText());
            i.putExtra("parent_type", "实时网速-从主页卡片进入");
            i.putExtra("back_to_main", true);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(i);
                }
            });
        }
    }

    private void refreshPlaceholder() {
    }

    private void refreshBatteryCard() {
        // The normal row shows when the last battery save is more than 30 minutes old or never
        // happened, since a stored 0 makes the difference the whole current time; otherwise the
        // optimal row shows, matching isOptimalForBatterySave.
        if (System.currentTimeMillis() - AppPreferences.getLong("last_battery_save", 0L) > 30 * 60 * 1000) {
            cardRoot.findViewById(R.id.layout_boost_battery_best).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.VISIBLE);
            // The count may query BatterySaveManager, so it is computed on a worker thread and
            // only the text is set on the UI thread.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    final String text = getBatterySaveCountText();
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(TextView.class, R.id.tv_app_num)
                                    .setText(text);
                        }
                    });
                }
            });
        } else {
            cardRoot.findViewById(R.id.layout_boost_battery_best).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.GONE);
        }
    }

    /**
     * Counts apps to save: with an empty BatterySaveManager cache and no save in the last 30
     * minutes, the manager's clean list is copied into batterySaveList and counted; a non-empty
     * cache gives its size; otherwise the count stays 0.
     */
    private String getBatterySaveCountText() {
        int saveCount = 0;
        if (BatterySaveManager.cachedApps.size() == 0 && System.currentTimeMillis() - AppPreferences.getLong("last_battery_save", 0L) > 30 * 60 * 1000) {
            List<TaskInfo> batterySaveCacheList = BatterySaveManager.getInstance().getCleanList();
            synchronized (batterySaveList) {
                batterySaveList.clear();
                batterySaveList.addAll(batterySaveCacheList);
            }
            saveCount = batterySaveList.size();
        } else if (BatterySaveManager.cachedApps.size() != 0) {
            saveCount = BatterySaveManager.cachedApps.size();
        }
        // Returns the count formatted for the locale; zero gives the formatted zero.
        return saveCount > 0 ? FormatUtils.formatLocaleInteger(saveCount) : FormatUtils.formatLocaleInteger(0);
    }


    /**
     * Gets the per-app speed list off the UI thread, then sums its download and upload speeds on
     * the UI thread; for example entries of 100 and 250 downloaded give a total of 350, formatted
     * in green.
     */
    private void loadNetworkSpeed() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AppEntry> showList = NetSpeedManager.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The totals are reset before summing, because the fields may still hold
                        // totals from an earlier AppFileList event.
                        downSpeed = 0;
                        upSpeed = 0;
                        for (AppEntry item : showList) {
                            downSpeed += item.downSpeed;
                            upSpeed += item.upSpeed;
                        }
                        downSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(downSpeed, R.color.color_7A00C858));
                        upSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(upSpeed, R.color.color_7A00C858));
                    }
                });
            }
        });
    }

    /**
     * Opens the boost screen with a clone of canCleanList after 200 ms in both branches; only when
     * the last boost is over 30 minutes old does it also check whether to clear the installed-app
     * cache.
     */
    public void startBoostActivity() {
        long lastBoostTime = AppPreferences.getLong("last_boost_time", 0L);
        long duration = System.currentTimeMillis() - lastBoostTime;
        if (duration > 30 * 60 * 1000) {
            final Intent boostIntent = IntentUtil.createActivityStartIntent(
                    activityRef.get(), BoostResultActivity.class);
            boostIntent.putExtra("parent_type", "加速页面-主页");
            synchronized (canCleanList) {
                // A clone is handed over, as in the other branch, because putExtra with a
                // Serializable may not copy it right away and the list is refilled on refresh.
                boostIntent.putExtra("intent_data", (ArrayList<TaskInfo>) canCleanList.clone());
            }
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {

                @Override
                public void run() {
                    activityRef.get().startActivity(boostIntent);
                }
            });
            // A stored 0 means no boost yet, so the cache is kept; a boost 90 minutes ago gives
            // 5,400,000 ms, above the 3,600,000 ms limit, and clears it.
            if (lastBoostTime != 0L && duration > 60 * 60 * 1000) {
                // current time is more than one hour after last boost
                AppPreferences.installedAppCache.clear();
            }
        } else {
            final Intent boostIntent = IntentUtil.createActivityStartIntent(
                    activityRef.get(), BoostResultActivity.class);
            boostIntent.putExtra("parent_type", "加速页面-主页");
            synchronized (canCleanList) {
                boostIntent.putExtra("intent_data",
                        (ArrayList<TaskInfo>) canCleanList.clone());
            }
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {

                @Override
                public void run() {
                    activityRef.get().startActivity(boostIntent);
                }
            });
        }
    }

    /**
     * Same pattern as startBoostActivity for the cooler screen: both branches launch it after 200
     * ms with the temperature, and the recent-app cache is cleared only when a cooling happened
     * before and over an hour ago.
     */
    public void startCoolerActivity() {
        long lastCoolerTime = AppPreferences.getLong("last_cooler_time", 0L);
        long duration = System.currentTimeMillis() - lastCoolerTime;
        if (duration > 30 * 60 * 1000) {
            final Intent coolIntent = IntentUtil.createActivityStartIntent(
                    activityRef.get(), CoolerActivity.class);
            coolIntent.putExtra("parent_type", "降温页面-主页");
            // AtomicInteger is a Number and so Serializable, which makes this the Serializable
            // overload of putExtra.
            coolIntent.putExtra("org_temperature", temperature);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {

                @Override
                public void run() {
                    activityRef.get().startActivity(coolIntent);
                }
            });
            if (lastCoolerTime != 0L && duration > 60 * 60 * 1000) {
                AppPreferences.recentAppCache.clear();
            }
        } else {
            final Intent coolIntent = IntentUtil.createActivityStartIntent(
                    activityRef.get(), CoolerActivity.class);
            coolIntent.putExtra("parent_type", "降温页面-主页");
            coolIntent.putExtra("org_temperature", temperature);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {

                @Override
                public void run() {
                    activityRef.get().startActivity(coolIntent);
                }
            });
        }
    }

    /**
     * Runs on the scheduler thread every 2 seconds: it reads memory and temperature into the
     * atomic fields, then posts both view updates to the UI thread so no view is touched here.
     */
    public void updateData() {
        totalMemory.set(DeviceMemoryUtil.total());
        long availableMemory = DeviceMemoryUtil.available();
        // Used memory is total minus available, e.g. 4,000 total and 1,000 available give 3,000 in
        // the same units.
        usedMemory.set(totalMemory.get() - availableMemory);
        keepBoostPromotion.set(AppPreferences.getKeepBoostPromotion());
        final int rawTemperature = BatteryUtils.getDeviceTemperature(activityRef.get());
        final int keepTemperature = AppPreferences.getKeepTemperature();
        int tempResult = rawTemperature;
        // A non-zero kept temperature caps the reading and adds 0, 1 or 2, since Math.random() * 3
        // truncates to one of those: raw 45 with kept 38 gives 38 to 40; a kept value of 0 leaves
        // the raw reading.
        if (keepTemperature != 0) {
            tempResult = Math.min(rawTemperature, keepTemperature)
                    + (int) (Math.random() * 3);
        }
        temperature.set(tempResult);
        TaskScheduler.runOnUiThread(new Runnable() {
            public void run() {
                updateBoostView();
                updateTemperatureView();
            }
        });
    }

    /**
     * Computes the memory percentage, colors the wave and button red or green, starts the first
     * animation and sets both button texts; optimal means a boost ran less than 30 minutes ago.
     */
    public void updateBoostView() {
        long lastBoostTime = AppPreferences.getLong("last_boost_time", 0L);
        boolean optimal = System.currentTimeMillis() - lastBoostTime < 30 * 60 * 1000;
        // A total of 0 skips the division and the wave update, but the button texts below are
        // still set.
        if (totalMemory.get() != 0L) {
            // The product is taken in long before dividing, then truncated: 3,000 used of 4,000
            // gives 75.
            boostPercent.set((int) (usedMemory.get() * 100 / totalMemory.get()));

            // With a non-zero promotion cap the percent becomes the smaller value plus 0 or 1; 75
            // with a cap of 40 gives 40 or 41, under the default threshold of 60, so the card
            // shows green.
            if (keepBoostPromotion.get() != 0) {
                boostPercent.set(Math.min(boostPercent.get(), keepBoostPromotion.get())
                        + (int) (Math.random() * 2));


            }
            waveView.setProgress(boostPercent.get());
            // Red needs both a percent at or above boostThreshold and no boost in the last 30
            // minutes; 75 with a boost 10 minutes ago stays green.
            if (boostPercent.get() >= boostThreshold && !optimal) {
                waveView.setAboveWaveColor(ResourceUtils.getColor(R.color.color_FFE54646));
                waveView.setBelowWaveColor(ResourceUtils.getColor(R.color.color_FF4C323B));
                TextView btn = findViewById(TextView.class,
                        R.id.tv_memory_desc);
                btn.setBackgroundResource(R.drawable.btn_red_selector_round100dp);
            } else {
                waveView.setAboveWaveColor(ResourceUtils.getColor(R.color.color_FF17E269));
                waveView.setBelowWaveColor(ResourceUtils.getColor(R.color.color_3217E269));
                TextView btn = findViewById(TextView.class,
                        R.id.tv_memory_desc);
                btn.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            }
            // Starts the animation on the first update only, since showAllAnim does nothing while
            // animating is set.
            showAllAnim();
            TextView percentText = findViewById(TextView.class,
                    R.id.tv_memory_percent);
            if (percentVisible.get()) {
                percentText.setText(formatPercent(boostPercent.get()));
            }
            if (percentVisible.get()) {
                displayProgress.set(boostPercent.get());
            }
        }
        TextView des = findViewById(TextView.class,
                R.id.tv_memory_desc);
        // The visible button and its stub copy in the scrolled content always carry the same text.
        des.setText(optimal ? ResourceUtils.getString(R.string.optimal)
                : ResourceUtils.getString(R.string.boost_do_boost));
        TextView desStub = findViewById(TextView.class, R.id.tv_memory_desc_stub);
        desStub.setText(optimal ? ResourceUtils.getString(R.string.optimal)
                : ResourceUtils.getString(R.string.boost_do_boost));
    }

    /**
     * On its first call, or after pageOnResume clears animating, animates the text and wave from
     * displayProgress to boostPercent over one second; the one-shot preference flag also plays the
     * button transition and the red-to-green wave color fade, and is cleared so that replay
     * happens once.
     */
    public void showAllAnim() {
        if (!animating.get()) {
            animating.set(true);
            percentVisible.set(true);
            animateMemoryPercent(displayProgress.get(), boostPercent.get());
            animateProgress(displayProgress.get(), boostPercent.get());
            if (AppPreferences.getBoolean("boost_show_main_anim", false)) {
                AppPreferences.setBoolean("boost_show_main_anim", false);
                playButtonTransition();
                animateButtonColor();
            }
        }
    }

    /**
     * Shows the temperature in the number and description views, moves both temperature bars and
     * picks the normal or optimal row from the last cooling time, with the same 30-minute window
     * as the other rows.
     */
    public void updateTemperatureView() {
        TextView cpuTemp = findViewById(TextView.class, R.id.tv_cpu_temp);
        cpuTemp.setText(FormatUtils.formatLocaleInteger(temperature.get()));
        TextView cpuTempDes = findViewById(TextView.class,
                R.id.tv_cpu_temp_des);
        cpuTempDes.setText(FormatUtils.formatLocaleInteger(temperature.get())
                + "\u2103");
        TextView cpuTempDesReal = findViewById(TextView.class,
                R.id.tv_cpu_temp_des);
        // Pin the description width to its measured size
        if (findViewById(TextView.class, R.id.tv_cpu_temp_des).getWidth() == 0
                && cpuTempDesReal.getWidth() > ScreenUtils.dp2Px(24)) {
            cpuTempDesReal.measure(View.MeasureSpec.makeMeasureSpec(cpuTempDesReal.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
            tempTextWidth = cpuTempDesReal.getWidth();
        }
        // Applies the recorded width to the description's LinearLayout params; while tempTextWidth
        // is 0 the params stay as inflated.
        if (tempTextWidth != 0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) cpuTempDesc.getLayoutParams();
            lp.width = tempTextWidth;
            cpuTempDesc.setLayoutParams(lp);
        }

        temperatureProgress.setProgress(temperature.get());
        temperatureBestProgress.setProgress(temperature.get());
        long lastCoolerTime = AppPreferences.getLong("last_cooler_time", 0L);
        long duration = System.currentTimeMillis() - lastCoolerTime;
        if (duration > 30 * 60 * 1000) {
            cardRoot.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.VISIBLE);
            // Above 60 the number, icons and label turn red; 60 and below stay yellow, so 61 is
            // red and 60 is yellow.
            if (temperature.get() > 60) {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(
                        ResourceUtils.getColor(R.color.color_FFE54646));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg)
                        .setBackgroundResource(R.drawable.ico_boost_temp_red);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg)
                        .setBackgroundResource(R.drawable.ico_boost_red_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtils
                        .getColor(R.color.color_FFE54646));
            } else {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(
                        ResourceUtils.getColor(R.color.color_E0FFB446));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg)
                        .setBackgroundResource(R.drawable.ico_boost_temp_yellow);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg)
                        .setBackgroundResource(R.drawable.ico_boost_yellow_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtils
                        .getColor(R.color.color_E0FFB446));
            }
        } else {
            cardRoot.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.GONE);
        }
    }

    /**
     * Fades the upper wave color from red to green over 3 seconds, interpolating each ARGB
     * channel.
     */
    private void animateButtonColor() {
        int color1 = ResourceUtils.getColor(R.color.color_FFE54646);
        int color2 = ResourceUtils.getColor(R.color.color_FF17E269);
        ValueAnimator buttonColorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), color1, color2);
        buttonColorAnim.setDuration(3000);
        buttonColorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int color = (Integer) valueAnimator.getAnimatedValue();
                waveView.setAboveWaveColor(color);
            }
        });
        buttonColorAnim.start();
    }

    /**
     * FloatEvaluator takes the boxed int endpoints as Numbers and yields Floats, truncated for
     * setProgress; from 100 to 45 over 1000 ms, an interpolated fraction of 0.5 gives 72.5 and
     * sets 72.
     */
    private void animateProgress(int startProgress, int endProgress) {
        ValueAnimator progressAnim = ValueAnimator.ofObject(new FloatEvaluator(),
                startProgress, endProgress);
        progressAnim.setDuration(1000);
        progressAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float i = (Float) valueAnimator.getAnimatedValue();
                waveView.setProgress((int) i);
            }
        });
        progressAnim.start();
    }

    /**
     * ofInt yields Integer frames, each formatted by formatPercent into the percent text for 1000
     * ms.
     */
    private void animateMemoryPercent(int startPercent, int endPercent) {
        ValueAnimator percentAnim = ValueAnimator.ofInt(startPercent, endPercent);
        percentAnim.setDuration(1000);
        percentAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                TextView percentText = findViewById(TextView.class,
                        R.id.tv_memory_percent);
                percentText.setText(formatPercent((Integer) valueAnimator
                        .getAnimatedValue()));
            }
        });
        percentAnim.start();
    }

    /**
     * The JELLY_BEAN check uses setBackground where it exists and the deprecated
     * setBackgroundDrawable before it; the transition then crossfades over 3000 ms.
     */
    @SuppressWarnings("deprecation")
    private void playButtonTransition() {
        TransitionDrawable drawable = (TransitionDrawable) ResourceUtils
                .getDrawable(R.transition.boost_btn_bg_transition);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            findViewById(TextView.class, R.id.tv_memory_desc)
                    .setBackgroundDrawable(drawable);
        } else {
            findViewById(TextView.class, R.id.tv_memory_desc).setBackground(
                    drawable);
        }

        drawable.startTransition(3000);
    }

    /**
     * Fills the format_percent string resource with the locale-formatted number.
     */
    private String formatPercent(int percent) {
        String formatPercent = ResourceUtils.getString(R.string.format_percent);
        return String.format(formatPercent,
                FormatUtils.formatLocaleInteger(percent));
    }

    /**
     * True when the last battery save is at most 30 minutes old: 20 minutes ago gives 1,200,000
     * ms, within 1,800,000; a stored 0 makes it false.
     */
    public static boolean isOptimalForBatterySave() {
        return System.currentTimeMillis() - AppPreferences.getLong("last_battery_save", 0L) <= 30 * 60 * 1000;
    }

    /**
     * Same check for cooling, using last_cooler_time.
     */
    public static boolean isOptimalForCpuCooler() {
        return System.currentTimeMillis() - AppPreferences.getLong("last_cooler_time", 0L) <= 30 * 60 * 1000;
    }

    /**
     * Battery events update both bars whenever init has run, visible or not.
     */
    public void onEventMainThread(BatteryInfo batteryInfo) {
        int batteryPercent = batteryInfo.batteryPercent();
        if (didInit()) {
            batteryProgress.setProgress(batteryPercent);
            batteryBestProgress.setProgress(batteryPercent);
        }
    }

    /**
     * Speed events take effect only while the page is visible and scrolled; they replace speedList
     * with a copy of the items and show the event's own totals instead of summing.
     */
    public void onEventMainThread(AppFileList appFileList) {
        if (didInit() && visible) {
            if (isScrolled) {
                Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + appFileList.totalUpSpeed + " " + appFileList.totalDownSpeed);
                speedList = (ArrayList) appFileList.items.clone();
                downSpeed = appFileList.totalDownSpeed;
                upSpeed = appFileList.totalUpSpeed;
                downSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(downSpeed, R.color.color_7A00C858));
                upSpeedText.setText(" " + SpeedFormatter.speedToStringForColor(upSpeed, R.color.color_7A00C858));
            }
        }
    }


    /**
     * Sets the network name from the event's connect type: connected shows a failure text if its
     * info reports no connection, the Wi-Fi title for TYPE_WIFI, else the type name; default looks
     * the type up in NetworkTypeNames and falls back to the disconnected text; other types leave
     * the text as it is.
     */
    public void onEventMainThread(NetworkItem networkItem) {
        if (didInit()) {
            switch (networkItem.getNetworkConnectType()) {
                case "connected":
                    if (!networkItem.getInfo().isConnected()) {
                        networkNameText.setText(ResourceUtils.getString(R.string.connect_fail_network));
                        break;
                    } else if (networkItem.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                        networkNameText.setText(networkItem.getTitle());
                        break;
                    }
                    networkNameText.setText(NetworkUtil.getNetWorkTypeName(activityRef.get(), networkItem.getNetworkType()));
                    break;
                case "scaning":
                    networkNameText.setText(ResourceUtils.getString(R.string.scanning));
                    break;
                case "connecting":
                    networkNameText.setText(ResourceUtils.getString(R.string.connect_network));
                    break;
                case "default":
                    if (NetworkTypeNames.typeNames.containsKey(networkItem.getNetworkType())) {
                        networkNameText.setText(NetworkTypeNames.typeNames.get(networkItem
                                .getNetworkType()));
                    } else
                        networkNameText.setText(R.string.network_disconnect);
                    break;
            }

        }
    }

    /**
     * Realtime stats apply only while visible and scrolled. A fast-drain mark older than 30
     * minutes, or never set, is cleared first, so the title shows the plain page text unless a
     * package was marked within 30 minutes, which shows the harmful-app tip with a count of 1.
     */
    public void onEventMainThread(RealTimeStatsEvent event) {
        if (didInit() && visible) {
            if (isScrolled) {
                long lastFastTime = AppPreferences.getLong("last_drain_fast_time", 0L);
                long time = System.currentTimeMillis() - lastFastTime;
                if (time >= 30 * 60 * 1000) {
                    AppPreferences.setString("draining_fast_package_name", "");
                    AppPreferences.setLong("last_drain_fast_time", 0L);
                }
                String packageName = AppPreferences.getString("draining_fast_package_name", "");
                scrollView.findViewById(TextView.class, R.id.tv_instant_battery_title).setText(
                        StringUtils.isEmpty(packageName) ? ResourceUtils.getString(R.string.page_battery_instant) : Html.fromHtml(String.format(ResourceUtils.getString(R.string.battery_harmful_app_tips), FormatUtils.formatLocaleInteger(1)))
                );
                // Total power and drain come from the event and are formatted by PercentUtil.
                double powerPercent = event.statsData.totalPower;
                double drainSpeed = event.statsData.totalDrain;
                scrollView.findViewById(TextView.class, R.id.tv_realtime_power).setText(
                        PercentUtil.powerFormat(powerPercent)
                );
                scrollView.findViewById(TextView.class, R.id.tv_realtime_drain).setText(
                        PercentUtil.drainFormat(drainSpeed)
                );
            }
        }
    }

    /**
     * Shows the first three entries of the battery stats app list in their given order, hiding
     * unused rows; an empty list shows only the no-data tip.
     */
    private void refreshBatteryRankCard() {
        ArrayList<AppConsumeStat> tmpList = new ArrayList<>();
        // Copies the entries into a local list so the size checks and reads below all work on one
        // snapshot.
        tmpList.addAll(BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()
        ).getStatsData().appStats);
        if (tmpList.size() > 0) {
            cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.VISIBLE);
            // The circle bar takes percent times 100, truncated, so a percent value of 0.235 draws
            // 23; the text uses PercentUtil with 0 as the second argument.
            AppConsumeStat firstItem = tmpList.get(0);
            ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_0)).setImageDrawable(PackageUtils.getPackageIcon(firstItem.packageName));
            ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_0)).setText(PackageUtils.getNameByPackage(firstItem.packageName));
            ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar0)).setProgress((int) (firstItem.percent * 100.0));
            ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_0)).setText(PercentUtil.percentFormatPrecise(firstItem.percent, 0));
            if (tmpList.size() > 1) {
                cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.VISIBLE);
                AppConsumeStat secondItem = tmpList.get(1);
                ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_1)).setImageDrawable(PackageUtils.getPackageIcon(secondItem.packageName));
                ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_1)).setText(PackageUtils.getNameByPackage(secondItem.packageName));
                ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar1)).setProgress((int) (secondItem.percent * 100.0));
                ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_1)).setText(PercentUtil.percentFormatPrecise(secondItem.percent, 0));
                if (tmpList.size() > 2) {
                    cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.VISIBLE);
                    AppConsumeStat thirdItem = tmpList.get(2);
                    ((ImageView) cardRoot.findViewById(R.id.img_battery_rank_app_icon_2)).setImageDrawable(PackageUtils.getPackageIcon(thirdItem.packageName));
                    ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_name_2)).setText(PackageUtils.getNameByPackage(thirdItem.packageName));
                    ((CircleProgressBar) cardRoot.findViewById(R.id.view_battery_consume_circle_bar2)).setProgress((int) (thirdItem.percent * 100.0));
                    ((TextView) cardRoot.findViewById(R.id.tv_battery_rank_app_percent_2)).setText(PercentUtil.percentFormatPrecise(thirdItem.percent, 0));
                } else {
                    cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
                }
            } else {
                cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
                cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
            }
        } else {
            cardRoot.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.VISIBLE);
            cardRoot.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
            cardRoot.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
        }
    }

    /**
     * State 4 from a user scroll marks the card scrolled and hides the wave, logging the analytics
     * event only on the first such change; state 3 from a user scroll clears the mark and shows
     * the wave again; other states and non-user scrolls change nothing.
     */
    @Override
    public void onScroll(int currentY, int state, boolean isUserScroll) {
        if (4 == state && isUserScroll) {
            if (!isScrolled) {
                Analytics.logEvent("加速主页上滑");
            }
            isScrolled = true;
            waveView.onVisibleChanged(View.GONE);
        } else if (3 == state && isUserScroll) {
            isScrolled = false;
            waveView.onVisibleChanged(View.VISIBLE);
        }
    }

    /**
     * Ad layout settings for the boost card: the big native ad layout, 8 dp side margins and 24 dp
     * media padding; as an inner class it can set adShown when the ad shows.
     */
    private class BoostAdConfig extends DefaultAdConfig {

        public BoostAdConfig(View containerView, String fbKey, String admobKey,
                             int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        /**
         * Records the show, so becomeVisible stops reloading the ad unless the card is scrolled.
         */
        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }

    /**
     * Runnable scheduled every 2000 ms by init and becomeVisible and removed by becomeInVisible
     * and onDestroy; it only delegates to updateData.
     */
    public class UpdateDataTask implements Runnable {

        @Override
        public void run() {
            updateData();
        }
    }

}
