package com.ixletra.virus.removal.appmasters.ads;

import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;

/**
 * Loads an ad into the slot its AdConfig describes, at most once per refresh interval. Only the
 * admob banner is requested, through an AdView placed in the config's admob container; the ad
 * network here is a stand-in that never delivers, so the slot stays empty and the config's
 * onAdLoaded/onAdShow are never called.
 */
public class AdManager {

    /** Where and how an ad is shown; DefaultAdConfig is the base of every configuration. */
    public interface AdConfig {
        FrameLayout getAdmobContainerView();

        LinearLayout getFbContainerView();

        int getFbViewRes();

        int getAdmobViewRes(int type, boolean appInstall);

        String getAdmobKey();

        String getFbKey();

        int getAdmobWidth();

        int getAdmobHeight();

        void onAdLoaded();

        void onAdClicked(boolean isAdmobOrFb);

        void onAdShow();

        boolean isBanner();

        boolean shouldLogClickTime();

        int getAdmobType();

        void onRefreshClicked();

        int getMediaViewPaddingLeft();

        int getMediaViewPaddingRight();

        int getMediaViewHeight();

        int getAdViewMarginLeft();

        int getAdViewMarginRight();

        int getAdViewPaddingLeft();

        int getAdViewPaddingTop();

        int getAdViewPaddingRight();

        int getAdViewPaddingBottom();

        int getBgColor();

        Drawable getBgDrawable();

        ImageView getSmallIconView();
    }

    private final AdConfig config;
    private long refreshInterval;
    private boolean refreshWhenClicked = true;
    private long lastRequestTime;
    private AdView adView;

    public AdManager(AdConfig config) {
        this.config = config;
    }

    /** The least time between two requests; 0 (the default) allows every refresh. */
    public void setRefreshInterval(long refreshIntervalMillis) {
        this.refreshInterval = refreshIntervalMillis;
    }

    /** Whether a click on a shown ad asks for a new one. */
    public void setRefreshWhenClicked(boolean refreshWhenClicked) {
        this.refreshWhenClicked = refreshWhenClicked;
    }

    /** Requests an ad unless the last request is more recent than the refresh interval. */
    public void refreshAD() {
        forceRefreshAD(false);
    }

    /** Requests an ad; with force even inside the refresh interval. */
    public void forceRefreshAD(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && lastRequestTime != 0 && now - lastRequestTime < refreshInterval) {
            return;
        }
        lastRequestTime = now;
        FrameLayout container = config.getAdmobContainerView();
        if (container == null || config.getAdmobType() == 0 || StringUtils.isEmpty(config.getAdmobKey())) {
            return;
        }
        if (adView == null) {
            adView = new AdView(container.getContext());
            container.addView(adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        adView.loadAd(new AdRequest.Builder().build());
    }
}
