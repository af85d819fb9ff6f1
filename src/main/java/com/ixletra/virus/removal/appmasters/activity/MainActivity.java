/*
 * Runs the app's main screen: a ViewPager of two lazily built pages (security at index 0, boost at
 * index 1) under a three-tab strip of clean, boost and security, plus a side drawer of links to
 * other screens. Tab taps go through selectTab, which moves the pager, and the pager's
 * onPageSelected calls selectTab back with triggerPager false, so both paths share currentTab and
 * the animated cursor. The clean tab opens JunkCleanActivity instead of a page. Lifecycle calls
 * are passed to the page on screen, and a rating dialog is offered on resume once timing,
 * preference and server checks pass. Two back presses within three seconds finish the activity and
 * end the process.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.a.c_2;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.page.base.BasePage;
import com.ixletra.virus.removal.appmasters.page.base.PageAdapter;
import com.ixletra.virus.removal.appmasters.mainpage.boost.BoostCardPage;
import com.ixletra.virus.removal.appmasters.mainpage.boost.SecurityCard;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.GooglePlayUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.ShortcutHelper;
import com.ixletra.virus.removal.appmasters.helper.ToastUtils;
import com.ixletra.virus.removal.appmasters.lock.UnlockHelper;
import com.ixletra.virus.removal.appmasters.logging.CallerInfo;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.manager.NotificationHelper;
import com.ixletra.virus.removal.appmasters.manager.ServerConfigManager;
import com.ixletra.virus.removal.appmasters.model.event.ManagerWrapper;
import com.ixletra.virus.removal.appmasters.model.event.LanguageChangedEvent;
import com.ixletra.virus.removal.appmasters.view.dialogs.ConfirmDialog;
import com.ixletra.virus.removal.appmasters.view.dialogs.GradeGuideDialog;
import com.ixletra.virus.removal.appmasters.view.dialogs.UpdateDialog;
import com.ixletra.virus.removal.appmasters.view.drawer.CustomDurationDrawerLayout;
import com.ixletra.virus.removal.appmasters.view.drawer.FixedDurationScroller;
import com.valuepotion.sdk.ValuePotion;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the click listener itself, so each view id bound in bindClickListeners is dispatched
 * through onClick by its id.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private ImageView cursorImage;
    /**
     * Translation given to the cursor image in initViews.
     */
    private Matrix cursorMatrix = new Matrix();

    /**
     * Left x of the cursor under the clean tab, and the base that the boost and security offsets
     * in selectTab are added to.
     */
    private int cursorOffset;

    /**
     * Stays -1 until the first selectTab call goes through; selectTab uses that value to place the
     * cursor directly instead of animating it.
     */
    private int currentTab = -1;
    /**
     * Tab whose label is dimmed after a switch; on the first switch it is taken as 0, the clean
     * tab.
     */
    private int previousTab = -1;

    private int tabWidth;
    /**
     * Distance between neighbouring cursor positions, one third of the screen width.
     */
    private int tabSpacing;
    private List<BasePage> pages = new ArrayList<>();
    private boolean rateFlag = false;

    private c_2 helper;
    private UpdateDialog updateDialog;
    private CustomDurationDrawerLayout drawerLayout;
    private ScrollView leftContainer;
    private FixedDurationScroller leftDragger = null;
    /**
     * Set when the activity object is built; onResume compares against it so the rating dialog is
     * not offered in the first five seconds.
     */
    private long launchTime = System.currentTimeMillis();
    private GradeGuideDialog rateDialog;

    /**
     * Time of the previous back press, 0 before any, so the first press always shows the quit
     * hint.
     */
    private long lastBackPressTime;
    /**
     * Set only by a confirmed double back press; onDestroy then ends the process, which a recreate
     * for a language change does not.
     */
    private boolean exitRequested = false;

    /**
     * Preference keys of stored feature timestamps, counted by hasRecentActivity.
     */
    public String[] timeKeys = {"last_boost_time", "last_security_scan",
            "last_battery_save", "last_junk_clean", "last_cooler_time"};

    /**
     * Initializes the ValuePotion SDK with a client id and secret key; onCreate calls it before
     * the layout is set, ahead of the onStart and onStop session calls below.
     */
    public void initValuePotion() {

        ValuePotion.init(this, "YOUR_VALUEPOTION_CLIENT_ID", "YOUR_VALUEPOTION_SECRET_KEY");
    }

    @Override
    protected void onStart() {
        super.onStart();
        ValuePotion.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ValuePotion.getInstance().onStop(this);
    }


    /**
     * Opens the store listing of pkg through the market scheme; when no installed app handles that
     * scheme, the ActivityNotFoundException leads to the same listing on the Play website.
     */
    public void goToMarket(String pkg) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            startActivity(intent);
        }
    }

    /**
     * Static flag that is true from the end of onCreate until onDestroy, readable without a
     * reference to the activity.
     */
    public static boolean isActive = false;
    // tab index: 0 clean, 1 boost, 2 security
    private Map<Integer, Integer> tabIds = new HashMap<Integer, Integer>() {{
        put(1, R.id.tv_boost_tab);
        put(0, R.id.tv_clean_tab);
        put(2, R.id.tv_security_tab);
    }};
    // the tab of each page: page 0 is the Security page, page 1 the boost page
    private static final int[] PAGE_TABS = {2, 1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initValuePotion();
        // The layout must be set before initViews looks up its views, and initViews must run
        // before selectTab, which needs the pager and the cursor offsets computed there.
        setContentView(R.layout.activity_main);
        initViews();
        bindClickListeners();
        createShortcuts();
        // The clean tab has no page, so a start on it shows the Security page.
        int startTab = HotDotHelper.getHotDotFeaturePageInfo();
        selectTab(startTab == 0 ? 2 : startTab, true);
        isActive = true;
        // Registration lets the onEventMainThread handlers receive events on the main thread;
        // onDestroy unregisters to match.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
        // Mirrors onPause: the page on screen refreshes its state and restarts its animations.
        pages.get(viewPager.getCurrentItem()).pageOnResume();
        pages.get(viewPager.getCurrentItem()).becomeVisible();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

        // Worked example: coming back to this screen 10 s after the activity was built gives 10000
        // ms, at least 5000, so showRateDialog runs its checks.
        long sinceLaunch = System.currentTimeMillis() - launchTime;
        if (sinceLaunch >= 5 * 1000) {
            showRateDialog();
        }
        Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the page on screen is paused and hidden.
        pages.get(viewPager.getCurrentItem()).pageOnPause();
        pages.get(viewPager.getCurrentItem()).becomeInVisible();
        Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        // A press more than 3000 ms after the previous one only shows the hint. Presses at 0 and 2
        // s exit, while presses at 0 and 4 s show the hint twice, because the time is updated on
        // each press.
        if ((now - lastBackPressTime) > 3000) {
            ToastUtils.showToast(R.string.quit_tips, Toast.LENGTH_SHORT);
        } else {
            // Marks a real exit so onDestroy ends the process; the unlock time is reset as the
            // screen closes.
            exitRequested = true;
            finish();
            UnlockHelper.resetUnLockTime();
        }
        lastBackPressTime = now;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The update dialog is dismissed so it does not outlive the window, and every page in the
        // list gets onDestroy.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        for (BasePage page : pages) {
            page.onDestroy();
        }
        isActive = false;
        EventBus.getDefault().unregister(this);
        // Only after the double back press: the restart time is stored first, since nothing after
        // killProcess on this process runs.
        if (exitRequested) {
            AppPreferences.setLong("last_restart_time", System.currentTimeMillis());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void logActivity() {
    }

    public void onEventMainThread(LanguageChangedEvent ignore) {
        // The flag is stored before recreate destroys and rebuilds the activity; exitRequested is
        // still false then, so onDestroy keeps the process alive.
        AppPreferences.setBoolean("language_change_refresh", true);
        recreate();
        Logger.d("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    public void onEventMainThread(ManagerWrapper wrapper) {

    }

    private void initViews() {

        // The order fixes the page indices: 0 is security and 1 is boost, matching PAGE_TABS and
        // the 1 - position logic below, which needs exactly two pages.
        pages.add(new SecurityCard(this, R.layout.layout_security_page, true));
        pages.add(new BoostCardPage(this, R.layout.layout_boost_page, true));

        viewPager = (ViewPager) findViewById(R.id.layout_content_container);
        // The adapter asks the provider for a view only when the pager needs that position, so a
        // page's initLazy runs on its first request and is skipped once didInit reports true.
        viewPager.setAdapter(new PageAdapter(pages.size(), new PageAdapter.PageProvider() {
            @Override
            public View getViewPage(int position) {
                BasePage page = pages.get(position);
                if (!page.didInit()) {
                    page.initLazy();
                }
                return page.getView();
            }
        }));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                Logger.d("updateTab", "onPageSelected" + position);
                // Of the two pages, the other one leaves the screen.
                pages.get(1 - position).pageOnPause();
                pages.get(1 - position).becomeInVisible();
                pages.get(position).pageOnResume();
                pages.get(position).becomeVisible();
                // Feeds the page change back into selectTab without moving the pager again; for
                // example position 0 selects tab 2, security.
                selectTab(PAGE_TABS[position], false);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        cursorImage = (ImageView) findViewById(R.id.iv_cursor);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // tabWidth and tabSpacing are the screen width split by the three tabs, which the cursor
        // moves between whatever the page count.
        tabWidth = displayMetrics.widthPixels / tabIds.size();
        tabSpacing = displayMetrics.widthPixels / tabIds.size();
        // Centres a 64 dp span within one tab third: on a 1080 px screen where 64 dp is 192 px,
        // (1080 - 576) / 6 = 84, the same as (360 - 192) / 2.
        cursorOffset = ((displayMetrics.widthPixels - ScreenUtils.dp2Px(64) * 3) / 6);

        // On the same screen the image matrix translates by 360 + (1080 - 192) / 2 = 804 px, while
        // setX below starts the view at the clean tab's offset of 84.
        cursorMatrix.setTranslate(tabSpacing + (displayMetrics.widthPixels - ScreenUtils.dp2Px(64)) / 2, 0);
        cursorImage.setImageMatrix(cursorMatrix);
        cursorImage.setX(cursorOffset);

        drawerLayout = (CustomDurationDrawerLayout) findViewById(R.id.simple_navigation_drawer);

        leftContainer = findViewById(ScrollView.class, R.id.layout_LeftContainer);
        // The drawer panel takes 80% of the screen width, for example 864 px of 1080.
        leftContainer.getLayoutParams().width = (int) (ScreenUtils.getScreenWidth() * 0.8);
        drawerLayout.setDrawerListener(new CustomDurationDrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        leftDragger = drawerLayout.getLeftDragger();
        FontHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_clean_tab,
                R.id.tv_boost_tab, R.id.tv_security_tab});
    }

    private void bindClickListeners() {
        // Tabs and drawer rows alike are routed to this activity's onClick.
        bindClicks(new int[]{
                R.id.tv_boost_tab, R.id.tv_clean_tab, R.id.tv_security_tab,
                R.id.layout_locker, R.id.layout_security, R.id.layout_battery_save,
                R.id.layout_cpu_cooler, R.id.layout_setting,  R.id.layout_feedback,
                R.id.layout_rating, R.id.layout_share, R.id.layout_drawer_menu, R.id.tv_test
        }, this);
    }

    private void createShortcuts() {
        // Each shortcut is created once: its preference flag is set right after creation, so later
        // launches skip it. The work goes through TaskScheduler rather than running inline in
        // onCreate.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (!AppPreferences.getBoolean("boost_shortcut_created", false)) {
                    ShortcutHelper.createShortcut(getString(R.string.tab_boost),
                            ShortcutActivity.class.getName(), R.drawable.ic_shortcut_boost, "快捷菜单-加速");
                    AppPreferences.setBoolean("boost_shortcut_created", true);
                }

                if (!AppPreferences.getBoolean("security_shortcut_created", false)) {
                    ShortcutHelper.createShortcut(getString(R.string.security_scan),
                            ShortcutSecurityActivity.class.getName(), R.drawable.ic_shortcut_security, "快捷菜单-安全");
                    AppPreferences.setBoolean("security_shortcut_created", true);
                }
            }
        });
    }

    /**
     * Moves the cursor under the tab at position and recolours the tab labels. Calls with the
     * already selected position do nothing. On the very first call (currentTab is -1) the cursor
     * is placed directly with setX. Later calls reset X to 0 and animate between absolute offsets.
     * With triggerPager the pager shows the tab's page, and its onPageSelected comes back here;
     * the clean tab has no page, so it opens the junk clean and the tab stays.
     */
    private void selectTab(int position, boolean triggerPager) {
        if (triggerPager) {
            if (position == 0) {
                startActivity(new Intent(this, JunkCleanActivity.class));
                return;
            }
            // Boost maps to page 1 and security to page 0. If the pager reports the change through
            // onPageSelected, that nested call updates the tab first, and this call then finds
            // currentTab equal to position and stops.
            viewPager.setCurrentItem(position == 1 ? 1 : 0);
        }

        if (currentTab != position) {

            Logger.d("updateTab", currentTab + "  --  " + position);

            if (currentTab == -1) {
                previousTab = 0;
            } else {
                previousTab = currentTab;
            }

            Animation anim = null;
            // Absolute x targets for the boost and security cursor; with an offset of 84 and a
            // spacing of 360 they are 444 and 804.
            int one = cursorOffset + tabSpacing * 1;
            int two = cursorOffset + tabSpacing * 2;

            switch (position) {
                case 1:
                    // Coming from clean or from the first call, the move starts at cursorOffset.
                    if (currentTab == 0 || currentTab == -1) {
                        anim = new TranslateAnimation(cursorOffset, one, 0, 0);
                    } else if (currentTab == 2) {
                        anim = new TranslateAnimation(two, one, 0, 0);
                    }

                    // First call: the cursor view is moved straight to the target, and the
                    // animation built above is never started because of the check further down.
                    if (currentTab == -1) {
                        cursorImage.setX(one);
                    }
                    break;
                case 0:
                    if (currentTab == 1) {
                        anim = new TranslateAnimation(one, cursorOffset, 0, 0);
                    } else if (currentTab == 2) {
                        anim = new TranslateAnimation(two, cursorOffset, 0, 0);
                    }
                    break;
                case 2:
                    if (currentTab == 0 || currentTab == -1) {
                        anim = new TranslateAnimation(cursorOffset, two, 0, 0);
                    } else if (currentTab == 1) {
                        anim = new TranslateAnimation(one, two, 0, 0);
                    }

                    if (currentTab == -1) {
                        cursorImage.setX(two);
                    }
                    break;
                default:
                    break;
            }

            // The animations run between absolute offsets, so X is reset to 0 first, and fillAfter
            // keeps the cursor at the end point. Security to boost, for example, sets X to 0, then
            // moves from 804 to 444 over 300 ms.
            if (currentTab != -1) {
                cursorImage.setX(0);
                // A tab pair with no case gets a motionless animation, which leaves the cursor at
                // X 0.
                if (anim == null) {
                    anim = new TranslateAnimation(0, 0, 0, 0);
                }

                anim.setFillAfter(true);
                anim.setDuration(300);
                cursorImage.startAnimation(anim);
            }

            currentTab = position;

            // currentTab already holds the new position here, so the previous label is dimmed and
            // the new one turned white.
            findViewById(TextView.class, tabIds.get(previousTab)).setTextColor(ResourceUtils.getColor(R.color.color_8EFFFFFF));
            findViewById(TextView.class, tabIds.get(currentTab)).setTextColor(ResourceUtils.getColor(R.color.white));
            onTabUpdated();
            logTabEvent();
        }
    }

    /**
     * Logs one analytics event for the selected tab; values outside 0 to 2 log nothing.
     */
    private void logTabEvent() {
        switch (currentTab) {
            case 1:
                Analytics.logEvent("首页-加速");
                break;
            case 0:
                Analytics.logEvent("首页-清理");
                break;
            case 2:
                Analytics.logEvent("首页-安全");
                break;
            default:
                break;
        }
    }

    private void onTabUpdated() {

    }

    /**
     * Starts the intent immediately; the runnable scheduled on the UI thread 600 ms later does
     * nothing.
     */
    private void startActivityDelayed(Intent intent) {
        startActivity(intent);
        TaskScheduler.scheduleTaskOnUiThread(600, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.layout_locker: {
                Intent intent = IntentUtil.createActivityStartIntent(this, ChildLockerActivity.class);
                intent.putExtra("parent_type", "应用锁页面-侧边栏");
                startActivityDelayed(intent);
            }
            break;
            case R.id.layout_security: {
                Intent intent = IntentUtil.createActivityStartIntent(this, SecurityScanActivity.class);
                intent.putExtra("scan_type", 1);
                intent.putExtra("parent_type", "安全扫描-侧边栏-WIFI");
                startActivityDelayed(intent);
            }
            break;
            case R.id.layout_battery_save: {
                Intent intent = IntentUtil.createActivityStartIntent(this, BatterySaveActivity.class);
                intent.putExtra("parent_type", "省电页面-侧边栏");
                startActivityDelayed(intent);
            }
            break;
            case R.id.layout_cpu_cooler: {
                // The cooler is opened through the application object rather than through an
                // intent built here.
                ApplicationEx.getInstance().onClickCooler(this);
            }
            break;
            case R.id.layout_setting:
                startActivityDelayed(IntentUtil.createActivityStartIntent(this, SettingActivity.class));
                break;
            case R.id.layout_feedback: {
                // A mail about the app, to an address the user picks in the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                startActivityDelayed(Intent.createChooser(intent, null));
            }
            break;
            case R.id.layout_rating:
                openGooglePlay();
                break;
            case R.id.layout_share: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Shares a plain-text store link built from this app's package name.
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivityDelayed(Intent.createChooser(intent, null));
            }
            break;

            case R.id.layout_drawer_menu:
                // Opens the drawer on leftContainer, the panel sized in initViews.
                drawerLayout.openDrawer(leftContainer);
                break;
            case R.id.tv_test:
                sendTestNotifications();
                break;
            case R.id.tv_clean_tab:
                // Tab taps pass triggerPager true so the pager follows; tab 0 opens the junk clean
                // screen instead.
                selectTab(0, true);
                break;
            case R.id.tv_boost_tab:
                selectTab(1, true);
                break;
            case R.id.tv_security_tab:
                selectTab(2, true);
                break;
            default:
                break;
        }
    }

    /**
     * Sends nine notifications in a row through the NotificationHelper singleton with fixed
     * arguments: 80 for the high-temperature one, 2 * 60 * 1000 = 120000 ms for the junk one, and
     * a fixed package name for three of them.
     */
    private void sendTestNotifications() {
        NotificationHelper.getInstance().sendBoostNotification();
        NotificationHelper.getInstance().sendHighTemperatureNotification(80);
        NotificationHelper.getInstance().sendBatteryLowPowerNotification();
        NotificationHelper.getInstance().sendJunkCleanNotification(2 * 60 * 1000L);
        NotificationHelper.getInstance().sendWifiSecurityCheckNotification("com.ixletra.virus.removal.appmasters");
        NotificationHelper.getInstance().sendBatteryDrainFastNotification("com.ixletra.virus.removal.appmasters");
        NotificationHelper.getInstance().sendNetWorkOccupantNotification("com.ixletra.virus.removal.appmasters");
        NotificationHelper.getInstance().sendOneTapSaveBattery();
        NotificationHelper.getInstance().responseHighCpuAlarm();
    }

    private void refreshState() {
    }

    /**
     * The do-while(false) works as a breakable block: the first failing check breaks out with
     * result still false. The dialog needs the activity not finishing, no dialog open, the server
     * switch on, no showing today, fewer than three cancels and no earlier confirmation. A cancel
     * count of 2 passes; 3 stops it.
     */
    private boolean shouldShowRateDialog() {
        boolean result = false;
        do {
            if (isFinishing()) {
                Logger.d("luowp", "1");
                break;
            }
            if (rateDialog != null) {
                break;
            }
            if (!ServerConfigManager.getInstance().isGoogleRateEnable()) {
                Logger.d("luowp", "2");
                break;
            }
            long lastShowRateTime = AppPreferences.getLong("last_show_rate_dialog_time", 0);
            if (DateUtils.isToday(lastShowRateTime)) {
                Logger.d("luowp", "3");
                break;
            }
            if (AppPreferences.getInt("cancel_gp_guide_grade_numbers", 0) >= 3) {
                Logger.d("luowp", "4-" + AppPreferences.getInt("cancel_gp_guide_grade_numbers", 0));
                break;
            }
            if ((AppPreferences.getBoolean("confirmed_rate_dialog", false))) {
                Logger.d("luowp", "5");
                break;
            }

            boolean rcmd = true;

            if (rcmd) {
                result = true;
                Logger.d("luowp", "6");
                break;
            }
            Logger.d("luowp", "7");
        } while (false);
        return result;
    }

    /**
     * Counts how many of the five stored timestamps are above 0 and returns true from two upward;
     * with only last_boost_time and last_junk_clean set the count is 2, so true.
     */
    private boolean hasRecentActivity() {
        int sum = 0;
        for (int i = 0; i < timeKeys.length; i++) {
            long value = AppPreferences.getLong(timeKeys[i], 0);
            if (value > 0) {
                sum++;
            }
        }
        if (sum >= 2) {
            return true;
        } else {
            return false;
        }
    }

    private void showRateDialog() {
        if (shouldShowRateDialog()) {
            // Both listener paths clear rateDialog, so an open dialog no longer blocks a later
            // check. The cancel path raises the counter that stops offers at three, and the OK
            // path sets the flag that stops them for good.
            rateDialog = new GradeGuideDialog(MainActivity.this, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onCancel() {
                    //取消的时候记录次数
                    int cancelTimes = AppPreferences.getInt("cancel_gp_guide_grade_numbers", 0);
                    AppPreferences.setInt("cancel_gp_guide_grade_numbers", cancelTimes + 1);
                    rateDialog = null;

                }

                @Override
                public void onOk() {
                    openGooglePlay();
                    AppPreferences.setBoolean("confirmed_rate_dialog", true);
                    rateDialog = null;
                }
            });
            rateDialog.show();
            // Storing the show time makes the isToday check block another offer until the date
            // changes.
            AppPreferences.setLong("last_show_rate_dialog_time", System.currentTimeMillis());
        }
    }

    /**
     * True when the language from AppSettings is in the list supplied by the server config.
     */
    private boolean isGoogleRateLanguage() {
        List<String> googleRateLanguageList = ServerConfigManager.getInstance().getGoogleRateLanguageList();
        AppSettings settings = AppSettings.get();
        String language = settings.getLanguage();
        return googleRateLanguageList.contains(language);
    }

    /**
     * Opens this app's store page from the URI GooglePlayUtils builds. On any exception the same
     * intent is tried once more, and a second failure is caught, so the call returns quietly.
     */
    private void openGooglePlay() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, GooglePlayUtils.getGooglePlay(getPackageName()));
            startActivity(intent);
        } catch (Exception e0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, GooglePlayUtils.getGooglePlay(getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
            } finally {
            }
        }
    }
}
