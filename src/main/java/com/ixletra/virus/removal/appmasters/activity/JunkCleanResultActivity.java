/*
 * Shows how much space a junk clean freed, then slides the ad_view container up from the screen
 * bottom to show either an ad or a panel of suggested features. The cleaned byte count arrives in
 * the intent_data extra. The first of onAdShow or a 1.5-second timer claims adShown and calls
 * revealFeatures. The ad path forces the ad area, while the timer path shows features when
 * FeatureFillView prepared any. The activity listens on EventBus for FeatureExitEvent so it can
 * close when the feature it launched exits.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.HotDotHelper;
import com.ixletra.virus.removal.appmasters.model.event.FeatureExitEvent;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkCleanResultActivity extends BaseActivity {

    /**
     * The 1.5-second timer and onAdShow both check and set this, so the container is revealed once
     * by whichever comes first.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
	private long cleanedSize = 0;
    private Context context;
    private AdManager adManager;

	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_junk_clean_result);
		initViews();
		HotDotHelper.resetHotDotInfo(1);
        scheduleAdReveal();
	}

    /**
     * Set when an ad is clicked while features exist. On return, onResume slides the container
     * down and then brings it back with the feature panel.
     */
    private boolean pendingResume;

    @Override
    protected void onResume() {
        super.onResume();
        if(pendingResume){
            slideAdIn(true);
            pendingResume = false;
        }
    }

    @Override
	public void onBackPressed() {
		exitPage();
	}

	@Override
	protected void logActivity() {
		Analytics.logEvent("结果页停留时间", true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        adManager = null;
	}


	@SuppressWarnings("deprecation")
	private void initViews() {
        context = this;
		// Bytes cleaned. Zero, a negative value or a missing extra shows the best-status text
		// instead of a size.
		cleanedSize = getIntent().getLongExtra("intent_data", 0);
        setPageTitle(R.string.result_page_junk_clean);
		if (cleanedSize <= 0){
			findViewById(TextView.class,R.id.tv_clean_result_status).setText(getResources().getString(R.string.junk_clean_result_status_best));
		}else{
			findViewById(TextView.class,R.id.tv_clean_result_status).setText(getResources().getString(R.string.cleaned)
					+ ": " + FormatUtils.formatFileSize(this, cleanedSize, true, "0B"));
		}
		adManager = new AdManager(new ResultAdView(getWindow().getDecorView(), "", "ca-app-pub-banner",2,"",false));
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        FontHelper.setFontTypeTransation(this.getWindow().getDecorView(), new int[]{R.id.tv_clean_result_title});
        // The count returned by prepareContent decides which panel revealFeatures shows and what
        // an ad click does. Picking a feature records its position and tags the intent with it.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareContent(this, 1, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int position, Intent intent) {
                selectedFeature = position;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE_ID, position);
                startActivity(intent);
                finish();
            }
        });
        // The guard is needed because EventBus rejects registering the same subscriber twice.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
	}

	private void exitPage(){
		if (!MainActivity.isActive){
			if (shouldBackToMain()){
				startActivity(HotDotHelper.getBackDestIntent(JunkCleanResultActivity.this));
			}
		}
		finish();
		// Closes the timed event that logActivity opens under the same name.
		Analytics.endTimedEvent("结果页停留时间");
	}
	private int featureCount;
    private int selectedFeature;

    private void scheduleAdReveal() {
        // Fires after 1500 ms on the UI thread, and does nothing if an ad has already shown.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if(!adShown.get()){
                    adShown.set(true);
                    revealFeatures(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    private void slideAdIn(boolean forceNext) {
        // Drives translationY from the layout_des bottom plus 16 dp to the full screen height over
        // one second, pushing the container below the screen.
        ValueAnimator adAnimation = ValueAnimator.ofInt(findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16), ScreenUtils.getScreenHeight());
        adAnimation.setDuration(1000);
        adAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (int) animation.getAnimatedValue();
                // setDuration(0) applies each value at once, so the outer ValueAnimator alone sets
                // the pace.
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        adAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chains revealFeatures(false), which slides the container back up showing
                // features when any exist.
                if(forceNext){
                    revealFeatures(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        adAnimation.setStartDelay(100);
        adAnimation.start();
    }

    private void revealFeatures(final boolean forceFilled) {
        RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adContainer.getLayoutParams();
        // Places the container under layout_des and sizes view_ad to the screen less 112 dp and
        // that section's height. E.g. a 1920 px screen with a 600 px section and 336 px for 112 dp
        // gives 984 px.
        params.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adContainer.setLayoutParams(params);
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        // Moves from a full-screen offset to 0 over one second, after a 100 ms delay.
        ValueAnimator adAnimation = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        adAnimation.setDuration(1000);
        adAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        adAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The panel is chosen when the animation starts. Features show only when the
                // reveal is not forced by an ad and prepareContent returned a nonzero count;
                // otherwise view_ad shows.
                if(!forceFilled && featureCount != 0){
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-垃圾清理结果页显示");
                    if(findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                }else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        adAnimation.setStartDelay(100);
        adAnimation.start();
    }

    public void onEventMainThread(FeatureExitEvent event){
        // A featureId of 0 is skipped because selectedFeature also starts at 0. The page closes
        // only when the launched feature reports an exit that was not a back press.
        if(event.featureId != 0 && selectedFeature == event.featureId && !isFinishing() && !event.backPressed){
            finish();
        }
    }

    private class ResultAdView extends DefaultAdConfig {

        public ResultAdView(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
            super(containerView, fbKey, admobKey, admobType, placement, isBanner);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            if(!adShown.get()){
                adShown.set(true);
                revealFeatures(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // Half of the screen height.
            return ScreenUtils.getScreenHeight()/2;
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

        @Override
        public void onAdClicked(boolean isAdmob) {
            // With features, an ad click sets pendingResume and prepares the panel's ad view.
            // Without features, the page exits after one second.
            if(featureCount > 0){
                pendingResume = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            }else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitPage();
                    }
                });
            }
        }

    }
}
