/*
 * The settings screen is tested by clicking the drawer's setting item on the main screen and
 * building SettingActivity from the intent that click returns. The pick helper opens a setting's
 * dialog and clicks one row of its list. Every test ends by closing the main screens it started.
 * One test changes the language, which saves it, recreates the main screen and restarts the
 * settings screen with a langchanged extra; picking the same language again leaves the screen
 * alone. Other tests set the start page and flip quick charging.
 */
package com.ixletra.virus.removal.appmasters.main;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.activity.SettingActivity;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.ixletra.virus.removal.appmasters.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the settings screen, opened from the drawer: language, start page and quick charging. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The row of the language list that yields "tr" once picked.
     */
    private static final int TURKISH = 14;

    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @After
    public void closeMainScreens() {
        // Each test starts main screens through start(); closing them here keeps them from
        // carrying into the next test.
        closeAll();
    }

    /**
     * The click only records the intent, so the settings screen is built from it by hand.
     */
    private static Activity openSettings(MainActivity main) throws InterruptedException {
        Intent settings = click(main.findViewById(R.id.layout_LeftContainer), R.id.layout_setting);
        return Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
    }

    /** Opens the setting's dialog and picks a row of its list. */
    private static void pick(Activity settings, int item, int listId, int row) throws InterruptedException {
        // The click opens a dialog, and its list is found through the latest dialog; run(0) lets
        // work posted by the item click finish.
        settings.findViewById(item).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(listId);
        shadowOf(list).performItemClick(row);
        run(0);
    }

    /**
     * The first locale of the activity's configuration shows which language the screen was built
     * in.
     */
    private static String language(Activity activity) {
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @Test
    public void languageIsSavedAndEveryScreenIsRebuiltInIt() throws Exception {
        // Starting from DEFAULT makes the Turkish pick a real change.
        AppSettings.get().saveLanguage("DEFAULT");
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        Activity settings = openSettings(main);
        pick(settings, R.id.layout_language, R.id.list, TURKISH);

        assertEquals("tr", AppSettings.get().getLanguage());
        assertEquals("tr", app().getGlobalSettingPreference().getString("lion_language", ""));
        assertTrue(settings.isFinishing());
        // controller.get() now returns a new instance, so the main screen was recreated in the new
        // language.
        assertNotSame(main, controller.get());
        assertEquals("tr", language(controller.get()));
        // The settings screen restarts itself with a langchanged extra, and the test builds that
        // new screen by hand.
        Intent again = nextStarted();
        assertTrue(again.getBooleanExtra("langchanged", false));
        Activity newSettings = Robolectric.buildActivity(SettingActivity.class, again).setup().get();
        assertEquals("tr", language(newSettings));
        assertEquals("Türkçe", text(newSettings.findViewById(android.R.id.content), R.id.tv_current_language));

        // the language in use again: nothing to rebuild
        pick(newSettings, R.id.layout_language, R.id.list, TURKISH);
        assertFalse(newSettings.isFinishing());
    }

    @Test
    public void defaultStartPageOpensTheMainScreenOnIt() throws Exception {
        AppPreferences.setInt("last_hot_dot_feature", 0);
        // Page 1 shows as "Boost" in settings before the pick.
        AppPreferences.setInt("default_show_page", 1);
        Activity settings = openSettings(start().get());
        assertEquals("Boost", text(settings.findViewById(android.R.id.content), R.id.tv_current_tab));
        pick(settings, R.id.layout_selectTab, R.id.list_selectTab, 2);
        assertEquals(2, AppPreferences.getInt("default_show_page", 1));
        assertEquals("Security", text(settings.findViewById(android.R.id.content), R.id.tv_current_tab));

        // A fresh main screen opens on the picked page, and its Security tab text is drawn in
        // white.
        TextView security = start().get().findViewById(R.id.tv_security_tab);
        assertEquals(0xFFFFFFFF, security.getCurrentTextColor());
    }

    @Test
    public void quickChargingSwitchFlipsTheSetting() throws Exception {
        // The switch starts from off, so one click must turn the setting and its icon on.
        AppPreferences.setBoolean("quick_charging_enable", false);
        Activity settings = openSettings(start().get());
        ImageView icon = settings.findViewById(R.id.iv_charging_switch);
        assertEquals(R.drawable.ic_setting_off, shadowOf(icon.getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.layout_charging_switch).performClick();
        assertTrue(AppPreferences.getBoolean("quick_charging_enable", false));
        assertEquals(R.drawable.ic_setting_on, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
