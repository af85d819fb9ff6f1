package com.ixletra.virus.removal.appmasters.helper;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.logging.Logger;

/**
 * Resource look-ups through the application context, usable from any thread.
 */
public class ResourceUtils {
    /** The font asset behind getFontProductSansRegular(). */
    private static final String FONT_PRODUCT_SANS_REGULAR = "fonts/ProductSans-Regular.ttf";

    public static String getString(int resId) {
        return ApplicationEx.getInstance().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(ApplicationEx.getInstance(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(ApplicationEx.getInstance(), resId);
    }

    /** The system's icon for an app that has none of its own. */
    public static Drawable getDefaultIcon() {
        return ApplicationEx.getInstance().getPackageManager().getDefaultActivityIcon();
    }

    /**
     * The Product Sans font from the assets, or null when it cannot be loaded.
     */
    public static Typeface getFontProductSansRegular() {
        try {
            return Typeface.createFromAsset(ApplicationEx.getInstance().getAssets(), FONT_PRODUCT_SANS_REGULAR);
        } catch (RuntimeException e) {
            Logger.error(e);
            return null;
        }
    }
}
