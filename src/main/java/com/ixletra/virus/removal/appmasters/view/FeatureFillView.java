package com.ixletra.virus.removal.appmasters.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.CoolerActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.ads.AdManager;
import com.ixletra.virus.removal.appmasters.ads.DefaultAdConfig;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.ServerConfigManager;

/**
 * The "other features" panel of a result page: one card for each feature that was not used today
 * (junk clean, boost, battery save, CPU cooler, security scan; never the page's own), plus a card
 * that turns on SmartLock (the quick charging screen) while it is off, and a feature-card ad.
 * <p>
 * Features are identified by the ids the app uses for them: 1 junk clean, 2 boost, 4 battery
 * save, 8 CPU cooler, 16 security scan (a security page may also pass its scan variants 32 or 64).
 * A feature's screen gets its id as an int extra under EXTRA_FEATURE_ID, which it sends back in
 * its FeatureExitEvent.
 */
public class FeatureFillView extends LinearLayout {

    public interface FeatureSelectListener {
        /** @param position the id of the chosen feature */
        void onFeatureSelected(int position, Intent intent);
    }

    public static final String EXTRA_FEATURE_ID = "feature_type";

    private static final int FEATURE_JUNK = 1;
    private static final int FEATURE_BOOST = 2;
    private static final int FEATURE_BATTERY = 4;
    private static final int FEATURE_COOLER = 8;
    private static final int FEATURE_SECURITY = 16;

    private final LinearLayout cardContainer;
    private final FrameLayout admobContainer;
    private final LinearLayout fbContainer;
    private boolean smartLockShown;
    private AdManager adManager;

    public FeatureFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_feature_fill, this, true);
        cardContainer = (LinearLayout) findViewById(R.id.layout_feature_fill_view_cards);
        admobContainer = (FrameLayout) findViewById(R.id.layout_feature_fill_view_admob);
        fbContainer = (LinearLayout) findViewById(R.id.layout_feature_fill_view_fb);
    }

    /**
     * Fills the cards for a page of the given feature and returns how many were added. Choosing a
     * feature hands its ready intent (with back_to_main) to the listener, which starts it.
     */
    public int prepareContent(Activity activity, int featureType, boolean backToMain,
                              FeatureSelectListener listener) {
        cardContainer.removeAllViews();
        smartLockShown = false;
        int count = 0;

        count += addFeature(activity, featureType, backToMain, listener, FEATURE_JUNK, "last_junk_clean",
                JunkCleanActivity.class, R.string.feature_fill_view_junk_title,
                R.string.feature_fill_view_junk_des, R.string.feature_fill_view_junk_action);
        count += addFeature(activity, featureType, backToMain, listener, FEATURE_BOOST, "last_boost_time",
                BoostResultActivity.class, R.string.feature_fill_view_boost_title,
                R.string.feature_fill_view_boost_des, R.string.feature_fill_view_boost_action);
        count += addFeature(activity, featureType, backToMain, listener, FEATURE_BATTERY, "last_battery_save",
                BatterySaveActivity.class, R.string.feature_fill_view_battery_title,
                R.string.feature_fill_view_battery_des, R.string.feature_fill_view_battery_action);
        count += addFeature(activity, featureType, backToMain, listener, FEATURE_COOLER, "last_cooler_time",
                CoolerActivity.class, R.string.feature_fill_view_cooler_title,
                R.string.feature_fill_view_cooler_des, R.string.feature_fill_view_cooler_action);
        count += addFeature(activity, featureType, backToMain, listener, FEATURE_SECURITY, "last_security_scan",
                SecurityScanActivity.class, R.string.feature_fill_view_security_title,
                R.string.feature_fill_view_security_des, R.string.feature_fill_view_security_action);

        if (!AppPreferences.getBoolean("quick_charging_enable", false)) {
            final View card = addCard(R.string.feature_fill_view_smart_lock_title,
                    R.string.feature_fill_view_smart_lock_des, R.string.feature_fill_view_smart_lock_action);
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppPreferences.setBoolean("quick_charging_enable", true);
                    card.setVisibility(View.GONE);
                }
            });
            smartLockShown = true;
            count++;
        }
        return count;
    }

    /** Loads the feature-card ad into this panel when the server config allows it. */
    public void prepareAdView() {
        if (!ServerConfigManager.getInstance().isFeatureCardAdEnable()) {
            return;
        }
        if (adManager == null) {
            adManager = new AdManager(new FeatureCardAdConfig());
            adManager.setRefreshWhenClicked(true);
        }
        adManager.refreshAD();
    }

    /** Whether the last prepareContent offered the SmartLock card. */
    public boolean hasShowSmartLock() {
        return smartLockShown;
    }

    /** Adds the card of one feature unless it is the page's own or was used today; returns 1 if added. */
    private int addFeature(final Activity activity, int featureType, final boolean backToMain,
                           final FeatureSelectListener listener, final int feature, String lastUseKey,
                           final Class<? extends Activity> screen, int title, int des, int action) {
        boolean ownFeature = feature == featureType
                || (feature == FEATURE_SECURITY && (featureType == 32 || featureType == 64));
        if (ownFeature || DateUtils.isToday(AppPreferences.getLong(lastUseKey, 0L))) {
            return 0;
        }
        View card = addCard(title, des, action);
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, screen);
                intent.putExtra("back_to_main", backToMain);
                intent.putExtra(EXTRA_FEATURE_ID, feature);
                if (listener != null) {
                    listener.onFeatureSelected(feature, intent);
                }
            }
        });
        return 1;
    }

    private View addCard(int title, int des, int action) {
        View card = LayoutInflater.from(getContext()).inflate(R.layout.view_feature_fill_item, cardContainer, false);
        ((TextView) card.findViewById(R.id.tv_feature_fill_view_item_title)).setText(title);
        ((TextView) card.findViewById(R.id.tv_feature_fill_view_item_des)).setText(des);
        ((TextView) card.findViewById(R.id.tv_feature_fill_view_item_action)).setText(action);
        cardContainer.addView(card);
        return card;
    }

    /** A banner-sized ad in this panel's own containers, not the page's ad containers. */
    private class FeatureCardAdConfig extends DefaultAdConfig {

        FeatureCardAdConfig() {
            super(FeatureFillView.this, "", "ca-app-pub-banner", 2, "", true);
        }

        @Override
        public FrameLayout getAdmobContainerView() {
            return admobContainer;
        }

        @Override
        public LinearLayout getFbContainerView() {
            return fbContainer;
        }
    }
}
