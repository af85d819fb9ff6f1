/*
 * Runs the battery-save flow: it lists apps with their battery share, lets the user uncheck some,
 * hands the checked ones to MemoryCleaner, slides them out, and then opens
 * BatterySaveResultActivity. If the cache of left-over apps is empty and the last save is under 30
 * minutes old, onCreate skips straight to the result screen. The end of cleaning (onCleanFinish)
 * and the end of the row animation can arrive in either order. Two AtomicBoolean flags join them,
 * and whichever comes second calls showAnimResult and resets both flags.
 * BatterySaveManager.cachedApps is static, and it carries the unchecked apps over to the next
 * visit.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.batterystats.api.BatteryStatsManager;
import com.batterystats.model.AppConsumeStat;
import com.batterystats.model.StatsData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.PercentUtil;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.BatteryMonitor;
import com.ixletra.virus.removal.appmasters.manager.BatterySaveManager;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.manager.MemoryCleaner;
import com.ixletra.virus.removal.appmasters.model.event.FeatureExitEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MemoryCleaner calls onCleanStart, onClean and onCleanFinish after the stop button calls
 * doMemoryClean with this activity as the callback.
 */
public class BatterySaveActivity extends BaseActivity implements MemoryCleaner.MemoryCleanCallback {

    private TextView currentValueView;

    private ListView listView;

    private SaveListAdapter adapter;

    /**
     * True from the stop-button click until showResult. While it is set, onFinish returns without
     * finishing, so Back does nothing during cleaning.
     */
    private boolean cleaning;

    private Button stopButton;

    /**
     * Once the result screen has been started, onFinish no longer sends the user back to the main
     * screen.
     */
    private boolean resultShown;

    /**
     * Set by updateResultType when cleaning starts, then passed as intent_data to the result
     * screen.
     */
    private long resultData;

    /**
     * Must be loaded before any ConsumeItem is built, because getPowerUsage reads it.
     */
    private StatsData statsData;

    private int screenWidth;

    /**
     * Filled from the checked rows on the stop click and emptied in showAnimResult.
     */
    private ArrayList<TaskInfo> selectedApps = new ArrayList<TaskInfo>();

    /**
     * The adapter's backing list. sortItems keeps it ordered by consumption, highest first.
     */
    private ArrayList<ConsumeItem> items = new ArrayList<ConsumeItem>();

    /**
     * The four suffixes scanTicker cycles through after the "scanning" text.
     */
    String[] scanDots = new String[] {"", " .", " ..", " ..."};
    private int dotIndex = 0;
    /**
     * Set when the cleaner reports that it has finished.
     */
    private AtomicBoolean scanFinished = new AtomicBoolean(false);
    /**
     * Set when the last row's slide-out ends, or at once when no row is animated.
     */
    private AtomicBoolean animFinished = new AtomicBoolean(false);

    /**
     * Runs on the scheduler at a fixed rate and posts each tick to the UI thread, because it
     * changes a TextView.
     */
    Runnable scanTicker = new Runnable() {

        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 扫描中的动画
                    if (dotIndex >= 4) {
                        // dotIndex counts 0..3, giving "", " .", " ..", " ...". When it reaches 4,
                        // the modulo sends it back to 0.
                        dotIndex = dotIndex % 4;
                    }
                    String scanning = getText(R.string.scanning) + scanDots[dotIndex];
                    findViewById(TextView.class, R.id.tv_advice).setText(scanning);
                    dotIndex++;
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1800000 ms is 30 minutes. On this shortcut path updateResultType never runs, so
        // resultData still holds its default 0 when it is sent.
        if (BatterySaveManager.cachedApps.size() == 0
                && System.currentTimeMillis() - AppPreferences.getLong("last_battery_save", 0) < 1800000L) {
            Intent intent = IntentUtil.createActivityStartIntent(this, BatterySaveResultActivity.class);
            intent.putExtra("intent_data", resultData);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            resultShown = true;
            // cleaning is false here, so onFinish does finish. resultShown is already true, so it
            // does not open the main screen.
            onFinish();
        } else {
            // applyLanguage has to run before loadData, because loadData uses the adapter and
            // stopButton created there.
            setContentView(R.layout.activity_battery_save);
            iniAdsBanner();
            applyLanguage();
            loadData();
            initListeners();
        }
    }

