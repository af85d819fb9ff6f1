/*
 * Picks and records the launcher-icon badge ("hot dot") that nudges the user toward an unused
 * feature, using timestamps in AppPreferences. shouldShowHotDot gates on time of day and on which
 * features already ran today. getHotDotFeature then chooses the feature code, and
 * setLastHotDotInfo stores it only if the badge was applied. getHotDotFeaturePageInfo maps the
 * stored code to a main-screen page, and resetHotDotInfo clears badge and code once that feature
 * is used. getBackDestIntent builds a MainActivity intent whose page follows the same timestamps.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;

import me.leolin.shortcutbadger.ShortcutBadger;

public class HotDotHelper {
    /**
     * The checks run in priority order: junk clean not done today gives page 0, else security scan
     * not done today gives page 2, else page 1.
     */
    public static Intent getBackDestIntent(Context context) {
        Intent intent = IntentUtil.createActivityStartIntent(context, MainActivity.class);

        // A missing timestamp defaults to 0, which is never today, so a fresh install always lands
        // on page 0.
        if (!DateUtils.isToday(AppPreferences.getLong("last_junk_clean", 0))) {
            intent.putExtra("jump_target", 0);
        } else if (!DateUtils.isToday(AppPreferences.getLong("last_security_scan", 0))) {
            intent.putExtra("jump_target", 2);
        } else {
            intent.putExtra("jump_target", 1);
        }

        return intent;
    }

    /**
     * Returns true only if no badge was shown today, the clock is inside the afternoon window, and
     * at least one of the five tracked features has not run today.
     */
    public static boolean shouldShowHotDot() {
        // hot dot already shown today
        if (DateUtils.isToday(AppPreferences.getLong("last_show_hot_dot_time", 0L))) {
            return false;
        }

        // starting from 13:00 today
        final long START_HOT_DOT_TIME = DateUtils.getTodayZeroTime() + 46800000L;
        // end at 22:00 today
        final long END_HOT_DOT_TIME = DateUtils.getTodayZeroTime() + 79200000L;

        // The window bounds are inclusive: at exactly 13:00 (midnight plus 46,800,000 ms) or 22:00
        // (plus 79,200,000 ms) the check still passes.
        if (System.currentTimeMillis() < START_HOT_DOT_TIME || System.currentTimeMillis() > END_HOT_DOT_TIME) {
            return false;
        }

        boolean junkCleanToday = DateUtils.isToday(AppPreferences.getLong("last_junk_clean", 0L));
        boolean boostToday = DateUtils.isToday(AppPreferences.getLong("last_boost_time", 0L));
        boolean batteryToday = DateUtils.isToday(AppPreferences.getLong("last_battery_save", 0L));
        boolean cpuToday = DateUtils.isToday(AppPreferences.getLong("last_cooler_time", 0L));
        boolean securityToday = DateUtils.isToday(AppPreferences.getLong("last_security_scan", 0L));

        // all 5 features has been used today, no hot dot show
        return !(junkCleanToday && boostToday && batteryToday && cpuToday && securityToday);
    }

    /**
     * Returns 1 when neither a full nor a half junk clean ran today. Otherwise it returns 16 when
     * no unhandled security problem exists and no scan ran today. Otherwise it returns 0.
     */
    public static int getHotDotFeature() {
        int feature = 0;
        if (!DateUtils.isToday(AppPreferences.getLong("last_junk_clean", 0L)) &&
                !DateUtils.isToday(AppPreferences.getLong("last_half_junk_clean", 0L))) {
            feature = 1;
        } else if (SecurityProblemDao.getUnHandleProblem().size() == 0 &&
                !DateUtils.isToday(AppPreferences.getLong("last_security_scan", 0L))){
            feature = 16;
        }

        return feature;
    }

    /**
     * Only clears state when the given code matches the stored one, so using an unrelated feature
     * leaves the badge in place.
     */
    public static void resetHotDotInfo(int resetFeature) {
        int lastHotDotFeature = AppPreferences.getInt("last_hot_dot_feature", 0);
        if (lastHotDotFeature == resetFeature) {
            AppPreferences.setInt("last_hot_dot_feature", 0);
            ShortcutBadger.applyCount(ApplicationEx.getInstance(), 0);
            Logger.d("hotDot", "resetHotDotInfo: " + resetFeature);
        }
    }

    /**
     * Records the show time and feature only when ShortcutBadger reports success. A launcher
     * without badge support leaves the stored time unset, so shouldShowHotDot can pass again later
     * today.
     */
    public static void setLastHotDotInfo(int feature) {
        if (ShortcutBadger.applyCount(ApplicationEx.getInstance(), 1)) {
            AppPreferences.setLong("last_show_hot_dot_time", System.currentTimeMillis());
            AppPreferences.setInt("last_hot_dot_feature", feature);
            Logger.d("hotDot", "setLastHotDotInfo: " + feature);
        } else {
            Logger.d("hotDot", "setLastHotDotInfo failed: " + feature);
        }
    }

    /**
     * Maps 1 to page 0, 2 to page 1 and 16 to page 2. Any other code, including 0 for none, falls
     * back to the "default_show_page" preference, which defaults to 1.
     */
    public static int getHotDotFeaturePageInfo() {
        int feature = AppPreferences.getInt("last_hot_dot_feature", 0);
        if (1 != feature) {
            if (2 == feature){
                return 1;
            } else if (16 == feature){
                return 2;
            } else {
                return AppPreferences.getInt("default_show_page", 1);
            }
        }

        return 0;
    }
}
