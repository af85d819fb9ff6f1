/*
 * Runs an animated security scan screen: it loads an interstitial ad, starts a looping sound and,
 * 500 ms after creation, builds an ActionChain of scan steps for the scan type given in the
 * intent. The chain's callbacks store each step's ScanResult in a SparseArray keyed by type, which
 * the inner adapter shows as list rows. The same callbacks set how many steps the shared
 * progressTicker may advance the displayed percentage. When the last step ends, showResult records
 * the scan time and chooses between the safe animation and an immediate result screen. Either way
 * the collected results go to a result activity before this screen finishes, with canFinish,
 * resultShown and hasProblem coordinating these paths.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.executor.action.ActionChain;
import com.ixletra.virus.removal.appmasters.executor.action.ResponseTask;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.model.event.FeatureExitEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;
import com.ixletra.virus.removal.appmasters.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActivity extends BaseActivity {

    private TextView percentText;
    private TextView percentSignText;

    private ListView scanList;
    private ScanItemAdapter adapter;
    private ActionChain scanner;

    /**
     * Keyed by scanInfo.getType(), so each later callback for the same check replaces its row
     * instead of adding one; SparseArray keeps keys sorted, so rows and the result list follow
     * type order, not arrival order.
     */
    private SparseArray<ScanResult> scanResults = new SparseArray<ScanResult>();
    private int scanType;
    /**
     * scannedCount is the number shown as the percentage; targetCount is drawn per scan in 90..98;
     * remainingSteps is how many ticks the ticker may still take before removing itself.
     */
    private int scannedCount = 0;
    private int targetCount = 0;
    private int remainingSteps;
    private Animation rotateAnimation;

    private int blueColor = ResourceUtils.getColor(R.color.color_4A90E2);
    private int orangeColor = ResourceUtils.getColor(R.color.color_F5A623);

    /**
     * Becomes true once any finished or failed step is judged unsafe by isActionSafe, and from
     * then on is not re-evaluated.
     */
    private boolean hasProblem;
    /**
     * Set once a result screen is being opened, so onFinish does not also open the back
     * destination.
     */
    private boolean resultShown;
    /**
     * False only while the safe animation plays, so a back press in that window shows the ad and
     * stops the sound but leaves the screen open.
     */
    private boolean canFinish = true;


    public ImageView mMuteAudio;


    /**
     * Created in loadAudio and released and nulled by stopAudio, which is why every other use
     * checks it for null.
     */
    public MediaPlayer mpintro;


    // Advances the displayed percentage by one step per tick
    Runnable progressTicker = new Runnable() {

        @Override
        public void run() {
            // Each tick uses up one step on the UI thread, where the callbacks set remainingSteps;
            // once it drops below zero the ticker removes itself, so one ticker run covers at most
            // the steps set by the latest callback.
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    remainingSteps--;
                    if (remainingSteps < 0)
                    {
                        TaskScheduler.removeScheduledTask(progressTicker);
                    }
                    else
                    {
                        // A tick past targetCount is allowed while later steps remain; only the
                        // combination of reaching targetCount and being on the last action stops
                        // the ticker early.
                        ++scannedCount;
                            boolean isLastAction = scanner.isLastAction();
                        if (scannedCount == (targetCount) & isLastAction)
                        {
                            scannedCount = targetCount;
                            TaskScheduler.removeScheduledTask(progressTicker);
                        }
                        percentText.setText("" + FormatUtils.formatLocaleInteger(scannedCount));
                        percentSignText.setText("%");
                    }

                }

            });

        }

    };

    public InterstitialAd mInterstitialAd;


    /**
     * The ad loads in the background; showInterstitialAd shows it only if loading has completed by
     * the time the screen leaves.
     */
    public void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        mInterstitialAd.setAdUnitId("ca-app-pub-interstitial");

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);

    }

    public void onClickAudio(View view){
        // The player is gone once the screen has begun leaving.
        if (mpintro == null) {
            return;
        }
        // The audio_virus preference defaults to true, meaning sound on; the icon shows
        // off_speaker while playing and on_speaker while muted.
        if(AppPreferences.getBoolean("audio_virus", true)) {
            mpintro.pause();
            AppPreferences.setBoolean("audio_virus", false);
            mMuteAudio.setImageResource(R.drawable.on_speaker);
        }
        else{
            mpintro.start();
            AppPreferences.setBoolean("audio_virus", true);
            mMuteAudio.setImageResource(R.drawable.off_speaker);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turkish gets its own layout; every other language uses the default one, and both must
        // contain the views looked up below.
        setContentView(AppSettings.get().getLanguage().equals("tr") ? R.layout.activity_security_scan_tr: R.layout.activity_security_scan);
        // The ad, sound and views are set up after setContentView because loadAudio and initViews
        // look up views in that layout.
        initInterstitialAd();
        loadAudio();
        initViews();
        // The scan starts 500 ms after creation, and only if the activity has not begun finishing
        // or been destroyed (rotated) meanwhile.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed())
                {
                    startScan();
                }

            }

        });

    }

    public void stopAudio() {
        // The player is released once and then dropped, so a second onFinish, a later click and
        // onDestroy find it null.
        if (mpintro == null) {
            return;
        }
        // stop and release share one try, so an exception from either is printed and the reference
        // is still cleared below.
        try {
            mpintro.stop();
            mpintro.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mpintro = null;
    }

    /**
     * The ad is shown and the sound stopped on every call, even when canFinish blocks the rest.
     */
    public void onFinish() {
        showInterstitialAd();
        stopAudio();
        if (canFinish) {
            if (scanner != null)
            {
                scanner.cancel();
            }
            // When no result screen was opened, the main screen is not running and
            // shouldBackToMain() allows it, the back destination is started so finishing does not
            // leave the user with nothing behind.
            if (!resultShown && !MainActivity.isActive && shouldBackToMain())
            {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
            finish();
        }
    }

    public void showInterstitialAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded())
        {
            mInterstitialAd.show();
        }
    }

    public void loadAudio() {
        // The audio control area is made visible, and the looping player starts at once only if
        // the user has not muted it before.
        findViewById(R.id.layout_audio).setVisibility(View.VISIBLE);
        mMuteAudio = (ImageView) findViewById(R.id.audio_icon);
        mpintro = MediaPlayer.create(this,R.raw.virusscan);
        mpintro.setLooping(true);
        if(AppPreferences.getBoolean("audio_virus",true)) {
            mMuteAudio.setImageResource(R.drawable.off_speaker);
            mpintro.start();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The sound paused with the screen plays again on return, unless the user muted it.
        if (mpintro != null && AppPreferences.getBoolean("audio_virus", true)) {
            mpintro.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing player is paused, so a muted player stays idle through onPause and is not
        // restarted by onResume.
        if (mpintro != null && mpintro.isPlaying()) {
            mpintro.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed without onFinish (rotation) ends its scan and sound; a recreated one
        // starts its own.
        if (scanner != null) {
            scanner.cancel();
        }
        stopAudio();
    }

    @Override
    public void onBackPressed() {
        // A back press posts the exit event with true and the intent's feature id (0 if absent);
        // showResult posts the same event with false.
        EventBus.getDefault().post(new FeatureExitEvent(true,getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID,0)));
        onFinish();
    }

    private void initViews() {

        // scan_type defaults to 0; 1, 4, 16 and 32 select titles below, 1 also selects the wifi
        // timestamp and feature id, and 16 makes the chain scan a single package.
        scanType = getIntent().getIntExtra("scan_type",0);

        percentText = (TextView) findViewById(R.id.tvPercent);
        percentSignText = (TextView) findViewById(R.id.tvPercent2);

        percentText.setText(FormatUtils.formatLocaleInteger(0));
        percentSignText.setText("%");

        scanList = (ListView) findViewById(R.id.lv_scan_process);
        adapter = new ScanItemAdapter(this);
        scanList.setAdapter(adapter);

        scanList.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                View itemView = absListView.getChildAt(0);
                // getChildCount() is checked first, so the null from getChildAt(0) on an empty
                // list is never dereferenced; the cover hides when the list sits at its top and
                // shows once it has scrolled.
                if (absListView.getChildCount() == 0 || itemView.getTop() == 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

        });

        // The spinner rotates until fadeOutScanning cancels this animation.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.infinity_rotate_animation);
        findViewById(R.id.iv_security_scanning).startAnimation(rotateAnimation);

        // 1 gives the wifi title, 4 and 16 the virus title, 32 the malware title and any other
        // value the general security title.
        setPageTitle(1 == scanType ? R.string.page_wifi_scan :
                4 == scanType ? R.string.page_virus_scan :
                32 == scanType ? R.string.page_malware_scan :
                16 == scanType ? R.string.page_virus_scan : R.string.page_security_scan);

        FontHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{
                R.id.tvPercent,
                R.id.tvPercent2,
                R.id.tv_secure});

    }

    public void startScan() {
        // Math.random() * 9 + 90 lies in [90, 99), and the cast truncates it to 90..98.
        targetCount = (int) (Math.random() * 9 + 90);

        // A chain from an earlier start is cancelled before the counters and rows are reset for
        // the new one.
        if (scanner != null)
        {
            scanner.cancel();
        }

        scannedCount = 0;
        scanResults.clear();
        adapter.notifyDataSetChanged();
        scanner = new ActionChain(new ResponseTask.ResponseCallback() {

            @Override
            public void onScanActionStart(final ScanResult result) {
                scanResults.put(result.scanInfo.getType(), result);
                adapter.notifyDataSetChanged();
                // Scrolls to the last row in key order, which is not necessarily the step that
                // just started.
                scanList.smoothScrollToPosition(scanResults.size() - 1);

                // The chain's percentage minus the shown count is the number of ticks for this
                // step, and result.size is spread over them as the tick period: size 3000,
                // percentage 40 and 10 shown give 30 ticks every 100 ms.
                remainingSteps = scanner.getPercentage() - scannedCount;
                // A zero step count skips the division and leaves any running ticker untouched.
                if (0 != remainingSteps)
                {
                    updatePercentage(result.size / remainingSteps);
                }
            }

            @Override
            public void onScanActionUpdated(final ScanResult result) {
                scanResults.put(result.scanInfo.getType(), result);
                // With more than three rows the list overflows its top, so the cover is shown
                // without waiting for a scroll.
                if (scanResults.size() > 3)
                {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(final ScanResult result) {
                scanResults.put(result.scanInfo.getType(), result);
                adapter.notifyDataSetChanged();

                // Unlike a normal finish, a failed last step calls showResult at once without the
                // 1200 ms pause.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {

                    @Override
                    public void run() {
                        if (!hasProblem)
                        {
                            hasProblem = !isActionSafe(result);
                        }

                        if (scanner.isLastAction())
                        {
                            // On the last step the counter is driven to 100 within about one
                            // second: 60 shown gives 40 ticks every 1000 / 40 = 25 ms; 0 remaining
                            // is raised to 1 to avoid dividing by zero.
                            remainingSteps = 100 - scannedCount;
                            if (remainingSteps == 0)
                                remainingSteps = 1;
                            updatePercentage(1000 / remainingSteps);
                            showResult();

                        }

                        // The next action is requested after the bookkeeping, on the last action
                        // as well.
                        scanner.runNextAction();
                    }

                });

            }

            @Override
            public void onScanActionFinish(final ScanResult result) {
                scanResults.put(result.scanInfo.getType(), result);
                adapter.notifyDataSetChanged();

                TaskScheduler.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!hasProblem)
                        {
                            hasProblem = !isActionSafe(result);
                        }

                        if (scanner.isLastAction())
                        {
                            remainingSteps = 100 - scannedCount;
                            if (remainingSteps == 0)
                                remainingSteps = 1;
                            updatePercentage(1000 / remainingSteps);
                            // The 1200 ms pause lets the sped-up counter reach 100 before the
                            // result appears.
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {

                                @Override
                                public void run() {
                                    showResult();
                                }
                            });
                        }

                        scanner.runNextAction();
                    }

                });
            }

        }, scanType);
        // The single-app scan needs its package name before init, as init and start follow.
        if (16 == scanType)
        {
            scanner.setSingleAppInfo(getIntent().getStringExtra(
                    "package_name"));
        }
        scanner.init();
        scanner.start();
    }

    /**
     * Any running ticker is removed first, so only one runs; the new one fires immediately and
     * then every delay ms, and if scheduling throws the exception is printed and no ticker
     * remains.
     */
    public void updatePercentage(long delay) {
        try{
            TaskScheduler.removeScheduledTask(progressTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, delay, progressTicker);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void fadeOutScanning(final ArrayList<ScanResult> results) {
        ImageView scanningIcon = findViewById(ImageView.class, R.id.iv_security_scanning);
        // Stopping the rotation first lets the 100 ms fade act on a still icon, and the result
        // animation starts only when the fade ends.
        rotateAnimation.cancel();

        ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(scanningIcon, "alpha", 1f, 0f);
        fadeOutAnim.setDuration(100);
        fadeOutAnim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                showResultAnimation(results);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

        });

        fadeOutAnim.start();
    }

    private void showResultAnimation(final ArrayList<ScanResult> results) {
        RelativeLayout scanAction = findViewById(RelativeLayout.class, R.id.layout_scan_action);
        ImageView acceptIcon = findViewById(ImageView.class, R.id.iv_result_accept);
        RelativeLayout listContainer = findViewById(RelativeLayout.class, R.id.layout_list_container);
        LinearLayout safeText = findViewById(LinearLayout.class, R.id.layout_result_accept);

        ObjectAnimator actionFadeOut = ObjectAnimator.ofFloat(scanAction, "alpha", 1f, 0f);
        ObjectAnimator listFadeOut = ObjectAnimator.ofFloat(listContainer, "alpha", 1f, 0f);
        ObjectAnimator acceptFadeIn = ObjectAnimator.ofFloat(acceptIcon, "alpha", 0f, 1f);
        ObjectAnimator acceptScaleX = ObjectAnimator.ofFloat(acceptIcon, "scaleX", 0.1f, 1f);
        ObjectAnimator acceptScaleY = ObjectAnimator.ofFloat(acceptIcon, "scaleY", 0.1f, 1f);
        ObjectAnimator textFadeIn = ObjectAnimator.ofFloat(safeText, "alpha", 0f, 1f);

        AnimatorSet animSet = new AnimatorSet();
        // The set's duration applies to each of the six animators, which all start together: the
        // action area and list fade out while the accept icon scales up from 10% and fades in with
        // the safe text.
        animSet.setDuration(1500);
        animSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // canFinish is restored right after openResultScreen schedules its 500 ms task, so
                // the onFinish that task calls can finish the screen.
                openResultScreen(false, results);
                canFinish = true;
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

        });

        animSet.play(actionFadeOut).with(listFadeOut).with(acceptFadeIn).with(acceptScaleX).with(acceptScaleY)
                .with(textFadeIn);
        animSet.start();
    }

    private void showSafeResult(final ArrayList<ScanResult> results) {
        // Blocks onFinish until showResultAnimation ends and restores it.
        canFinish = false;
        fadeOutScanning(results);
    }

    private void openResultScreen(boolean isProblemFound, ArrayList<ScanResult> results) {
        // A virus finding opens SecurityScanResultActivity; every other case opens
        // SecurityResultAdActivity.
        final Intent intent = IntentUtil.createActivityStartIntent(
                this,
                isProblemFound ? SecurityScanResultActivity.class
                        : SecurityResultAdActivity.class);
        String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", results);
        intent.putExtra("parent_type", parentType);
        // The wifi scan (type 1) passes feature id 32 and every other type 64; parent_type is
        // passed through unchanged.
        intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID,1 == scanType ? 32 : 64);
        intent.putExtra("back_to_main", shouldBackToMain());

        // Set before the 500 ms delay so an onFinish in between does not open the back
        // destination; the launch is skipped if the screen is already finishing by then.
        resultShown = true;
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {

            @Override
            public void run() {
                if (!isFinishing())
                {
                    startActivity(intent);
                    onFinish();
                }
            }
        });

    }

    public void showResult() {
        // A screen already finishing records nothing and opens no result.
        if (this.isFinishing())
        {
            return;
        }
        final long now = System.currentTimeMillis();
        // last_security_scan is written for every scan, plus last_wifi_scan for type 1 or
        // last_virus_scan for all others, all with the same timestamp.
        AppPreferences.setLong("last_security_scan", now);
        if (1 == scanType)
        {
            AppPreferences.setLong("last_wifi_scan", now);
        }
        else
        {
            AppPreferences.setLong("last_virus_scan", now);
        }

        boolean hasVirus = false;
        ArrayList<ScanResult> resultList = new ArrayList<ScanResult>();
        ScanResult res;
        for (int i = 0; i < scanResults.size(); i++)
        {
            res = scanResults.valueAt(i);
            resultList.add(res);
            // Any result whose extra is a non-empty list counts as a virus finding; results with a
            // null or empty extra, or the root check's single problem, count as no virus.
            if (res.extra instanceof List && ((List<?>) res.extra).size() > 0)
            {
                hasVirus = true;
            }
        }
        // The safe animation runs only when no result carries a non-empty list and no step was
        // judged unsafe.
        if (!hasVirus && !hasProblem)
        {
            showSafeResult(resultList);
        }
        else
        {
            // Problems of the other checks (the network's) alone go straight to the screen that
            // lists the checks, without the safe animation.
            openResultScreen(hasVirus, resultList);
        }

        EventBus.getDefault().post(new FeatureExitEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0)));
        resultShown = true;
    }

    private boolean isActionSafe(ScanResult result) {
        // A step is unsafe only in the cases returning false; everything reaching the end of the
        // switch counts as safe.
        switch (result.scanInfo) {
            // The network checks carry their verdict in safe.
            case ACTION_WIFI_ENCRYPT:
                return result.safe;

            case ACTION_SSL_SAFE:
                return result.safe;

            case ACTION_ARP_SAFE:
                return result.safe;

            case ACTION_DNS_SAFE:
                return result.safe;

            case ACTION_ROOT_SAFE:
                // The root check is unsafe when it carries a problem whose isVirus is false; a
                // null extra or one marked isVirus passes.
                if (result.extra != null && !((SecurityProblemInfo) result.extra).isVirus)
                {
                    return false;
                }
                break;

            case ACTION_VIRUS:
                // The virus and spite-app checks are unsafe when their extra list is non-empty;
                // null or empty lists pass.
                if (result.extra != null && ((List<?>) result.extra).size() > 0)
                {
                    return false;
                }
                break;

            case ACTION_SPITE_APP:
                if (result.extra != null && ((List<?>) result.extra).size() > 0)
                    return false;
                break;

            default:
                // An unknown step type is logged as an error but still treated as safe rather than
                // thrown.
                Logger.error(new Exception("unhandled Action Result" + result.scanInfo));
                break;
        }
        return true;
    }

    /**
     * Rows read straight from scanResults, so notifyDataSetChanged after each put is what redraws
     * them; position maps to valueAt, that is to key order.
     */
    class ScanItemAdapter extends BaseAdapter {

        public ScanItemAdapter(Context context) {
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return scanResults.valueAt(position);
        }

        @Override
        public int getCount() {
            return scanResults != null ? scanResults.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is inflated and given its font only once; recycled views are reused with
            // only their text and status changed.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(SecurityScanActivity.this).inflate(
                        R.layout.layout_security_scan_item, null);
                FontHelper.setFontType((TextView) convertView.findViewById(R.id.tvDesc));
            }
            ScanResult item = (ScanResult) getItem(position);
            ViewFinder.<TextView> get(convertView, R.id.tvDesc).setText(item.name);

            // Levels 1 and 2 show the spinner; 3 and 4 hide it and show a warn or safe icon from
            // hasProblem().
            if (item.level == 1
                    || item.level == 2)
            {
                ViewFinder.<ProgressBar> get(convertView, R.id.pb_scanning).setVisibility(
                        View.VISIBLE);
                ViewFinder.<ImageView> get(convertView, R.id.iv_status).setVisibility(View.GONE);
            }
            else if (item.level == 3
                    || item.level == 4)
            {
                ViewFinder.<ProgressBar> get(convertView, R.id.pb_scanning).setVisibility(
                        View.GONE);
                ViewFinder.<ImageView> get(convertView, R.id.iv_status)
                        .setBackgroundResource(
                                item.hasProblem() ? R.drawable.ic_result_warn
                                        : R.drawable.ic_result_safe);
                ViewFinder.<ImageView> get(convertView, R.id.iv_status).setVisibility(
                        View.VISIBLE);
            }

            return convertView;
        }

    }

}
