/*
 * Follows the boost run from the home-screen shortcut. The main screen broadcasts a shortcut
 * install whose intent targets the shortcut page, and that intent is reused to open the page four
 * times. The first run stops a running app and stores the boost time, and a second run right after
 * shows the best-state text. A run with the boost time reset covers five icons, and a run in
 * Turkish checks where the percent sign goes.
 */
package com.ixletra.virus.removal.appmasters.clean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.activity.ShortcutActivity;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixletra.virus.removal.appmasters.clean.CleanTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the home-screen boost, started from the shortcut the app installs. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @Test
    public void shortcutBoostsThenShowsTheBestStateAndFollowsTurkish() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (String name : new String[] {"Game", "Chat", "Maps", "Music", "Notes"}) {
            install("com.example." + name.toLowerCase(), name);
        }
        // Two of the five installed apps are running; the boost is expected to stop the last of
        // them, chat.
        running("com.example.game", "com.example.chat");
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        Intent[] shortcut = new Intent[1];
        // Scans every broadcast sent so far for a shortcut intent aimed at the shortcut page; the
        // one-element array lets the lambda hand that intent out.
        until("shortcut installed", () -> {
            for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                if (target != null && target.getComponent().getClassName().equals(ShortcutActivity.class.getName())) {
                    shortcut[0] = target;
                }
            }
            return shortcut[0] != null;
        });

        Activity boost = Robolectric.buildActivity(ShortcutActivity.class, shortcut[0]).setup().get();
        assertEquals(View.VISIBLE, boost.findViewById(R.id.layout_scan).getVisibility());
        until("icons", () -> ((ImageView) boost.findViewById(R.id.iv_object_0)).getDrawable() != null);
        until("result", () -> text(boost, R.id.tvAppOptimization).length() > 0);
        // Only a range of 2% to 6% is checked, not an exact figure.
        assertTrue(text(boost, R.id.tvAppOptimization), text(boost, R.id.tvAppOptimization).matches("[2-6]% of memory freed"));
        assertEquals("com.example.chat", lastStopped());
        long boostTime = AppPreferences.getLong("last_boost_time", 0);
        assertTrue(System.currentTimeMillis() - boostTime < 60000);
        until("closes itself", boost::isFinishing);

        // within 30 minutes: the best state at once, nothing stopped
        running("com.example.maps");
        Activity again = Robolectric.buildActivity(ShortcutActivity.class, shortcut[0]).setup().get();
        // Maps is running now, yet below the last stopped package stays chat and the stored boost
        // time is unchanged.
        assertEquals("Your phone is running at its best", text(again, R.id.tvAppOptimization));
        run(1000);
        // after the slide the result shows over the centre of the screen
        View panel = again.findViewById(R.id.linAdView);
        int[] at = new int[2];
        panel.getLocationOnScreen(at);
        int middle = again.getWindow().getDecorView().getHeight() / 2;
        // The result panel must straddle the window's vertical midpoint: its top above half the
        // decor height and its bottom below it.
        assertTrue(at[1] < middle && at[1] + panel.getHeight() > middle);
        assertTrue(again.findViewById(R.id.tvAppOptimization).getHeight() > 0);
        assertEquals("com.example.chat", lastStopped());
        assertEquals(boostTime, AppPreferences.getLong("last_boost_time", 0));

        // four apps and the app itself: after a group of four, the last icon flies alone
        AppPreferences.setLong("last_boost_time", 0L);
        // Resetting the boost time to 0 lets a real boost run again, now over four running apps.
        running("com.example.game", "com.example.chat", "com.example.maps", "com.example.music");
        Activity five = Robolectric.buildActivity(ShortcutActivity.class, shortcut[0]).setup().get();
        until("result after the lone icon", () -> text(five, R.id.tvAppOptimization).length() > 0);

        // Turkish puts the percent sign before the number
        AppSettings.get().saveLanguage("tr");
        // The language is saved before this page is built, so the page lays out its percent row
        // for that language.
        Activity turkish = Robolectric.buildActivity(ShortcutActivity.class, shortcut[0]).setup().get();
        View percent = turkish.findViewById(R.id.tv_boost_percent);
        ViewGroup row = (ViewGroup) percent.getParent();
        assertNotNull(row.findViewById(R.id.tv_percent_unit));
        // The unit view must come before the number view among the row's children.
        assertTrue(row.indexOfChild(row.findViewById(R.id.tv_percent_unit)) < row.indexOfChild(percent));
    }
}
