/*
 * Opens the junk result page with a cleaned size and checks its status text. It then clicks each
 * of the first four of its five feature cards in turn and checks the screen, feature id and
 * back-to-main flag that each card starts. A click finishes the page, so the page is reopened
 * before every card after the first.
 */
package com.ixletra.virus.removal.appmasters.clean;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.CoolerActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanResultActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ixletra.virus.removal.appmasters.clean.CleanTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job: the junk result page, its text and the other features it offers. */
@RunWith(RobolectricTestRunner.class)
public class JunkResultTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    /**
     * Builds the result page as the clean page would start it, with the cleaned bytes and the
     * back-to-main flag, then lets it run for 2 s so its delayed work settles before any view is
     * read.
     */
    private static Activity open(long cleaned) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JunkCleanResultActivity.class)
                .putExtra("intent_data", cleaned).putExtra("back_to_main", true);
        Activity result = Robolectric.buildActivity(JunkCleanResultActivity.class, intent).setup().get();
        run(2000);
        return result;
    }

    @Test
    public void showsTheCleanedSizeAndOpensEachOfferedFeature() throws Exception {
        Activity result = open(16000);
        // 16000 bytes / 1024 = 15.625, shown with one decimal as 15.6KB.
        assertEquals("Cleaned: 15.6KB", text(result, R.id.tv_clean_result_status));
        assertEquals(View.VISIBLE, result.findViewById(R.id.view_feature_fill_view).getVisibility());

        Class<?>[] screens = {BoostResultActivity.class, BatterySaveActivity.class, CoolerActivity.class,
                SecurityScanActivity.class};
        // Holds the feature id each card puts in its intent, in card order, matched by index to
        // the screens above; the fifth card is only counted.
        int[] features = {2, 4, 8, 16};
        for (int i = 0; i < screens.length; i++) {
            if (i > 0) {
                result = open(16000);
            }
            ViewGroup cards = result.findViewById(R.id.layout_feature_fill_view_cards);
            assertEquals(5, cards.getChildCount());
            cards.getChildAt(i).performClick();
            Intent started = nextStarted();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(features[i], started.getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0));
            assertTrue(started.getBooleanExtra("back_to_main", false));
            assertTrue(result.isFinishing());
        }
        // nothing cleaned (the page opened straight from the junk clean)
        assertEquals("Your phone is clean", text(open(-1), R.id.tv_clean_result_status));
    }
}
