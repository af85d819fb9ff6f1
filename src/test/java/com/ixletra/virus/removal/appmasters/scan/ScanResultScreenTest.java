/*
 * Drives a full virus scan over two installed apps and then the result screen it leads to. The
 * ActivityController is kept so pause, resume and destroy can stand in for the user leaving for
 * the uninstall screens and coming back. The test follows the selection count through the one-tap
 * fix button, removes one app with a package-removed broadcast, and checks that what is left is
 * stored when the screen is destroyed. It then reopens the screen from the stored problems the way
 * the main screen does.
 */
package com.ixletra.virus.removal.appmasters.scan;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.SecurityResultAdActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The problems a scan found: sections, selection, one-tap fix, uninstalls and what is stored. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultScreenTest {
    @BeforeClass
    public static void startServer() throws Exception {
        Apps.startServer();
    }

    /**
     * The text of a TextView on the result screen as a String.
     */
    private static String text(SecurityScanResultActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void problemsAreFixedOneByOneAndTheRestStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Scans.registerScanSound();
        Scans.online(true);
        Scans.install("com.example.trojan", "trojan apk", null);
        Scans.install("com.example.adware", "adware apk", null);
        // Scan type 4 scans both installed apps, and the Intent of the result screen it starts is
        // reused below.
        Robolectric.buildActivity(SecurityScanActivity.class,
                new Intent(app, SecurityScanActivity.class).putExtra("scan_type", 4)).setup();
        Intent found = Scans.nextStarted();

        ActivityController<SecurityScanResultActivity> controller =
                Robolectric.buildActivity(SecurityScanResultActivity.class, found).setup();
        SecurityScanResultActivity screen = controller.get();
        // Viruses and malware are listed in two separate ListViews, each with its own header check
        // box.
        ListView viruses = screen.findViewById(R.id.lv_virus);
        ListView malware = screen.findViewById(R.id.lv_malware);

        // The virus starts selected, the malware not.
        assertEquals("Problems found: 2", text(screen, R.id.tv_problem_desc));
        // The first test setup means one virus row and one malware row, 2 problems in all.
        assertEquals(1, viruses.getAdapter().getCount());
        assertEquals("Android.Trojan.FakeInst", ((TextView) viruses.getChildAt(0).findViewById(R.id.tv_virus_name)).getText());
        assertTrue(((CheckBox) viruses.getChildAt(0).findViewById(R.id.cb_selector)).isChecked());
        assertFalse(((CheckBox) malware.getChildAt(0).findViewById(R.id.cb_selector)).isChecked());
        // The count in the button follows the number of selected rows: here 1, the virus.
        assertEquals("Resolve All (1)", text(screen, R.id.tv_one_tap_fix));

        // The malware header's check selects its whole section; the virus row's own check clears it.
        screen.findViewById(R.id.layout_malware_header).findViewById(R.id.cb_selector).performClick();
        // Header click gives 2, the virus row's own box gives 1, and the virus header gives 2
        // again.
        assertEquals("Resolve All (2)", text(screen, R.id.tv_one_tap_fix));
        viruses.getChildAt(0).findViewById(R.id.cb_selector).performClick();
        assertEquals("Resolve All (1)", text(screen, R.id.tv_one_tap_fix));
        screen.findViewById(R.id.layout_virus_header).findViewById(R.id.cb_selector).performClick();
        assertEquals("Resolve All (2)", text(screen, R.id.tv_one_tap_fix));

        // One tap: the uninstall screen of each selected app in turn, as the user comes back.
        screen.findViewById(R.id.tv_one_tap_fix).performClick();
        // The first uninstall screen is for the trojan and uses ACTION_DELETE on its package URI.
        Intent uninstall = Scans.nextStarted();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.trojan", uninstall.getAction() + " " + uninstall.getData());
        // Pausing and resuming stands for returning from the uninstall screen, and that is what
        // starts the next selected app's uninstall.
        controller.pause().resume();
        uninstall = Scans.nextStarted();
        assertEquals("package:com.example.adware", uninstall.getDataString());
        controller.pause().resume();
        // After the last selected app has been handled, the button is usable again.
        assertTrue(screen.findViewById(R.id.tv_one_tap_fix).isEnabled());

        // The trojan was uninstalled, the adware kept: its row goes, and leaving stores the rest.
        Scans.uninstall("com.example.trojan");
        // The removal broadcast takes the trojan's row off the screen and lowers the count to 1.
        assertFalse(AppInfoManager.getInstance().getPkgNameOfInstalledApp(false).contains("com.example.trojan"));
        assertEquals("Problems found: 1", text(screen, R.id.tv_problem_desc));
        assertEquals(0, viruses.getAdapter().getCount());
        // Leaving the screen finishes it, and destroy stores the adware as the only unhandled
        // problem.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("[com.example.adware]", Scans.stored().toString());

        // Opened again on the stored problem, as the main screen does: uninstalling the last app
        // removes the stored problem and leaves the screen for the safe result.
        Intent again = new Intent(app, SecurityScanResultActivity.class)
                .putExtra("unHandle_problem", new ArrayList<>(SecurityProblemDao.getUnHandleProblem()));
        // The stored list is passed as an ArrayList under unHandle_problem, the same extra the
        // toolbar action uses.
        SecurityScanResultActivity second = Robolectric.buildActivity(SecurityScanResultActivity.class, again).setup().get();
        assertEquals("Problems found: 1", text(second, R.id.tv_problem_desc));
        Scans.uninstall("com.example.adware");

        // Uninstalling the last listed app leaves for SecurityResultAdActivity, and its stored
        // problem is then removed in the background.
        assertEquals(SecurityResultAdActivity.class.getName(), Scans.nextStarted().getComponent().getClassName());
        Scans.waitFor(() -> Scans.stored().isEmpty());
    }
}
