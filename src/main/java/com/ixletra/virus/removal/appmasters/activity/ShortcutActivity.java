/*
 * Runs a one-screen memory boost: a scan spin while cleanable tasks are collected off the UI
 * thread, a boost screen where app icons fly into the centre in batches, and then a result panel
 * with an ad that slides up. The scan hands the deduplicated package names to the boost stage and
 * starts the real clean. The result is gated by two flags: `animDone`, set by the progress timer,
 * and `resultReady`, set when the last icon batch finishes. Only the second of these events shows
 * the result. A boost recorded within the last 30 minutes skips straight to the result panel.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.MemoryCleaner;
import com.ixletra.virus.removal.appmasters.model.event.LongPressFlag;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;
import com.ixletra.virus.removal.appmasters.view.CircleProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutActivity extends BaseActivity implements MemoryCleaner.MemoryCleanCallback {

    HashSet<String> cleanPackages = new HashSet<>();
    ArrayList<String> pendingPackages = new ArrayList<>();
    ArrayList<TaskInfo> cleanedApps = new ArrayList<>();
    SparseArray<AnimHolder> animHolders = new SparseArray<>();
    int iconIndex = 0;

    RelativeLayout scanLayout;
    RelativeLayout boostLayout;
    ImageView scanIcon;
    CircleProgressBar boostProgressBar;
    TextView boostPercent;
    Animation scanAnimation;
    private long scanStartTime;
    AtomicBoolean allIconsShown = new AtomicBoolean(false);
    private AdManager adLoader;
    private boolean adShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Turkish language setting selects a separate layout; every other language uses the
        // default one.
        int layoutId = AppSettings.get().getLanguage().equals("tr")?R.layout.activity_shortcut_tr:R.layout.activity_shortcut;
        setContentView(layoutId);

        bindViews();
        initAd();

        // a boost within the last 30 minutes skips straight to the result
        long lastBoostTime = AppPreferences.getLong("last_boost_time", 0);
        long current = System.currentTimeMillis();
        // The window is 1,800,000 ms. `showResult(false)` passes its gate here because both flags
        // start as true, and it does not refresh the stored time. With `cleanedApps` still empty,
        // the panel shows the best-performance text.
        if ((current - lastBoostTime) < 30 * 60 * 1000) {
            showResult(false);
        } else
            startScan();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the repeating icon task so it cannot touch views after the activity is gone.
        TaskScheduler.removeScheduledTask(iconUpdater);
        EventBus.getDefault().unregister(this);
        adLoader = null;
    }

    /**
     * The EventBus calls this on the main thread. Any event whose flag is not set closes the
     * screen.
     */
    public void onEventMainThread(LongPressFlag longPressFlag){
        if (!longPressFlag.longPressed){
            finish();
        }
    }


    private void initAd() {
        View view = getWindow().getDecorView();
         // The ad wrapper is attached to the whole decor view and starts loading at once, while
         // the scan is still running.
         adLoader = new AdManager(new ShortcutAdView(view, "", "ca-app-pub-banner", 2,
                "", false));
        adLoader.refreshAD();

    }

    private void bindViews(){
        scanLayout = (RelativeLayout) findViewById(R.id.layout_scan);
        boostLayout = (RelativeLayout) findViewById(R.id.layout_boost);
        scanIcon = (ImageView) findViewById(R.id.iv_scan);
        boostProgressBar = (CircleProgressBar) findViewById(R.id.cpb_boost_circle_bar);
        boostPercent = (TextView) findViewById(R.id.tv_boost_percent);
        boostPercent.setText(FormatUtils.formatLocaleInteger(0));
        // The percent number and its unit are separate views, so the number can be
        // locale-formatted on its own.
        findViewById(TextView.class, R.id.tv_percent_unit).setText("%");

        // move ad below screen initially
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.linAdView).getLayoutParams();
        // Setting the top margin to the full screen height places the ad container just off-screen
        // until `slideAdUp` translates it into view.
        params.topMargin = ScreenUtils.getScreenHeight(); // push down by screen size
        findViewById(R.id.linAdView).setLayoutParams(params);
    }

    private void startScan() {
        Logger.d("ShortcutActivity", "startScan");
        scanLayout.setVisibility(View.VISIBLE);
        boostLayout.setVisibility(View.INVISIBLE);
        startScanAnimation();


        TaskScheduler.run(new Runnable(){

            @Override
            public void run() {
                // Runs on a background thread, so the possibly slow task query does not block the
                // spin animation.
                final List<TaskInfo> cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);

                // Keeps the scan on screen for at least 2 s from `scanStartTime`. If the query
                // took 600 ms, the wait is 1400 ms. If it took 2500 ms, the result is -500, which
                // is clamped to 0.
                long timeToWait = 2000 - (System.currentTimeMillis() - scanStartTime);
                TaskScheduler.scheduleTaskOnUiThread(Math.max(0, timeToWait), new Runnable(){

                    @Override
                    public void run() {
                        // The activity may have been closed during the wait.
                        if (isFinishing())
                            return;

                        cleanedApps.addAll(cleanList);
                        for (TaskInfo info : cleanList) {
                            // The set drops duplicate names. `pendingPackages` then receives them
                            // in the set's iteration order, which is unordered.
                            cleanPackages.add(info.name);
                        }
                        pendingPackages.addAll(cleanPackages);

                        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                            @Override
                            public void run() {
                                // A cloned list is passed, so later changes to `cleanedApps` do
                                // not reach the cleaner. The clean starts 1 s after the boost
                                // visuals begin.
                                MemoryCleaner.getInstance().doMemoryClean(ShortcutActivity.this, (ArrayList<TaskInfo>) cleanedApps.clone(), 50);
                            }
                        });


                        onScanFinished();
                    }


                });
            }

        });


    }

    private void startScanAnimation() {
        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.boost_scan_rotate_animation);
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(scanAnimation);
        // The start time is taken before `startScan` launches the background query that reads it.
        scanStartTime = System.currentTimeMillis();
    }

    private void onScanFinished() {
        findViewById(R.id.tv_desc).setVisibility(View.GONE);
        playTransitionAnimation();
    }

    /**
     * Shrinks and fades the scan icon over 800 ms. Meanwhile a task posted with 0 delay grows the
     * boost centre in over 1000 ms. When the centre's animation ends, the icon holders are built
     * and the icon, progress and percent animations start together.
     */
    private void playTransitionAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(true);
        animationSet.setDuration(800);

        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
            @Override
            public void run() {
                AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1);
                ScaleAnimation scaleAnimation1 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                AnimationSet animationSet1 = new AnimationSet(true);
                animationSet1.addAnimation(alphaAnimation1);
                animationSet1.addAnimation(scaleAnimation1);
                animationSet1.setDuration(1000);
                animationSet1.setFillAfter(true);
                animationSet1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Holders are built only now, after the boost layout is visible and laid
                        // out, because each fly animation captures icon positions and the centre
                        // point when it is created.
                        initAnimHolders();
                        startBoostAnim();
                        startProgressAnim();
                        startPercentCounter();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                boostLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_anim_center).startAnimation(animationSet1);
            }
        });
        scanIcon.clearAnimation();
        scanIcon.startAnimation(animationSet);
    }

    private float[] getAnimCenter() {
        RelativeLayout layoutAnimCenter = (RelativeLayout) findViewById(R.id.layout_anim_center);
        // The sum is halved in integer arithmetic before the conversion to float. For example,
        // left 101 and right 300 give 200.
        float x = ((layoutAnimCenter.getLeft() + layoutAnimCenter.getRight()) / 2);
        float y = ((layoutAnimCenter.getTop() + layoutAnimCenter.getBottom()) / 2);
        return new float[] {x, y};
    }

    private float[] computeTargetPosition(View v) {
        if (v == null)
            return new float[] {0, 0};

        float[] center = getAnimCenter();
        float[] pos = new float[2];
        // Returns the top-left position that puts the view's centre on the anim centre. For a
        // centre x of 200 and a width of 48, this gives 176.
        pos[0] = center[0] - v.getWidth() / 2;
        pos[1] = center[1] - v.getHeight() / 2;
        return pos;
    }

    /**
     * Counts the holder sets that are still running. Keys 0..3 are read by index, which matches
     * how `initAnimHolders` fills them.
     */
    private boolean isSingleAnimRunning() {
        synchronized (animHolders) {
            int count = 0;
            for (int i = 0; i < animHolders.size(); ++i) {
                if (animHolders.get(i).animSet.isRunning())
                    count++;
            }

            // The set that is ending no longer counts as running, so the last one sees none.
            return count <= 1;
        }
    }

    /**
     * A single listener is shared by all four icon sets, so it fires whenever any set ends.
     * `showResult` still returns early until the progress timer has also set `animDone`.
     */
    private Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The result is shown only after the final batch of icons has been assigned and
            // at most one other icon set still runs when this one ends.
            if (allIconsShown.get() && isSingleAnimRunning()){
                Logger.d("shortcut", "all played ....");
                resultReady = true;
                showResult(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Flies the icon from its current spot to the centre over 500 ms while fading it out and
     * shrinking it to 20%. The start values are fixed here, so each restart begins from the same
     * place.
     */
    private AnimatorSet createFlyAnimation(View v) {
        float[] dest = computeTargetPosition(v);

        ObjectAnimator animationX = ObjectAnimator.ofFloat(v, "x", v.getX(), dest[0]);
        ObjectAnimator animationY = ObjectAnimator.ofFloat(v, "y", v.getY(), dest[1]);
        ObjectAnimator animationAlpha = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
        ObjectAnimator animationScaleX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.2f);
        ObjectAnimator animationScaleY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 0.2f);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateInterpolator());
        set.play(animationX).with(animationY).with(animationAlpha).with(animationScaleX).with(animationScaleY);
        set.setDuration(500);
        set.addListener(animListener);
        return set;
    }

    class AnimHolder {
        ImageView icon;
        AnimatorSet animSet;
        /**
         * `true` means the icon got a new drawable on this tick and should fly on the next stagger
         * pass.
         */
        boolean pending;
    }

    private AnimHolder createAnimHolder(int iconIndex) {
        AnimHolder animHolder = new AnimHolder();

        // Only indices 0..3 map to icon views. `initAnimHolders` passes no other value.
        switch (iconIndex) {
            case 0:
                animHolder.icon = (ImageView) findViewById(R.id.iv_object_0);
                break;
            case 1:
                animHolder.icon = (ImageView) findViewById(R.id.iv_object_1);
                break;
            case 2:
                animHolder.icon = (ImageView) findViewById(R.id.iv_object_2);
                break;
            case 3:
                animHolder.icon = (ImageView) findViewById(R.id.iv_object_3);
                break;
        }

        animHolder.animSet = createFlyAnimation(animHolder.icon);
        animHolder.pending = false;
        return animHolder;
    }

    private void initAnimHolders() {
        for (int i = 0; i < 4; ++i) {
            animHolders.put(i, createAnimHolder(i));
        }
    }

    private void startBoostAnim(){
        Logger.d("ShortcutActivity", "startBoostAnim");

        // top up the icon list with installed packages so the animation has enough to show
        if (pendingPackages.size() < 12) {
            for (PackageInfo packageInfo : AppInfoManager.getInstance().getPackageInfoList(false)) {
                if (!pendingPackages.contains(packageInfo.packageName)) {
                    pendingPackages.add(packageInfo.packageName);
                    if (pendingPackages.size() >= 12)
                        break;
                }
            }
        }

        scanLayout.setVisibility(View.INVISIBLE);
        boostLayout.setVisibility(View.VISIBLE);
        // Both flags are cleared, so the result now needs both the timer and the last icon batch.
        animDone = false;
        resultReady = false;

        // `iconUpdater` runs immediately and then every 1000 ms, until `showResult` or `onDestroy`
        // removes it.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 1000, iconUpdater);
    }

    private Runnable iconUpdater = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (isFinishing())
                        return;

                    synchronized (pendingPackages) {
                        int counter = 0;
                        // Hands the next names to the holders in order, at most four per tick,
                        // with `iconIndex` as the shared cursor. With 6 names, the first tick
                        // fills holders 0–3 and the second fills holders 0–1. Holders 2–3 stay
                        // unpending on that second tick and do not fly.
                        while (counter < animHolders.size() && iconIndex < pendingPackages.size()) {
                            String packageName = pendingPackages.get(iconIndex);
                            AnimHolder animHolder = animHolders.get(counter);
                            animHolder.icon.setImageDrawable(PackageUtils.getPackageIcon(packageName));
                            animHolder.pending = true;
                            iconIndex++;
                            counter++;
                        }
                    }

                    // This is set on the tick that hands out the last name. Later ticks assign
                    // nothing, so those ticks start no animations.
                    if (iconIndex >= pendingPackages.size())
                        allIconsShown.set(true);

                    startIconAnimations();
                }
            });
        }
    };

    private void startIconAnimations() {
        for (int i = 0; i < animHolders.size(); ++i) {
            final AnimHolder animHolder = animHolders.get(i);
            // Holder i launches 200·i ms after the tick, so the four icons leave at 0, 200, 400
            // and 600 ms.
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable() {
                @Override
                public void run() {

                    if (isFinishing())
                        return;

                    if (animHolder.pending) {
                        animHolder.icon.setVisibility(View.VISIBLE);
                        animHolder.animSet.start();
                        animHolder.pending = false;
                    }
                }
            });
        }
    }

    private long getBoostDuration() {
        // Integer division groups the names into full batches of four. 12 or 13 names give 3500
        // ms, and 6 names give 1500 ms. The progress bar, the result timer and the percent counter
        // all read this same value, because `pendingPackages` is not changed after
        // `startBoostAnim`.
        long duration = (pendingPackages.size() / 4 * 1000) + 500;
        Logger.d("shortcut", "duration: " + duration);
        return duration;
    }

    private void startProgressAnim() {
        boostProgressBar.setProgressAnim(100);
        boostProgressBar.setAnimationDuration(getBoostDuration());
        boostProgressBar.startCustomAnimation();
        TaskScheduler.scheduleTaskOnUiThread(getBoostDuration(), new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    // This is one of the two conditions for the result. The icon listener supplies
                    // the other.
                    animDone = true;
                    showResult(true);
                }
            }
        });
    }

    private void startPercentCounter() {
        // Counts 0 to 100 over the boost duration, in step with the progress bar.
        ValueAnimator va = ValueAnimator.ofInt(0, 100);
        va.setDuration(getBoostDuration());

        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                boostPercent.setText(FormatUtils.formatLocaleInteger(value));
            }
        });

        va.start();
    }

    /**
     * Both flags start as true, so a `showResult` call that skips the boost passes the gate.
     */
    private boolean animDone = true;
    private boolean resultReady = true;

    /**
     * The activity is passed to the cleaner as its callback, but it reacts to none of the clean
     * events.
     */
    @Override
    public void onCleanStart() {

    }

    @Override
    public void onClean(String cleanPackage, long cleanSize) {

    }

    @Override
    public void onCleanFinish() {

    }

    /**
     * `recordTime` is true only when a boost actually ran, so the skip path never extends the
     * 30-minute window.
     */
    private void showResult(boolean recordTime){
        Logger.d("ShortcutActivity", "showResult");
        if (!resultReady || !animDone)
            return;

        if (recordTime){
            AppPreferences.setLong("last_boost_time", System.currentTimeMillis());
        }

        // Stops further icon ticks now that the boost screen is hidden.
        TaskScheduler.removeScheduledTask(iconUpdater);

        findViewById(R.id.linAdView).setVisibility(View.VISIBLE);

        boostLayout.setVisibility(View.INVISIBLE);

        int value = randomBoostPercent();
        // The formatted string is parsed as HTML, with the number followed by a percent sign.
        if (value > 0)
            findViewById(TextView.class, R.id.tvAppOptimization).setText(Html.fromHtml(String.format(ResourceUtils.getString(R.string.boost_memory), value + "%")));
        else
            findViewById(TextView.class, R.id.tvAppOptimization).setText(R.string.best_performance);

        slideAdUp();

        // If no ad has been displayed within 3 s, the screen closes itself. An ad that shows
        // before then sets `adShown` and keeps the screen open.
        if (!adShown){
            TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable(){

                @Override
                public void run() {
                    if (!adShown)
                        finish();
                }

            });
        }
    }

    /**
     * Picks a random value from a band chosen by the number of cleaned tasks. 0 tasks give 0, 1–3
     * give 2..6, 4–8 give 7..11, and 9 or more give 12..16.
     */
    private int randomBoostPercent(){
        int cleanCount = cleanedApps.size();
        Random random = new Random();
        if (cleanCount == 0)
            return 0;
        if (cleanCount < 4){
            return 2 + random.nextInt(5);
        }
        else if (cleanCount < 9){
            return 7 + random.nextInt(5);
        }
        return 12 + random.nextInt(5);
    }

    private void slideAdUp(){
        int screenHeight = ScreenUtils.getScreenHeight();
        ObjectAnimator moveUp = ObjectAnimator.ofFloat(findViewById(R.id.linAdView), "translationY",
                0, -(screenHeight + ScreenUtils.dp2Px(300))/2);
        moveUp.setDuration(1000);
        moveUp.start();
    }

    /**
     * Supplies the ad layouts and media padding for this screen, and ties the ad's show and click
     * events to the activity's lifetime.
     */
    private class ShortcutAdView extends DefaultAdConfig {
        public ShortcutAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int type, boolean isInstall) {
            return isInstall ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft(){
            // 8 dp of media padding is used on each side.
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight(){
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // This flag cancels the 3-second auto-close scheduled in `showResult`.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isFb) {
            super.onAdClicked(isFb);
            // Clicking either kind of ad closes the boost screen.
            finish();
        }
    }

}
