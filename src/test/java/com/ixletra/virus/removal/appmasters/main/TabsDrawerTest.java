/*
 * Robolectric tests of the main screen, started through the static helpers imported from Main
 * (app, start, run, until, text, click, target). Each test first sets AppPreferences and then
 * calls start(), so the preferences decide the first page and the highlighted tab. A tab counts as
 * active when its label is the only white one, and the cursor counts as under a tab when its
 * centre is within 2 px of that tab's centre. Drawer entries and the Clean tab are checked through
 * the Intent each click hands back, and the test button through the ids of the notifications it
 * posts.
 */
package com.ixletra.virus.removal.appmasters.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.batterystats.api.BatteryStatsManager;
import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.BatterySaveActivity;
import com.ixletra.virus.removal.appmasters.activity.ChildLockerActivity;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SettingActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import static com.ixletra.virus.removal.appmasters.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the main screen's tabs and the pages they show, its drawer menu and the test notifications. */
@RunWith(RobolectricTestRunner.class)
public class TabsDrawerTest {
    /**
     * Text colours of the active tab label and of the dimmed ones.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int DIM = 0x8EFFFFFF;
    /**
     * The order here gives highlighted() its result: 0 is Clean, 1 is Boost and 2 is Security.
     */
    private static final int[] TABS = {R.id.tv_clean_tab, R.id.tv_boost_tab, R.id.tv_security_tab};

    /**
     * One local server serves every test in the class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    /** The one tab label in white; the others must be dimmed. */
    private static int highlighted(MainActivity main) {
        // Stays -1 when no label is white; if more than one were white, the last one would win.
        int tab = -1;
        for (int i = 0; i < TABS.length; i++) {
            int colour = ((TextView) main.findViewById(TABS[i])).getCurrentTextColor();
            if (colour == WHITE) {
                tab = i;
            } else {
                // Any label that is not white must be exactly DIM, so a third colour fails the
                // test.
                assertEquals(DIM, colour);
            }
        }
        return tab;
    }

    /** Where the cursor's centre ends up, on the screen, once its move has run. */
    private static float cursorCentre(MainActivity main) {
        // getLocationOnScreen does not include a running animation's transform, so the cursor's
        // end position has to be worked out from its animation.
        View cursor = main.findViewById(R.id.iv_cursor);
        int[] at = new int[2];
        cursor.getLocationOnScreen(at);
        float x = at[0];
        Animation move = cursor.getAnimation();
        if (move != null) {
            Transformation end = new Transformation();
            // Runs the animation from time 0 to its duration, so the transformation holds the
            // final state whatever the real clock shows.
            move.initialize(cursor.getWidth(), cursor.getHeight(), 0, 0);
            move.setStartTime(0);
            move.getTransformation(move.getDuration(), end);
            float[] values = new float[9];
            end.getMatrix().getValues(values);
            // Adds the final x translation. For example, a cursor at x = 100 that is 40 wide and
            // moves by 200 gives 100 + 200 + 20 = 320.
            x += values[Matrix.MTRANS_X];
        }
        // With no animation the result is just the laid-out centre.
        return x + cursor.getWidth() / 2f;
    }

    /**
     * Screen x of a tab label's centre, the value the cursor centre is compared with.
     */
    private static float centre(MainActivity main, int id) {
        View tab = main.findViewById(id);
        int[] at = new int[2];
        tab.getLocationOnScreen(at);
        return at[0] + tab.getWidth() / 2f;
    }

