/*
 * The security page of the main screen is tested with the local server running, and every test
 * makes it the start page first. Each test opens the screen with Main.start and reads its views
 * through Main.text. It clicks through Main.click, which returns the intent of the screen opened.
 * Stored problems come from storeProblem and installed apps from install. Status text, ring image
 * and ring animation are checked across pause and resume. The page's cards and buttons are mapped
 * to the screens and scan types they open. The locker and cooler cards are checked before and
 * after apps are installed or locked.
 */
package com.ixletra.virus.removal.appmasters.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.BoostResultActivity;
import com.ixletra.virus.removal.appmasters.activity.ChildLockerActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.ixletra.virus.removal.appmasters.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the security page of the main screen, its status, scans, cards and ring. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCardTest {
    /**
     * The cooler app's package, used both for the expected store link and as the app installed
     * later.
     */
    private static final String COOLER = "cool.down.phone.temperatures";

    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    /** The Security page is the start page, so it is the one on screen. */
    @Before
    public void startOnTheSecurityPage() {
        // Both values are set before every test so each start reads them; page 2 is the Security
        // page, the one SettingsTest labels "Security".
        AppPreferences.setInt("last_hot_dot_feature", 0);
        AppPreferences.setInt("default_show_page", 2);
    }

    /**
     * Robolectric's drawable shadow records the resource a drawable came from, which tells
     * ic_security_bg apart from ic_security_bg_yellow.
     */
    private static int imageRes(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusFollowsTheStoredProblemsOnEveryReturn() throws Exception {
        ActivityController<MainActivity> controller = start();
        View page = controller.get().getWindow().getDecorView();
        assertEquals("Scan", text(page, R.id.tv_security_status));
        assertEquals(R.drawable.ic_security_bg, imageRes(page, R.id.iv_security_bg));
        // With no stored problems, the status opens a plain scan with no scan_type extra.
        Intent scan = click(page, R.id.tv_security_status);
        assertEquals(SecurityScanActivity.class.getName(), target(scan));
        assertFalse(scan.hasExtra("scan_type"));

        // The same Animation object is kept across pause and resume; pausing leaves its start time
        // at Long.MIN_VALUE, and a restart sets START_ON_FIRST_FRAME.
        Animation ring = page.findViewById(R.id.iv_security_bg).getAnimation();
        controller.pause();
        assertEquals(Long.MIN_VALUE, ring.getStartTime());
        // Problems are stored while the screen is paused, so only the resume can bring them onto
        // the page.
        storeProblem("com.bad.one");
        storeProblem("com.bad.two");
        controller.resume();
        // the page is refreshed and its ring runs again on return
        assertEquals("Problems found: 2", text(page, R.id.tv_security_status));
        assertEquals(R.drawable.ic_security_bg_yellow, imageRes(page, R.id.iv_security_bg));
        assertEquals(Animation.START_ON_FIRST_FRAME, ring.getStartTime());

        // With problems stored, the scan layout opens the result screen, and the two problems
        // travel in its extra.
        Intent result = click(page, R.id.layout_security_scan);
        assertEquals(SecurityScanResultActivity.class.getName(), target(result));
        assertEquals(2, ((List<?>) result.getSerializableExtra("unHandle_problem")).size());
    }

    @Test
    public void scansAndButtonsOpenTheirScreens() throws Exception {
        View page = start().get().getWindow().getDecorView();
        // Each scan layout opens the same scan screen, told apart only by the scan_type extra: 1,
        // 4 and 32 here.
        Intent wifi = click(page, R.id.layout_network_scan);
        assertEquals(SecurityScanActivity.class.getName(), target(wifi));
        assertEquals(1, wifi.getIntExtra("scan_type", 0));
        assertEquals(4, click(page, R.id.layout_virus_scan).getIntExtra("scan_type", 0));
        assertEquals(32, click(page, R.id.layout_spite_scan).getIntExtra("scan_type", 0));
        assertEquals(BoostResultActivity.class.getName(), target(click(page, R.id.layout_main_boost)));
        assertEquals(JunkCleanActivity.class.getName(), target(click(page, R.id.layout_main_cleaner)));
        assertEquals(BatterySaveActivity.class.getName(), target(click(page, R.id.layout_main_battery)));

        // With no active network, the network scan opens nothing, so click returns null, and a
        // toast explains why.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(click(page, R.id.layout_network_scan));
        assertEquals("This scan needs a network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockerCardSuggestsAppsThenCountsTheLockedOnes() throws Exception {
        // There are five suggested packages plus one other app; only the five count as
        // suggestions.
        String[] suggested = {"com.whatsapp", "com.facebook.katana", "com.facebook.orca",
                "com.instagram.android", "org.telegram.messenger"};
        for (String pkg : suggested) {
            install(pkg);
        }
        install("org.example.notes");
        ActivityController<MainActivity> controller = start();
        View page = controller.get().getWindow().getDecorView();
        // The row holding the suggested app icons on the locker card.
        LinearLayout icons = page.findViewById(R.id.layout_card_locker_apps);
        // more than four suggestions: three icons and the "more" icon
        until("suggested icons", () -> icons.getChildCount() == 4);
        assertEquals("Lock your private apps to keep them safe", text(page, R.id.tv_locker_card_des));
        Intent locker = click(page, R.id.layout_card_locker);
        assertEquals(ChildLockerActivity.class.getName(), target(locker));
        assertTrue(locker.getBooleanExtra("comeFromlockerCard", false));
        // The import list holds the five suggested apps but not org.example.notes.
        assertEquals(5, locker.getStringArrayListExtra("showImportAppList").size());

        // Once one app is locked, the card counts locked apps, hides its check button and no
        // longer marks the intent as coming from the card.
        LockerAppDao.addLockerApp("com.whatsapp");
        until("locked", () -> LockerAppDao.getLockerAppList().size() == 1);
        controller.pause().resume();
        until("locked count", () -> text(page, R.id.tv_locker_card_des).equals("Apps protected by App Lock: 1"));
        assertEquals(View.GONE, page.findViewById(R.id.tv_locker_card_check).getVisibility());
        assertFalse(click(page, R.id.layout_card_locker).getBooleanExtra("comeFromlockerCard", true));
    }

    @Test
    public void coolerCardOpensTheCoolerAppOrItsStorePage() throws Exception {
        View page = start().get().getWindow().getDecorView();
        // Only a range is checked: the pattern accepts any count from 5 to 14.
        assertTrue(text(page, R.id.tv_feature_fill_cooler_des).matches("([5-9]|1[0-4]) apps are heating up your CPU"));
        // While the cooler app is not installed, the card opens its store page through a market
        // link.
        Intent store = click(page, R.id.tv_cpu_cooler);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + COOLER, store.getDataString());

        // After the install, the same card launches the app through its launcher intent instead.
        install(COOLER);
        Intent cooler = click(page, R.id.tv_cpu_cooler);
        assertEquals(COOLER, cooler.getComponent().getPackageName());
        assertTrue(cooler.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
