/*
 * The app's start, leaving by pressing Back twice, the launcher shortcuts and the install referrer
 * broadcast are each tested against the local server. Each test drives the app through the Main
 * helpers. It starts the screen with start, lets background work run with run, until and
 * afterQueuedTasks, and stores problems with storeProblem. Results are read from what Robolectric
 * records for the application: started services, sent broadcasts, toasts, the process kill and the
 * stored preferences.
 */
package com.ixletra.virus.removal.appmasters.main;

import android.content.Intent;
import android.os.Process;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.activity.ShortcutActivity;
import com.ixletra.virus.removal.appmasters.activity.ShortcutSecurityActivity;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.service.ForegroundToolBarService;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import thirdparty.daemon.RemoteService;

import static com.ixletra.virus.removal.appmasters.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs: the app's start, leaving by Back twice, the launcher shortcuts and the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    @Test
    public void startShowsStoredProblemsAndStartsTheServices() throws Exception {
        // The two problems are stored before the start, so the first screen must already show
        // them.
        storeProblem("com.bad.one");
        storeProblem("com.bad.two");
        MainActivity main = start().get();
        assertTrue(main.findViewById(R.id.tv_security_status).isShown());
        assertEquals("Problems found: 2", text(main.getWindow().getDecorView(), R.id.tv_security_status));

        Set<String> services = new HashSet<>();
        // Each round drains the started services into a set, which absorbs repeats; waiting ends
        // once three distinct services have started.
        until("services started", () -> {
            for (Intent s; (s = shadowOf(app()).getNextStartedService()) != null; ) {
                services.add(target(s));
            }
            return services.size() == 3;
        });
        assertEquals(new HashSet<>(Arrays.asList(LionWorkService.class.getName(),
                ForegroundToolBarService.class.getName(), RemoteService.class.getName())), services);
        // By then the app's database file exists.
        assertTrue(app().getDatabasePath("power_antivirus.db").exists());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // A first press only shows the hint toast and keeps the screen open.
        main.onBackPressed();
        run(0);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // a press more than 3 s after the last one only shows the hint again
        long first = System.currentTimeMillis();
        // The wait is measured by the wall clock, so real time passes beyond the 3 s window.
        while (System.currentTimeMillis() - first <= 3100) {
            Apps.settle(100);
        }
        // The toast is cleared so that the hint checked next must be a new one.
        ShadowToast.reset();
        main.onBackPressed();
        run(0);
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // This press comes within 3 s of the last one, so the screen finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Destroying the finished screen stores last_restart_time and kills the process, which
        // Robolectric records.
        controller.pause().stop().destroy();
        assertTrue(AppPreferences.getLong("last_restart_time", 0) > 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void shortcutsAreAskedForOnceEach() throws Exception {
        // Both flags start false, so the app must ask for both shortcuts: Boost first, then Scan.
        AppPreferences.setBoolean("boost_shortcut_created", false);
        AppPreferences.setBoolean("security_shortcut_created", false);
        start();
        List<Intent> asked = new ArrayList<>();
        until("two shortcuts", () -> shortcuts(asked) == 2);
        assertEquals("Boost", asked.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent boost = asked.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutActivity.class.getName(), target(boost));
        assertEquals("Scan", asked.get(1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent security = asked.get(1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutSecurityActivity.class.getName(), target(security));

        // A second start must not ask again; afterQueuedTasks lets its background work run before
        // the broadcasts are counted.
        start();
        afterQueuedTasks();
        assertEquals(2, shortcuts(asked));
    }

    /**
     * The list is refilled from every broadcast sent so far, so each call returns the current
     * total of install-shortcut requests.
     */
    private static int shortcuts(List<Intent> out) {
        out.clear();
        for (Intent b : shadowOf(app()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(b.getAction())) {
                out.add(b);
            }
        }
        return out.size();
    }

    @Test
    public void installReferrerStoresTheChannels() throws Exception {
        // The referrer arrives URL-encoded; the app stores it decoded and takes channel and sub_ch
        // out of it.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dads%26channel%3Dpartner7%26sub_ch%3Dspring"));
        run(0);
        assertEquals("partner7", AppPreferences.getString("channel", ""));
        assertEquals("spring", AppPreferences.getString("sub_ch", ""));
        assertEquals("utm_source=ads&channel=partner7&sub_ch=spring", AppPreferences.getString("referrer", ""));
    }
}
