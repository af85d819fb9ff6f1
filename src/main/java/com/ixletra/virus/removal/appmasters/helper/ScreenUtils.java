/*
 * Each call looks the application's resources or services up afresh, so the values follow
 * configuration changes such as rotation; nothing is cached here.
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

/**
 * Display metrics, screen state and storage use, read through the application context.
 */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics();
    }

    public static int dp2Px(int dp) {
        // The dp value is multiplied by the float density and rounded, so 24 dp at density 2.0
        // gives 48 px, and 3 dp at 1.5 gives 4.5, rounded to 5.
        return Math.round(dp * metrics().density);
    }

    public static int px2Dp(int px) {
        // Because density is a float, this is a float division: 5 px at density 1.5 gives 3.33,
        // which rounds to 3.
        return Math.round(px / metrics().density);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isScreenLandscape() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) ApplicationEx.getInstance().getSystemService(Context.POWER_SERVICE);
        // When the power service is unavailable, the screen counts as off.
        return pm != null && pm.isInteractive();
    }

    /**
     * The used share of the internal data storage, 0 to 100; 0 when its size is unknown.
     */
    public static int storagePercent() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long total = stat.getTotalBytes();
        if (total <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps the whole-percent precision, and the result is
        // truncated: 64 GB total with 16 GB free gives 75.
        return (int) ((total - stat.getAvailableBytes()) * 100 / total);
    }
}
