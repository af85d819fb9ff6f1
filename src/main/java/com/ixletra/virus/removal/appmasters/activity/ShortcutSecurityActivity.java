/*
 * Runs a security scan launched from a shortcut. A chain of scan actions runs while a spinning
 * icon, a looping strip of installed-app icons and a ticking percentage are shown. The ActionChain
 * callbacks store each result by action type, decide whether danger was found, and retune the
 * percent ticker so the shown number catches up with the chain's progress. When the last action
 * ends, the scan effects stop and a safe card, or a danger card with the flagged apps' icons,
 * slides up from the bottom. The danger card's button bundles every stored result into an intent
 * for a result screen. The safe card closes itself after a few seconds unless an ad has been
 * shown, and an ad click or a LongPressFlag event with longPressed false closes the screen at
 * once.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.executor.action.ActionChain;
import com.ixletra.virus.removal.appmasters.executor.action.ResponseTask;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.model.event.LongPressFlag;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;
import com.ixletra.virus.removal.appmasters.view.MyGridView;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

public class ShortcutSecurityActivity extends BaseActivity {
    LinearLayout scanLayout;
    LinearLayout safeLayout;
    LinearLayout dangerLayout;
    ImageView scanIcon;
    TextView percentText;
    private MyGridView scanGrid;
    private MyGridView dangerGrid;
    private ScanIconsAdapter scanAdapter;
    private DangerAppsAdapter dangerAdapter;
    private List<PackageInfo> installedPackages;
    private List<Drawable> scanIcons;
    /**
     * True while the icon loop may reschedule itself. addIconTask and the end of the fly-out both
     * check it, so clearing it lets the current step finish and then stops the loop.
     */
    private AtomicBoolean scanning;
    /**
     * Position of the next package whose icon goes into the strip. It wraps modulo the filtered
     * package count, so the strip cycles through the apps again and again.
     */
    private int iconIndex;
    /**
     * Latest result of each scan action, keyed by action type, so the start, update and finish
     * callbacks of one action overwrite the same entry.
     */
    private SparseArray<ScanResult> scanResults;
    private ActionChain scanner;
    /**
     * Package names reported by the virus action; the danger grid shows their icons.
     */
    private List<String> dangerPackages;

    /**
     * Percentage currently on screen. It only rises, by one per ticker tick.
     */
    private int shownPercent = 0;
    /**
     * Ticks still to show. The callbacks set it to the gap between a goal and shownPercent, and
     * each tick counts it down.
     */
    private int pendingPercent;
    /**
     * Value at which the ticker stops once the last action is running; startScanner sets it.
     */
    private int targetPercent;

    /**
     * Becomes true once any finished or failed action reports problems, and then stays true;
     * finishScan picks the danger card from it.
     */
    private boolean hasDanger;
    private boolean launching= false;
    private Animation rotateAnimation;
    /**
     * Set when the ad reports it was shown; it cancels the safe card's timed finish.
     */
    private boolean adShown = false;
    private AdManager adController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_security);

        iconIndex = 0;
        // The collections must exist before initViews, because the adapters read scanIcons and
        // dangerPackages as soon as the grids ask for items.
        scanResults=new SparseArray<>();
        installedPackages = new ArrayList<>();
        scanIcons=new ArrayList<>();
        dangerPackages=new ArrayList<>();
        scanning=new AtomicBoolean(false);


        initViews();

        initAd();

        // shouldSkipScan returns false, so the scanner always starts here.
        if (shouldSkipScan()) {
            finishScan(false);
        } else {
            startScanner();
        }

        // Once registered, LongPressFlag events reach onEventMainThread on the main thread until
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the chain and clears the scanning flag, so the icon loop does not reschedule
        // after the activity is gone.
        if(scanner!=null){
            scanner.cancel();
        }
        stopScanEffects();
        EventBus.getDefault().unregister(this);
        adController=null;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(LongPressFlag longPressFlag) {
        // A flag with longPressed false closes the screen; a true value leaves it open.
        if (!longPressFlag.longPressed) {
            this.finish();
        }
    }

    private void initAd() {
        // The ad config is built on the whole decor view, so the ad layouts are placed in this
        // window. Its callbacks below set adShown and can finish the activity.
        ShortcutAdView adView = new ShortcutAdView(getWindow().getDecorView(), "", "ca-app-pub-banner", 2, "", false);
        adController= new AdManager(adView);
        adController.refreshAD();
    }

    private void initViews() {
        scanLayout = (LinearLayout) findViewById(R.id.layout_scan);
        scanIcon = (ImageView) findViewById(R.id.iv_scan);
        percentText = (TextView) findViewById(R.id.tv_percent);
        safeLayout = (LinearLayout) findViewById(R.id.layout_result_safe);
        dangerLayout = (LinearLayout) findViewById(R.id.layout_result_danger);
        scanIcons.clear();
        scanGrid = (MyGridView) findViewById(R.id.gv_scan_apps);
        scanAdapter = new ScanIconsAdapter();
        scanGrid.setAdapter(scanAdapter);


        dangerGrid = (MyGridView) findViewById(R.id.grid_danger_apps);
        dangerAdapter= new DangerAppsAdapter();
        dangerGrid.setAdapter(dangerAdapter);
        findViewById(R.id.tv_danger_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the full result list in key order. Danger is re-derived here from any
                // result whose extra list is non-empty, apart from the hasDanger field, and that
                // choice picks which result activity opens.
                ArrayList<ScanResult> results = new ArrayList<ScanResult>();
                boolean hasDanger=false;
                for(int i=0;i<scanResults.size();i++){
                    ScanResult result = scanResults.valueAt(i);
                    results.add(result);
                    if(result.extra !=null&&((List<SecurityProblemInfo>)result.extra).size()>0){
                        hasDanger=true;
                    }
                }
                launchResultScreen(hasDanger, results);
            }
        });
        // Applies the app font to the six text views of the scan, safe and danger layouts.
        FontHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_safe_desc, R.id.tv_danger_title, R.id.tv_danger_view,
                R.id.tv_virus_found, R.id.tv_percent, R.id.tv_virus_scanning});
    }

    private boolean shouldSkipScan() {
       return false;
    }

    private void launchResultScreen(boolean hasDanger, ArrayList<ScanResult> results) {
        final Intent intent = IntentUtil.createActivityStartIntent(this,
                hasDanger ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        // The caller's parent_type extra is passed on unchanged, together with the result list, a
        // feature id of 64 and the back_to_main flag.
        String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result",results);
        intent.putExtra("parent_type",parentType);
        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        launching=true;
        // The start waits 500 ms and is skipped if the activity began finishing meanwhile, such as
        // after an ad click or a long-press event. The result screen then replaces this one.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if(!isFinishing()){
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void showSafeResult() {
        // The card is made visible but transparent first, so it gets laid out and animateSafeIn
        // can read its real height when the delay ends.
        safeLayout.setVisibility(View.VISIBLE);
        safeLayout.setAlpha(0);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                safeLayout.setAlpha(1);
                animateSafeIn();
                // With no ad shown, the card closes the screen 3000 ms after appearing. The check
                // is repeated at that time, so an ad shown in between keeps the screen open.
                if(!adShown){
                    TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                        @Override
                        public void run() {
                            if(!adShown){
                                finish();
                            }
                        }
                    });
                }
            }
        });
    }

    private void showDangerResult() {
        // Same two-step reveal as the safe card, but with no timed finish, so the screen stays
        // until the user acts.
        dangerLayout.setVisibility(View.VISIBLE);
        dangerLayout.setAlpha(0);
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                dangerLayout.setAlpha(1);
                animateDangerIn();
            }
        });
    }

    private void finishScan(boolean hasDanger) {
        // Stopping the effects clears scanning, so the icon loop ends after its current step. The
        // scan layout is then hidden.
        stopScanEffects();
        scanLayout.setVisibility(View.GONE);
        // The branch follows the hasDanger field set by the finish and error callbacks.
        if(this.hasDanger){
            showDangerResult();
        }else{
            showSafeResult();
        }
    }

    private void startRotateAnimation() {
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.security_scan_rotate_animation);
        // A linear interpolator keeps the spin at a constant speed, with no easing.
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        scanIcon.startAnimation(rotateAnimation);
    }

    private void stopRotateAnimation() {
        scanIcon.clearAnimation();
    }

    private void loadInstalledApps() {
        // Only non-system packages that are not in AppConfig.excludedPackages go into the icon
        // strip. An empty result makes addIconTask return at once, so no icons appear.
        List<PackageInfo> installed=AppInfoManager.getInstance().getPackageInfoList(false);
        List<String> filters= AppConfig.excludedPackages;
        for (PackageInfo info:installed){
            if(!PackageUtils.isSystemApp(info.packageName) && !filters.contains(info.packageName)){
                installedPackages.add(info);
            }
        }
        // Setting scanning before scheduling lets the first addIconTask, 1000 ms later, keep
        // rescheduling itself.
        scanning.set(true);
        TaskScheduler.schedule(1000,addIconTask);
    }

    private void stopIconLoop(){
        scanning.set(false);
    }

    private void startScan(){
        startRotateAnimation();
        loadInstalledApps();
    }
    private void animateSafeIn() {
        int screenHeight = ScreenUtils.getScreenHeight();
        float offset;
        int height = safeLayout.getHeight();
        // A height of 0 means the card is not laid out yet, so 300 dp is used instead.
        if (height == 0) {
            height = ScreenUtils.dp2Px(300);
        }
        // Centres the card vertically. With a 1920 px screen and a 600 px card, the end y is 960 -
        // 300 = 660.
        offset = (screenHeight / 2.0f) - (height / 2.0f);
        // Animates y from the screen height, just below the visible area, to that offset over one
        // second.
        ObjectAnimator oa = ObjectAnimator.ofFloat(safeLayout, "y", screenHeight, offset);
        oa.setDuration(1000);
        oa.start();
    }

    private void animateDangerIn() {
        int screenHeight = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams rootLayoutParams = dangerLayout.getLayoutParams();
        float offset;
        int height = dangerLayout.getHeight();
        // An unmeasured danger card falls back to 176 dp. It uses the same centre formula and
        // one-second slide from below.
        if (height == 0) {
            height = ScreenUtils.dp2Px(176);
        }
        offset = (screenHeight / 2.0f) - (height / 2.0f);
        ObjectAnimator oa = ObjectAnimator.ofFloat(dangerLayout, "y", screenHeight, offset);

        oa.setDuration(1000);
        oa.start();
    }

    private void stopScanEffects() {
        stopRotateAnimation();
        stopIconLoop();
    }

    private void startScanner(){
        // Math.random()*9 lies in [0, 9), so the int cast gives 0 to 8, and the target lands
        // between 90 and 98.
        targetPercent=(int) (Math.random()*9+90);
        if(scanner !=null){
            scanner.cancel();
        }
        scanner = new ActionChain(new ResponseTask.ResponseCallback() {
            @Override
            public void onScanActionStart(ScanResult result) {
                // The ticker period is the action's size divided by the percentage points still to
                // show. Reaching 40 with 10 shown gives 30 steps, and a size of 3000 gives 3000 /
                // 30 = 100 ms per tick. A zero gap keeps the current ticker.
                scanResults.put(result.scanInfo.getType(), result);
                pendingPercent = (scanner.getPercentage() - shownPercent);
                if (pendingPercent != 0) {
                    updatePercentage(result.size / pendingPercent);
                }
            }
            @Override
            public void onScanActionUpdated(ScanResult result) {
                // Updates only replace the stored result; they do not move the percentage.
                scanResults.put(result.scanInfo.getType(), result);
            }

            @Override
            public void onScanActionFinish(final ScanResult result) {
                scanResults.put(result.scanInfo.getType(), result);
                // Result handling moves to the UI thread because it touches the danger adapter,
                // the ticker counters and the views.
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once an action has reported danger, later results are not checked, so
                        // their packages are not added to the danger grid.
                        if(!hasDanger){
                            hasDanger=!processScanResult(result);
                        }
                        if (scanner.isLastAction()) {
                            // On the last action, the remaining gap to 100 is spread over about
                            // one second. With 60 shown there are 40 steps at 1000 / 40 = 25 ms
                            // each. A gap of 0 is raised to 1 so the division cannot be by zero.
                            pendingPercent = 100 - shownPercent;
                            if (pendingPercent == 0) {
                                pendingPercent = 1;
                            }
                            updatePercentage(1000/ pendingPercent);
                            // The result card appears 1200 ms later, giving the ticker that much
                            // time to run.
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    finishScan(true);
                                }
                            });

                        }
                        // The next action is requested after every finish, including the last one.
                        scanner.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanResult result) {
                // An error is handled like a finish, but it is queued with a zero delay instead of
                // runOnUiThread, and the card is shown at once rather than after 1200 ms.
                scanResults.put(result.scanInfo.getType(), result);
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if(!hasDanger){
                            hasDanger=!processScanResult(result);
                        }
                        if (scanner.isLastAction()) {
                            pendingPercent = 100 - shownPercent;
                            if (pendingPercent == 0) {
                                pendingPercent = 1;
                            }
                            updatePercentage(1000/ pendingPercent);
                            finishScan(true);
                        }
                        scanner.runNextAction();
                    }
                });
            }
        }, 4);
        scanner.init();
        scanner.start();
        startScan();

    }

    /**
     * Ticker run at a fixed rate by updatePercentage. Each tick raises the shown percentage by one
     * on the UI thread and writes it to percentText.
     */
    Runnable percentUpdater=new Runnable() {
        @Override
        public void run() {
            // Runs on the scheduler's thread; the UI part below counts the tick down where the
            // callbacks set the counter, so a negative value means this tick had nothing left to
            // show.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingPercent--;
                    if(pendingPercent<0){
                        TaskScheduler.removeScheduledTask(percentUpdater);
                    }else{
                        shownPercent++;
                        boolean isLast = scanner.isLastAction();

                        // Once the last action is running, reaching targetPercent exactly stops
                        // the ticker there instead of counting on to 100.
                        if (shownPercent == targetPercent & isLast) {
                            shownPercent = targetPercent;
                            TaskScheduler.removeScheduledTask(percentUpdater);
                        }
                        // The format string resource is filled with the locale-formatted number.
                        String percent = getString(R.string.format_percent);
                        percent = String.format(percent, FormatUtils.formatLocaleInteger(shownPercent));
                        percentText.setText(percent);
                    }
                }
            });
        }
    };

    // Restarts the percent ticker with the given period
    public void updatePercentage(long delayTime){
        try {
            // Removing first keeps only one ticker scheduled. The new one fires at once (initial
            // delay 0) and then every delayTime ms. Any exception while scheduling is printed, and
            // the old ticker stays removed.
            TaskScheduler.removeScheduledTask(percentUpdater);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, delayTime, percentUpdater);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when danger was found; the callers invert this into hasDanger. Only
     * ACTION_VIRUS results are inspected: their extra is a List of SecurityProblemInfo, and its
     * package names are appended to the danger grid. Any other action type is logged as an
     * unhandled error and counts as clean.
     */
    private boolean processScanResult(ScanResult result) {
        switch (result.scanInfo) {
            case ACTION_VIRUS:
                if((result.extra)!=null && ((List<SecurityProblemInfo>)result.extra).size()>0){
                    for(SecurityProblemInfo info:(List<SecurityProblemInfo>)result.extra){
                        dangerPackages.add(info.packageName);
                    }
                    dangerAdapter.notifyDataSetChanged();
                    return false;
                }
                break;
            default:
                Logger.error(new Exception("unhandled Action Result" + result.scanInfo));
                break;

        }
        return true;
    }

    Runnable flyOutTask=new Runnable() {
        @Override
        public void run() {
            // Runs only with exactly five icons. Every grid child that is currently laid out
            // slides up by its own height plus 50 px over 300 ms, after a 300 ms start delay.
            if(scanIcons.size()==5){
                Collection<Animator> collection=new ArrayList<>();
                AnimatorSet animations= new AnimatorSet();
                for(int i=0;i<scanAdapter.getCount();i++){
                    View view=scanGrid.getChildAt(i);
                    if(view != null){
                        ObjectAnimator animation = ObjectAnimator.ofFloat(view, "y", view.getY(),view.getY()-view.getHeight()-50);
                        animation.setDuration(300);
                        collection.add(animation);
                    }
                }
                animations.playTogether(collection);
                animations.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) {}

                    @Override public void onAnimationEnd(Animator animator) {
                        // After the slide, the strip is emptied and, while scanning, refilled from
                        // its first icon 300 ms later. If scanning was cleared meanwhile, the loop
                        // ends here with an empty strip.
                        scanIcons.clear();
                        scanAdapter.notifyDataSetChanged();
                        if(scanning.get()){
                            // added again
                            TaskScheduler.schedule(300, addIconTask);
                        }
                    }

                    @Override public void onAnimationCancel(Animator animator) {}

                    @Override public void onAnimationRepeat(Animator animator) {}
                });
                animations.setStartDelay(300);
                animations.start();
            }
        }
    };
    Runnable addIconTask=new Runnable() {
        @Override
        public void run() {
            // The scheduler runs this off the UI thread, so the work is re-posted because it
            // changes scanIcons and the adapter. Each run adds one icon and reschedules itself in
            // 200 ms while fewer than five are shown, so the fifth arrives about 800 ms after the
            // first. At five it hands over to flyOutTask.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty package list ends the loop here without rescheduling.
                    if (installedPackages.isEmpty()) {
                        return;
                    }
                    // The index is taken modulo the size when read and when advanced, so with 3
                    // packages the icons go 0, 1, 2, 0, 1 and on.
                    PackageInfo nextPackage=installedPackages.get(iconIndex%installedPackages.size());
                    Drawable drawable= PackageUtils.getPackageIcon(nextPackage.packageName);
                    scanIcons.add(drawable);
                    scanAdapter.notifyDataSetChanged();
                    iconIndex=(iconIndex+1)%installedPackages.size();
                    if(scanIcons.size()<5){
                        // With scanning cleared, a partly filled strip stays as it is.
                        if(scanning.get()){
                            TaskScheduler.schedule(200, addIconTask);
                        }
                    }else if(scanIcons.size()==5){
                        TaskScheduler.runOnUiThread(flyOutTask);
                    }
                }
            });
        }
    };

    /**
     * Feeds scanIcons to the strip grid, reusing row views through convertView.
     */
    private class ScanIconsAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return scanIcons.size();
        }

        @Override
        public Object getItem(int position) {
            return scanIcons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView= getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item,null);
            }
            Drawable icon=scanIcons.get(position);
            ImageView iconImage= ViewFinder.get(convertView, R.id.iv_image);
            iconImage.setImageDrawable(icon);
            // Only the last position scales from 0 to full size over 500 ms, so the icon just
            // added pops in.
            if(position==getCount()-1){
                //execute scale animation
                ObjectAnimator animationX = ObjectAnimator.ofFloat(convertView, "scaleX", 0f,1f);
                ObjectAnimator animationY = ObjectAnimator.ofFloat(convertView, "scaleY", 0f,1f);
                AnimatorSet animations = new AnimatorSet();
                animations.setDuration(500);
                animations.play(animationX).with(animationY);
                animations.start();
            }
            return convertView;
        }
    }

    /**
     * Lists the flagged package names and loads each icon from its package name every time a cell
     * is bound.
     */
    private class DangerAppsAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return dangerPackages.size();
        }

        @Override
        public Object getItem(int position) {
            return dangerPackages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView= getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item,null);
            }
            Drawable icon= PackageUtils.getPackageIcon(dangerPackages.get(position));
            ImageView iconImage=ViewFinder.get(convertView, R.id.iv_image);
            iconImage.setImageDrawable(icon);
            return convertView;
        }
    }

    /**
     * Supplies the shortcut-specific ad layouts and an 8 dp media padding on each side to the ad
     * config.
     */
    private class ShortcutAdView extends DefaultAdConfig {
        public ShortcutAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override public int getAdmobViewRes(int adType, boolean appInstall) {
            // adType is not used.
            return appInstall ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Marking the ad as shown cancels the safe card's automatic finish.
            ShortcutSecurityActivity.this.adShown = true;
        }

        @Override public void onAdClicked(boolean installview) {
            super.onAdClicked(installview);
            // Clicking an ad closes this screen.
            ShortcutSecurityActivity.this.finish();
        }
    }
}
