package com.ixletra.virus.removal.appmasters.main;

import android.app.Dialog;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.dao.ServerConfigDao;
import com.ixletra.virus.removal.appmasters.view.dialogs.GradeGuideDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.ixletra.virus.removal.appmasters.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job: the rate prompt the main screen offers on return, and the rules that hold it back. */
@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    /** No config server: the prompt runs on the built-in defaults unless a test stores a config. */
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer().stop();
    }

    /** A user who has never seen the prompt opens the main screen and, 5 s on, comes back to it. */
    private static ActivityController<MainActivity> openAndReturnLater() throws InterruptedException {
        AppPreferences.setLong("last_show_rate_dialog_time", 0L);
        AppPreferences.setInt("cancel_gp_guide_grade_numbers", 0);
        AppPreferences.setBoolean("confirmed_rate_dialog", false);
        ActivityController<MainActivity> main = start();
        // counted from when the screen is up, since the screen counts from its creation
        long opened = System.currentTimeMillis();
        while (System.currentTimeMillis() - opened < 5100) {
            Apps.settle(100);
        }
        return main.pause().resume();
    }

    /** Leaves the main screen and comes back, on another day as far as the prompt knows. */
    private static int returnNextDay(ActivityController<MainActivity> main) {
        AppPreferences.setLong("last_show_rate_dialog_time", 0L);
        main.pause().resume();
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void okOpensTheStorePageAndEndsThePrompts() throws Exception {
        ActivityController<MainActivity> main = openAndReturnLater();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof GradeGuideDialog);
        assertTrue(prompt.isShowing());
        while (nextStarted() != null) {
        }
        prompt.findViewById(R.id.btn_gp_guide_grade_confirm).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app().getPackageName(), store.getDataString());
        assertFalse(prompt.isShowing());
        assertEquals(1, returnNextDay(main));
    }

    @Test
    public void cancelsAreCountedOncePerDayAndThreeEndThePrompts() throws Exception {
        ActivityController<MainActivity> main = openAndReturnLater();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_gp_guide_grade_back).performClick();
        assertEquals(1, AppPreferences.getInt("cancel_gp_guide_grade_numbers", 0));
        main.pause().resume();
        assertEquals("once a day", 1, ShadowDialog.getShownDialogs().size());

        AppPreferences.setInt("cancel_gp_guide_grade_numbers", 2);
        assertEquals(2, returnNextDay(main));
        ShadowDialog.getLatestDialog().onBackPressed();
        run(0);
        assertEquals(3, AppPreferences.getInt("cancel_gp_guide_grade_numbers", 0));
        assertEquals(2, returnNextDay(main));
    }

    @Test
    public void serverConfigCanTurnThePromptOff() throws Exception {
        ServerConfigDao.saveConfiguration("{\"data\": {\"google_play_rate\": {\"lang\": [\"en\"], \"enable\": 0}}}");
        until("config stored", () -> !ServerConfigDao.getConfiguration().isEmpty());
        try {
            assertFalse(nextStartConfig().isGoogleRateEnable());
            openAndReturnLater();
            assertEquals(0, ShadowDialog.getShownDialogs().size());
        } finally {
            // back to the defaults for the other tests of this JVM
            ServerConfigDao.removeConfigurationInfo();
            nextStartConfig();
        }
    }
}