    public void iniAdsBanner() {
        // The banner view comes from the layout and loads a plain request with no extra targeting.
        AdView mAdView = (AdView) findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void applyLanguage() {
        setPageTitle(R.string.page_battery_save);
        currentValueView = (TextView) findViewById(R.id.current_value);
        stopButton = (Button) findViewById(R.id.stop_btn);
        // Disabled until the list is filled. loadData enables it.
        stopButton.setEnabled(false);
        listView = (ListView) findViewById(R.id.battery_list);
        adapter = new SaveListAdapter();
        listView.setAdapter(adapter);
        // The current battery percent is formatted as a locale integer and placed into the
        // format_percent pattern.
        String percent = String.format(ResourceUtils.getString(R.string.format_percent),
                FormatUtils.formatLocaleInteger(BatteryMonitor.getInstance().availBatteryPercent()));
        currentValueView.setText(percent);
        screenWidth = ScreenUtils.getScreenWidth();
    }

    private void initListeners() {
        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Together with disabling the button, this check ignores repeated taps once
                // cleaning has begun.
                if (!cleaning) {
                    findViewById(R.id.stop_btn).setEnabled(false);
                    cleaning = true;
                    // Collects the checked apps. selectedApps is cleared only in showAnimResult.
                    for (ConsumeItem consumeItem : items) {
                        if (consumeItem.appItem.enabled) {
                            selectedApps.add(consumeItem.appItem);
                        }
                    }
                    updateResultType(selectedApps);
                    // ArrayList.clone makes a shallow copy, so the cleaner gets its own list while
                    // sharing the same TaskInfo objects.
                    MemoryCleaner.getInstance().doMemoryClean(BatterySaveActivity.this,
                            (ArrayList<TaskInfo>) selectedApps.clone(), 0);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void loadData() {
        // Read again on every call, so consumption values match the current stats.
        statsData = BatteryStatsManager.getInstance(BatterySaveActivity.this).getStatsData();
        // An empty cache means a fresh scan off the UI thread with the dotted animation. Otherwise
        // the cached apps are shown at once.
        if (BatterySaveManager.cachedApps.size() == 0) {
            setScanning(true);
            // The list is loaded off the UI thread. The UI callback checks isFinishing because the
            // user may have left in the meantime; the scanning ticker stops either way.
            TaskScheduler.run(new Runnable() {

                @Override
                public void run() {
                    // An app list passed in the intent takes priority. getCleanList is used only
                    // when that extra is missing or empty.
                    List<TaskInfo> appItems = (List<TaskInfo>) getIntent().getSerializableExtra("app_list");
                    if (appItems == null || appItems.size() == 0) {
                        BatterySaveManager manager = BatterySaveManager.getInstance();
                        appItems = manager.getCleanList();
                    }
                    final List<TaskInfo> taskList = appItems;

                    TaskScheduler.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isFinishing()) {
                                setScanning(false);
                                return;
                            }
                            for (TaskInfo appItem : taskList) {
                                // Every scanned app starts checked.
                                appItem.enabled = true;
                                ConsumeItem consumeItem = new ConsumeItem();
                                consumeItem.packageName = appItem.name;
                                consumeItem.consumePercent = getPowerUsage(appItem.name);
                                consumeItem.appItem = appItem;
                                items.add(consumeItem);
                            }
                            // Sorted after all rows are added, then shown.
                            sortItems();
                            adapter.notifyDataSetChanged();
                            // Enabled as soon as the scan completes, however many rows it found.
                            stopButton.setEnabled(true);
                            setScanning(false);
                            findViewById(TextView.class, R.id.tv_advice)
                                    .setText(R.string.battery_save_advice);
                        }
                    });
                }
            });
        } else {
            findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
            // cachedApps still holds the apps left unchecked in the last run. They are shown again,
            // all re-enabled.
            for (TaskInfo appItem : BatterySaveManager.cachedApps) {
                appItem.enabled = true;
                ConsumeItem consumeItem = new ConsumeItem();
                consumeItem.packageName = appItem.name;
                consumeItem.consumePercent = getPowerUsage(appItem.name);
                consumeItem.appItem = appItem;
                items.add(consumeItem);
            }
            stopButton.setEnabled(true);
            sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * cachedApps is rebuilt so it holds only the unchecked apps, which are kept for the next visit.
     */
    @Override
    public void onCleanStart() {
        // Records whether any rows were dropped, which decides the notify call and the delay
        // below.
        boolean uncheckUpdate = false;
        // clean list 清空
        BatterySaveManager.cachedApps.clear();
        // 保存不去杀的进程列表
        for (ConsumeItem item : items) {
            if (!item.appItem.enabled) {
                BatterySaveManager.cachedApps.add(item.appItem);
            }
        }
        // 更新ui，先把未选中的删除
        for (int i = items.size() - 1; i >= 0; i--) {
            if (!items.get(i).appItem.enabled) {
                uncheckUpdate = true;
                items.remove(i);
            }
        }

        if (uncheckUpdate) {
            adapter.notifyDataSetChanged();
        }

        // After removals the animation waits 500 before it starts, giving the list a chance to
        // re-layout with fewer rows. With no removals it starts at once.
        TaskScheduler.scheduleTaskOnUiThread(uncheckUpdate ? 500 : 0, new Runnable() {

            @Override
            public void run() {
                // Only the rows on screen slide out; the last checked one of them reports the end.
                final int first = listView.getFirstVisiblePosition();
                int last = -1;
                // Starts from the last visible row, capped at the data size, and walks back to
                // find the last checked one. For example, with first 0, last visible 7 and 5
                // items, it starts at index 4.
                for (int i = Math.min(items.size() - 1, listView.getLastVisiblePosition()); i >= first; i--) {
                    if (items.get(i).appItem.enabled) {
                        last = i;
                        break;
                    }
                }
                // With no checked row on screen, there is no animation to wait for, so the
                // animation side is marked done right away.
                if (last == -1) {
                    animFinished.set(true);
                    if (animFinished.get() && scanFinished.get()) {
                        animFinished.set(false);
                        scanFinished.set(false);
                        showAnimResult();
                    }
                } else {
                    for (int j = first; j <= last; j++) {
                        if (items.get(j).appItem.enabled) {
                            final int layoutIndex = j;
                            final int lastIndex = last;
                            // Rows slide out one after another, 100 ms apart. getChildAt is
                            // indexed by visible child, counted from the first visible row.
                            TaskScheduler.scheduleTaskOnUiThread((j - first) * 100, new Runnable() {
                                @Override
                                public void run() {
                                    View childAt = listView.getChildAt(layoutIndex - first);
                                    childAt.clearAnimation();
                                    // Only the row equal to lastIndex gets the end listener that
                                    // feeds animFinished.
                                    animateRemove(childAt, layoutIndex == lastIndex);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Per-package progress is not shown.
     */
    @Override
    public void onClean(String pkg, long memorySize) {

    }

    @Override
    public void onCleanFinish() {
        Logger.d("luowp", "clean finish");
        // This is one half of the join. If the animation has already finished, this call opens the
        // result.
        scanFinished.set(true);
        if (animFinished.get() && scanFinished.get()) {
            animFinished.set(false);
            scanFinished.set(false);
            showAnimResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * If the activity is already finishing, this returns without doing anything. Otherwise it
     * records the save time and opens the result screen.
     */
    private void showResult(boolean refresh) {
        Logger.d("luowp", "show result");
        if (isFinishing()) {
            return;
        }
        if (refresh) {
            // The onCreate shortcut compares against this timestamp.
            AppPreferences.setLong("last_battery_save", System.currentTimeMillis());
        }
        // Cleared before onFinish, because onFinish refuses to finish while cleaning is true.
        cleaning = false;
        Intent intent = IntentUtil.createActivityStartIntent(this, BatterySaveResultActivity.class);
        intent.putExtra("intent_data", resultData);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        resultShown = true;
        // false marks a normal exit after the result. onBackPressed posts true. Both carry the
        // feature id from the launching intent, defaulting to 0.
        EventBus.getDefault().post(new FeatureExitEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        onFinish();
    }

    @Override
    public void onBackPressed() {
        Analytics.logEvent("省电页面-点击返回的次数");
        EventBus.getDefault().post(new FeatureExitEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        // During cleaning onFinish returns early, so the event is still posted but the screen
        // stays open.
        onFinish();
    }

    public void onFinish() {
        if (cleaning) {
            // do not allow finish activity when cleaning
            return;
        }
        // The back destination is opened only when no result screen was started, MainActivity is
        // not active, and shouldBackToMain allows it.
        if (!resultShown && !MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
    }

    /**
     * Linear search of the snapshot. The first matching package wins, and an app with no stats
     * gets 0.
     */
    private double getPowerUsage(String packageName) {
        for (AppConsumeStat consume : statsData.appStats) {
            if (consume.packageName.equals(packageName)) {
                return consume.percent;
            }
        }
        return 0;
    }

    /**
     * 0 apps gives 0, 1–3 give 1 or 2, 4–8 give 3 or 4, and 9 or more give 5 or 6. For example, 5
     * checked apps give 3 + nextInt(2), which is 3 or 4.
     */
    private void updateResultType(ArrayList<TaskInfo> selectedApps) {
        int count = selectedApps.size();
        Random random = new Random();
        if (count == 0) {
            resultData = 0;
        } else if (count < 4) {
            resultData = 1 + random.nextInt(2);
        } else if (count < 9) {
            resultData = 3 + random.nextInt(2);
        } else {
            resultData = 5 + random.nextInt(2);
        }
    }

    /**
     * The comparator sorts in ascending order and reverse then makes it descending. Equal values
     * are reversed as well, so ties end up in the opposite of their insertion order.
     */
    private void sortItems() {
        synchronized (items) {
            ConsumeComparator comparator = new ConsumeComparator();
            Collections.sort(items, comparator);
            Collections.reverse(items);
        }
    }

    private void setScanning(boolean scanning) {
        if (scanning) {
            // Runs the ticker immediately and then every 400 until removeScheduledTask stops it.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 400, scanTicker);
        } else {
            TaskScheduler.removeScheduledTask(scanTicker);
        }
    }

    /**
     * Empties the list before leaving, so nothing of the removed rows is re-bound.
     */
    public void showAnimResult() {
        items.clear();
        selectedApps.clear();
        adapter.notifyDataSetChanged();
        showResult(true);
    }

    /**
     * Slides the row left by the full screen width over 600, then hides it on the final frame.
     * last decides whether this run reports the end of the animation.
     */
    private void animateRemove(final View view, boolean last) {
        Animation animation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // For example, with a screen width of 1080 and interpolatedTime 0.5, the
                    // offset is -540.
                    int offset = -((int) (screenWidth * interpolatedTime));
                    view.setTranslationX(offset);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Only the final row's animation feeds the join with scanFinished.
        if (last) {
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Logger.d("luowp", "anim finish");
                    animFinished.set(true);
                    if (animFinished.get() && scanFinished.get()) {
                        animFinished.set(false);
                        scanFinished.set(false);
                        showAnimResult();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        animation.setDuration(600);
        animation.setRepeatCount(0);
        // fillAfter keeps the final transformation after the animation ends.
        animation.setFillAfter(true);
        animation.setFillBefore(false);
        view.startAnimation(animation);
    }

    class ConsumeComparator implements Comparator<ConsumeItem> {

        @Override
        public int compare(ConsumeItem item1, ConsumeItem item2) {
            // Returns 1 when item1 is larger and -1 when it is smaller, which gives ascending
            // order. Only exactly equal values return 0.
            if (item1.consumePercent != item2.consumePercent) {
                return (item1.consumePercent > item2.consumePercent) ? 1 : -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Joins a TaskInfo with its package name and consumption share, so rows can be sorted and
     * bound.
     */
    class ConsumeItem {

        public double consumePercent;

        public String packageName;

        public TaskInfo appItem;
    }

    /**
     * Each row click toggles its app's enabled flag and updates the stop button.
     */
    private class SaveListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_batterysave, null);
            }

            ConsumeItem item = items.get(position);
            ((TextView) ViewFinder.get(convertView, R.id.consume_value)).setText(" "
                    + PercentUtil.percentFormat(item.consumePercent));
            ((TextView) ViewFinder.get(convertView, R.id.app_item_name)).setText(PackageUtils
                    .getNameByPackage(item.packageName));
            ((CheckBox) ViewFinder.get(convertView, R.id.app_item_check)).setTag(position);
            ((CheckBox) ViewFinder.get(convertView, R.id.app_item_check)).setChecked(item.appItem.enabled);
            ((ImageView) ViewFinder.get(convertView, R.id.app_item_icon)).setImageDrawable(PackageUtils
                    .getPackageIcon(item.packageName));

            LinearLayout linearLayout = ViewFinder.get(convertView, R.id.linear_layout_app_item);
            linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = ((CheckBox) v.findViewById(R.id.app_item_check));
                    boolean checked = !cb.isChecked();
                    // The tag is reset to the current position on every bind, so a recycled row
                    // reports its current index.
                    int index = (Integer) v.getTag();
                    items.get(index).appItem.enabled = checked;
                    cb.setChecked(checked);
                    // Counts the checked items. The stop button is enabled only while at least one
                    // is checked.
                    Set<ConsumeItem> selectedItems = new HashSet<ConsumeItem>();
                    for (ConsumeItem item : items) {
                        if (item.appItem.enabled) {
                            selectedItems.add(item);
                        }
                    }

                    if (selectedItems.size() == 0) {
                        stopButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(true);
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            linearLayout.setTag(position);
            return convertView;
        }
    }
}
