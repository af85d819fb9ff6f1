/*
 * Builds the main-page security card: it inflates a card stack into a MainPageScrollView, colours
 * a status button and icons by the number of unhandled security problems, fills a locker card from
 * AppLockerManager results, and loads an ad once the user scrolls. BasePage runs doInit in a
 * queued UI task, which sets up views, the ad, click bindings and the first status refresh in that
 * order; pageOnResume repeats the problem reload and refresh, but only after that init has run.
 * Clicks go first through onClickExtraButton for the boost, cleaner and battery tiles, then to
 * scan and locker screens whose start is delayed by 200 ms. Scroll events drive the ring
 * animation, the ad request and an analytics event.
 */
package com.ixletra.virus.removal.appmasters.mainpage.boost;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.ChildLockerActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.manager.AppLockerManager;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.ServerConfigManager;
import com.ixletra.virus.removal.appmasters.page.base.BasePage;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.DimenConst;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.NetworkUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.ToastUtils;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;
import com.ixletra.virus.removal.appmasters.view.MainPageScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SecurityCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {

    /**
     * Filled from SecurityProblemDao in initViews and reloaded on each pageOnResume; its size
     * picks the status colours and decides whether a scan tap starts a new scan or opens the
     * result screen, which gets this list as an extra.
     */
    private ArrayList<SecurityProblemInfo> unhandledProblems = new ArrayList<>();
    private MainPageScrollView scrollView;
    private AdManager adManager;
    /**
     * Set by a touching scroll event in state 4 and cleared by one in state 3; while it is set,
     * becomeVisible refreshes the ad instead of restarting the ring animation.
     */
    private boolean hasScrolled;
    /**
     * Set only by AdStyle.onAdShow; until then onScroll asks for an ad again on every qualifying
     * scroll event.
     */
    private boolean adShown;
    /**
     * Card stack inflated in initViews and passed to the scroll view; initCooler and
     * initClickCooler look up their views in it directly rather than in the page root.
     */
    private ViewGroup cardRoot;
    private View adRoot;
    /**
     * Loaded together with securityBg on the first startRingAnimation, reused by later starts and
     * cancelled by stopRingAnimation.
     */
    private Animation circleAnim;
    private ImageView securityBg;
    /**
     * Candidate package names from the latest loadLockerApps callback, sent to the locker screen
     * as showImportAppList; the same list object is kept and its contents replaced on each
     * callback.
     */
    private ArrayList<String> lockerAppPackages = new ArrayList<>();

    @Override
    public void onClick(View v) {
        // Boost, cleaner and battery taps are handled there and end here; every other id goes on
        // to the switch.
        if(onClickExtraButton(v)) return;

        switch (v.getId()) {
            case R.id.layout_network_scan: {
                // When there is no network the scan is refused with a long toast and no activity
                // starts.
                if(!NetworkUtil.isConnected(activityRef.get())) {
                    ToastUtils.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
                    return;
                }

                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(
                        activityRef.get(),
                        SecurityScanActivity.class,
                        "\u5b89\u5168\u626b\u63cf-WIFI");
                // The three scan entries differ only in their source label and this scan_type
                // value: 1 here, 32 and 4 in the two cases below.
                intent.putExtra("scan_type", 1);

                // Each start is posted to the UI thread with a 200 ms delay, and the activity is
                // read from the weak reference only when the task runs.
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
            }
            break;

            case R.id.layout_card_locker: {
                final Intent lockerIntent;
                lockerIntent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class, "\u5e94\u7528\u9501-\u4ece\u4e3b\u9875\u5361\u7247\u8fdb\u5165");

                // One flag drives both the entry-source and guide-dialog extras.
                boolean noAppLocked = LockerAppDao.getLockerAppList().size() == 0;
                lockerIntent.putExtra("comeFromlockerCard",noAppLocked);
                lockerIntent.putExtra("main_cardview_open_guide_dialog", noAppLocked);
                // Passes the candidates from the most recent loadLockerApps callback; before the
                // first callback runs, the list is empty.
                lockerIntent.putStringArrayListExtra("showImportAppList", lockerAppPackages);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(lockerIntent);
                    }
                });
            }
            break;

            // The status button and the scan layout share one action.
            case R.id.tv_security_status:
            case R.id.layout_security_scan: {

                // With no unhandled problems a full scan starts; otherwise the result screen opens
                // at once with the stored problems and the full-scan label as parent_type, and no
                // new scan runs.
                if(unhandledProblems.size() == 0) {
                    final Intent intent = IntentUtil.createActivityStartIntentWithFrom(
                            activityRef.get(),
                            SecurityScanActivity.class,
                            "\u5b89\u5168\u626b\u63cf-\u5168\u76d8");

                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                } else {
                    final Intent intent = IntentUtil.createActivityStartIntent(
                            activityRef.get(),
                            SecurityScanResultActivity.class);
                    intent.putExtra("unHandle_problem", unhandledProblems);
                    intent.putExtra("parent_type", "\u5b89\u5168\u626b\u63cf-\u5168\u76d8");

                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(intent);
                        }
                    });
                }
            }
            break;

            case R.id.layout_spite_scan: {
                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(
                        activityRef.get(),
                        SecurityScanActivity.class,
                        "\u5b89\u5168\u626b\u63cf-\u6076\u610f");
                intent.putExtra("scan_type", 32);

                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
            }
            break;

            case R.id.layout_virus_scan: {
                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(
                        activityRef.get(),
                        SecurityScanActivity.class,
                        "\u5b89\u5168\u626b\u63cf-\u75c5\u6bd2");
                intent.putExtra("scan_type", 4);

                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
            }
            break;

        }
    }

    public SecurityCard(Activity activity, int layoutRes, boolean lazyInit) {
        super(activity, layoutRes, lazyInit);
    }

    /**
     * Starts the shortcut activities at once, with no 200 ms delay and no source label; returns
     * true when it handled the click so that onClick stops, and false for any other id.
     */
    public boolean onClickExtraButton(View v) {
        Log.d("lol","onClickExtraButton "+v.getId());
        switch (v.getId()) {
            case R.id.layout_main_boost: {
                final Intent intent = new Intent(activityRef.get(), BoostResultActivity.class);
                activityRef.get().startActivity(intent);

                return true;
            }

            case R.id.layout_main_cleaner: {
                final Intent intent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(intent);

                return true;
            }

            case R.id.layout_main_battery: {
                final Intent intent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(intent);

                return true;
            }
        }

        return false;
    }

    @Override
    protected void doInit() {
        initViews();
        setupAd();
        bindCardClicks();
        refreshStatus();
    }

    private void initViews(){
        // The scroll view comes from the page root; the card stack is inflated separately and
        // given to it by prepareContent.
        this.scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        this.scrollView.setListener(this);

        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_security_card_root, null);
        // The stub height and the wrapper's minimum height come from DimenConst and are set before
        // the content goes into the scroll view.
        LinearLayout.LayoutParams stubLp = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        stubLp.height = DimenConst.stubHeight;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(stubLp);
        adRoot = cardRoot.findViewById(R.id.layout_ad_root);
        LinearLayout warp = (LinearLayout) cardRoot.findViewById(R.id.layout_card_wrapper);
        warp.setMinimumHeight(DimenConst.cardMinHeight);
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));

        // Maps each stub view id to the real view whose action it triggers; the stub status text
        // and the stub scan layout both map to the security scan layout.
        scrollView.bindStubAction(new HashMap<Integer, View>(){
            {
                put(R.id.tv_security_status_stub, findViewById(R.id.layout_security_scan));
                put(R.id.layout_security_scan_stub, findViewById(R.id.layout_security_scan));
            }
        });

        // First load of the unhandled problems; pageOnResume later clears the list and loads it
        // again.
        unhandledProblems.addAll(SecurityProblemDao.getUnHandleProblem());
        FontHelper.setFontTypeTransation(getView(), new int[]{R.id.tv_security_status});
        startRingAnimation();
        initCooler();
        initClickCooler();

    }

    public void initCooler(){
        // nextInt(10) gives 0 to 9, so the number shown in the cooler description runs from 5 to
        // 14 and is drawn again on every call.
        int number =  new Random(System.currentTimeMillis()).nextInt(10) + 5;
        TextView textContent = (TextView) cardRoot.findViewById(R.id.tv_feature_fill_cooler_des);
        textContent.setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.feature_fill_cooler_des), "" + number)));
    }

    public void initClickCooler(){
        // The cooler tap goes to ApplicationEx and does not pass through onClick.
        cardRoot.findViewById(R.id.tv_cpu_cooler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationEx.getInstance().onClickCooler(activityRef.get());
            }
        });
    }

    private void setupAd(){
        // AdStyle supplies the layout and spacing; no ad is loaded here, only on a qualifying
        // scroll or on becomeVisible after a scroll.
        adManager = new AdManager(new AdStyle(getView(), "", "ca-app-pub-banner", 2, "", false));

        // 点击广告后刷新广告
        adManager.setRefreshWhenClicked(true);
    }

    private void bindCardClicks(){
        // Every id here gets this card as its listener, and bindClick calls setOnClickListener on
        // the lookup result, so each id must exist in the page layout.
        bindClicks(new int[]{
            R.id.layout_network_scan,
            R.id.layout_virus_scan,
            R.id.layout_spite_scan,
            R.id.layout_security_scan,
            R.id.layout_card_locker,
            R.id.tv_security_status,
            R.id.layout_main_battery,
            R.id.layout_main_boost,
            R.id.layout_main_cleaner,
        }, this);
    }

    private void refreshStatus() {
        // Example: three unhandled problems format un_deal_danger_tips with 3 and switch the
        // button, background ring and centre icon to the yellow versions, while zero restores the
        // security_scan text, the green button and the default icons; either way the stub status
        // text then copies the new text.
        if(unhandledProblems.size() > 0) {
            findViewById(TextView.class, R.id.tv_security_status).setText(String.format(ResourceUtils.getString(R.string.un_deal_danger_tips), unhandledProblems.size()));
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);

            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg_yellow));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center_yellow));

        } else {
            findViewById(TextView.class, R.id.tv_security_status).setText(R.string.security_scan);
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_green_selector_round100dp);

            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_bg));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_security_center));
        }
        ((TextView) scrollView.getStubView(R.id.tv_security_status_stub)).setText(findViewById(TextView.class, R.id.tv_security_status).getText());

        // The hot dot shows only when last_hot_dot_feature equals 16; an unset value reads as 0
        // and hides it.
        findViewById(R.id.tv_hotDot_security).setVisibility(16 == AppPreferences.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);
        // Every status refresh also reloads the locker card through an asynchronous callback.
        loadLockerApps();
    }

    private void startRingAnimation() {
        // The view and the animation are looked up only on the first start and then kept; the
        // check below skips the start if either is missing.
        if(securityBg == null) {
            securityBg = findViewById(ImageView.class, R.id.iv_security_bg);
            circleAnim = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_circle_animation);
        }

        if(securityBg != null && circleAnim != null) {
            securityBg.startAnimation(circleAnim);
        }
    }

    private void stopRingAnimation() {
        if(circleAnim != null) {
            // Only cancels the animation; securityBg keeps its reference for the next start.
            circleAnim.cancel();
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
        // After a scroll-up, coming back refreshes the ad; otherwise the ring animation resumes,
        // and only one of the two happens.
        if(hasScrolled)
            adManager.refreshAD();
        if(!hasScrolled)
            startRingAnimation();
    }


    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        stopRingAnimation();
    }


    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // doInit runs in a queued task and may not have run yet; until it has, the views and list
        // are not set up, so the resume does nothing.
        if(didInit()){
            unhandledProblems.clear();
            unhandledProblems.addAll(SecurityProblemDao.getUnHandleProblem());
            refreshStatus();
        }
    }

    private void loadLockerApps(){
        // The callback clears the icon row and the candidate list each time, so repeated refreshes
        // do not pile up icons; its data is cast to a list of package names.
        AppLockerManager.getInstance().getShouldAppLockerList(true,new AppLockerManager.BoostResultListener() {
            @Override
            public void onResult(Object data) {
                List<String> appList = (List<String>) data;
                List<String> lockerAppList = LockerAppDao.getLockerAppList();
                LinearLayout lockerApplayout = (LinearLayout) scrollView.findViewById(R.id.layout_card_locker_apps);
                lockerApplayout.removeAllViews();
                lockerAppPackages.clear();
                lockerAppPackages.addAll(appList);

                // If any app is already locked, the card hides the check view and shows the locked
                // count in locale format; if none is locked, it shows candidate icons.
                if(lockerAppList.size() != 0) {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.GONE);
                    String lockNum = FormatUtils.formatLocaleInteger(lockerAppList.size());
                    String text = ResourceUtils.getString(R.string.locker_card_des_none);
                    String card_content = String.format(text, lockNum);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(Html.fromHtml(card_content));
                }else {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.VISIBLE);
                    String text = ResourceUtils.getString(R.string.feature_fill_locker_des);
                    // An empty candidate list switches the text to locker_tip.
                    if(appList.size() == 0) {
                        text = ResourceUtils.getString(R.string.locker_tip);
                    }
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(text);

                    // Up to four candidates show all their icons; five or more show three,
                    // followed by the more icon below. Example: 4 apps give 4 icons, and 6 apps
                    // give 3 icons plus the more icon.
                    int appsCount = appList.size() > 4? 3 : appList.size();
                    for(int i = 0; i < appsCount; i++) {
                        ImageView img = new ImageView(ApplicationEx.getInstance());
                        img.setImageBitmap(PackageUtils.getPackageBitmapIcon(appList.get(i)));
                        // Each icon is 40dp square with a 16dp right margin and sits at the bottom
                        // of the row.
                        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        imgLp.rightMargin = ScreenUtils.dp2Px(16);
                        imgLp.gravity = Gravity.BOTTOM;
                        img.setLayoutParams(imgLp);
                        lockerApplayout.addView(img);
                    }
                    // 应用较多时追加"更多"图标
                    if(appList.size() > 4) {
                        ImageView img = new ImageView(ApplicationEx.getInstance());
                        img.setBackgroundResource(R.drawable.ico_more);
                        LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        imgLp.rightMargin = ScreenUtils.dp2Px(16);
                        imgLp.gravity = Gravity.BOTTOM;
                        img.setLayoutParams(imgLp);
                        lockerApplayout.addView(img);
                    }
                }
            }
        });
    }

    @Override
    public void onScroll(int scrollY, int state, boolean touching) {
        // An ad is requested on every state-4 event past 5dp of scroll while no ad has shown and
        // the server config allows it; once adShown is set the requests stop.
        if(4 == state && scrollY > ScreenUtils.dp2Px(5) &&
                !adShown && ServerConfigManager.getInstance().isMainSecurityAdEnable()) {
            adManager.refreshAD();
        }

        // A touching state-4 event marks the card as scrolled and stops the ring, and the
        // analytics event fires only on the first such event since the last reset; a touching
        // state-3 event clears the flag and restarts the ring.
        if(4 == state && touching) {
            if(!hasScrolled) {
                Analytics.logEvent("\u5b89\u5168\u4e3b\u9875\u4e0a\u6ed1");
            }
            hasScrolled = true;
            stopRingAnimation();
        } else if(3 == state && touching){
            hasScrolled = false;
            startRingAnimation();
        }
    }

    /**
     * Ad config for this card: the big Facebook layout, 8dp side margins and 24dp media padding;
     * its onAdShow also sets adShown, which ends the ad requests from scrolling.
     */
    private class AdStyle extends DefaultAdConfig {
        public AdStyle(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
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

        @Override
        public void onAdShow() {
            super.onAdShow();
            adShown = true;
        }
    }
}