    @Test
    public void eachTabShowsItsPageAndTheCleanTabOpensTheJunkClean() throws Exception {
        // With no hot dot and default page 2, the screen must open with Security highlighted.
        AppPreferences.setInt("last_hot_dot_feature", 0);
        AppPreferences.setInt("default_show_page", 2);
        // BatteryStatsManager reads from an empty temp directory, and the battery current is set
        // to -600000 µA, which is 600 mA drawn.
        BatteryStatsManager.setProcRoot(Files.createTempDirectory("proc").toString());
        shadowOf((BatteryManager) app().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -600000);
        MainActivity main = start().get();
        ViewPager pager = main.findViewById(R.id.layout_content_container);
        // Pager item 0 is the Security page even though Security is label index 2.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, highlighted(main));
        // The last argument is the delta, so the cursor may be off by up to 2 px.
        assertEquals(centre(main, R.id.tv_security_tab), cursorCentre(main), 2);

        // Boost shows the boost page; its battery drain card, scrolled up to, shows 600 mA of the 1000 mAh
        main.findViewById(R.id.tv_boost_tab).performClick();
        // Lets the page change and the cursor move run for 500 ms.
        run(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, highlighted(main));
        assertEquals(centre(main, R.id.tv_boost_tab), cursorCentre(main), 2);
        // The pager's child order need not follow item order, so the Boost page is taken as the
        // child that holds view_wave.
        View page = pager.getChildAt(pager.getChildAt(0).findViewById(R.id.view_wave) != null ? 0 : 1);
        View cards = page.findViewById(R.id.view_suction_card_view);
        long t = SystemClock.uptimeMillis();
        // A down event, a scroll and an up event, so the card view takes the scroll as a touch
        // drag.
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cards.scrollTo(0, 300);
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        until("battery drain figures", () -> text(page, R.id.tv_realtime_power).equals("600mA"));
        // 600 mA out of 1000 mAh is 60% an hour, which is 1.00% a minute.
        assertEquals("1.00%/min", text(page, R.id.tv_realtime_drain));

        // a swipe back lights Security; Clean opens the junk clean and the Security page stays
        pager.setCurrentItem(0);
        run(500);
        assertEquals(2, highlighted(main));
        assertEquals(centre(main, R.id.tv_security_tab), cursorCentre(main), 2);
        // Clean has no page of its own, so clicking it only opens JunkCleanActivity, and the pager
        // stays on item 0 with Security still lit.
        assertEquals(JunkCleanActivity.class.getName(), target(click(main.findViewById(android.R.id.content), R.id.tv_clean_tab)));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, highlighted(main));
    }

    @Test
    public void theFirstPageComesFromTheHotDotOrTheSettings() throws Exception {
        // With no hot dot, default page 1 gives the Boost tab and pager item 1.
        AppPreferences.setInt("last_hot_dot_feature", 0);
        AppPreferences.setInt("default_show_page", 1);
        MainActivity boost = start().get();
        assertEquals(1, highlighted(boost));
        assertEquals(1, ((ViewPager) boost.findViewById(R.id.layout_content_container)).getCurrentItem());
        // a hot dot on the junk clean, which has no page, starts on the Security page
        AppPreferences.setInt("last_hot_dot_feature", 1);
        // Hot dot 1 overrides the stored default page 1 and gives Security, tab 2 and item 0.
        MainActivity security = start().get();
        assertEquals(2, highlighted(security));
        assertEquals(0, ((ViewPager) security.findViewById(R.id.layout_content_container)).getCurrentItem());
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity main = start().get();
        DrawerLayout drawer = main.findViewById(R.id.simple_navigation_drawer);
        View menu = main.findViewById(R.id.layout_LeftContainer);
        // Opens the drawer from the menu button.
        main.findViewById(R.id.layout_drawer_menu).performClick();
        // the drawer slides in as the screen is drawn, frame by frame
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Each pass draws the whole window into a 1x1 bitmap and stops once the drawer reports its
        // menu open.
        until("drawer open", () -> {
            main.getWindow().getDecorView().draw(frame);
            return drawer.isDrawerOpen(menu);
        });

        // click() returns the Intent the clicked entry started, and target() returns its
        // component's class name.
        Intent locker = click(menu, R.id.layout_locker);
        assertEquals(ChildLockerActivity.class.getName(), target(locker));
        // The extra has to match the exact string the activity expects.
        assertEquals("应用锁页面-侧边栏", locker.getStringExtra("parent_type"));
        Intent wifi = click(menu, R.id.layout_security);
        assertEquals(SecurityScanActivity.class.getName(), target(wifi));
        // The second menu entry opens the scan screen with scan type 1, not the default 0.
        assertEquals(1, wifi.getIntExtra("scan_type", 0));
        assertEquals(BatterySaveActivity.class.getName(), target(click(menu, R.id.layout_battery_save)));
        // The CPU cooler entry has no screen of its own and opens a store link to another app.
        assertEquals("market://details?id=cool.down.phone.temperatures",
                click(menu, R.id.layout_cpu_cooler).getDataString());
        assertEquals(SettingActivity.class.getName(), target(click(menu, R.id.layout_setting)));
        // feedback writes a mail, rating opens the store page, share passes the store link on
        String store = "https://play.google.com/store/apps/details?id=" + main.getPackageName();
        // The intent that was started wraps the real one under EXTRA_INTENT, as a chooser does, so
        // the mail intent is read from there.
        Intent feedback = click(menu, R.id.layout_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto:", feedback.getDataString());
        // Rating opens the https store page of this package, while sharing puts the same link in
        // EXTRA_TEXT.
        assertEquals(store, click(menu, R.id.layout_rating).getDataString());
        Intent share = click(menu, R.id.layout_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void testButtonPostsTheSampleNotifications() throws Exception {
        // Sets the stored high-temperature time to 0 before the screen starts.
        AppPreferences.setLong("high_temperature_time", 0L);
        MainActivity main = start().get();
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        main.findViewById(R.id.tv_test).performClick();
        // boost, Wi-Fi, one-tap save, temperature, low battery, battery drain, network use and junk;
        // the high CPU one needs a running app whose memory the system reports
        Set<Integer> expected = new HashSet<>(Arrays.asList(16, 8, 32, 64, 128, 512, 1024, 8192));
        until("sample notifications", () -> Arrays.stream(notifications.getActiveNotifications())
                .map(StatusBarNotification::getId).collect(Collectors.toSet()).containsAll(expected));
    }
}
