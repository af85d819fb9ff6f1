/*
 * Supplies default AdManager.AdConfig values: ad containers found inside a given root view, layout
 * ids, keys and sizes, plus no-op callbacks that subclasses override one at a time. The banner
 * flag drives both the Facebook layout choice and the AdMob height, and an empty AdMob key forces
 * the AdMob type to 0. Padding and background getters return -1 or null unless a subclass replaces
 * them.
 */
package com.ixletra.virus.removal.appmasters.ads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;

public class DefaultAdConfig implements AdManager.AdConfig {
    private View containerView;
    private String fbKey;
    private String admobKey;
    private int admobType;
    private String placement;
    protected boolean banner;

    public DefaultAdConfig(View containerView, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
        this.containerView = containerView;
        this.fbKey = fbKey;
        this.admobKey = admobKey;
        this.admobType = admobType;
        this.placement = placement;
        this.banner = isBanner;
    }

    @Override
    public FrameLayout getAdmobContainerView() {
        // Both containers are looked up in containerView on each call; a root without the id gives
        // null.
        return (FrameLayout) containerView.findViewById(R.id.layout_admob);
    }

    @Override
    public LinearLayout getFbContainerView() {
        return (LinearLayout) containerView.findViewById(R.id.nativeAdContainer);
    }

    @Override
    public int getFbViewRes() {
        return this.banner ? R.layout.layout_facebook_ad_banner : R.layout.layout_facebook_ad_big_result;
    }

    @Override
    public int getAdmobViewRes(int type, boolean appInstall) {
        // The type argument is unused; only appInstall picks the layout.
        return !appInstall ? R.layout.layout_admob_advanced_content_ad : R.layout.layout_admob_advanced_app_install_ad;
    }

    @Override
    public String getAdmobKey() {
        return this.admobKey;
    }

    @Override
    public String getFbKey() {
        return fbKey;
    }

    @Override
    public int getAdmobWidth() {
        return ScreenUtils.getScreenWidth();
    }

    @Override
    public int getAdmobHeight() {
        // 80dp for banners, 250dp otherwise, converted to pixels.
        return this.banner ? ScreenUtils.dp2Px(80) : ScreenUtils.dp2Px(250);
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdClicked(boolean isAdmobOrFb) {
    }

    @Override
    public void onAdShow() {
    }

    @Override
    public boolean isBanner() {
        return this.banner;
    }

    @Override
    public boolean shouldLogClickTime() {
        return true;
    }

    @Override
    public int getAdmobType() {
        // An empty key overrides the passed type: ("", 2) gives 0, while the detail screen's
        // non-empty key with 2 gives 2.
        if (StringUtils.isEmpty(this.admobKey)) {
            return 0;
        }
        return this.admobType;
    }

    @Override
    public void onRefreshClicked() {
    }

    @Override
    public int getMediaViewPaddingLeft() {
        return ScreenUtils.dp2Px(6);
    }

    @Override
    public int getMediaViewPaddingRight() {
        return ScreenUtils.dp2Px(6);
    }

    @Override
    public int getMediaViewHeight() {
        return 0;
    }

    @Override
    public int getAdViewMarginLeft() {
        return 0;
    }

    @Override
    public int getAdViewMarginRight() {
        return 0;
    }

    @Override
    public int getAdViewPaddingLeft() {
        return -1;
    }

    @Override
    public int getAdViewPaddingTop() {
        return -1;
    }

    @Override
    public int getAdViewPaddingRight() {
        return -1;
    }

    @Override
    public int getAdViewPaddingBottom() {
        return -1;
    }

    @Override
    public int getBgColor() {
        return -1;
    }

    @Override
    public Drawable getBgDrawable() {
        return null;
    }

    @Override
    public ImageView getSmallIconView() {
        return null;
    }
}
