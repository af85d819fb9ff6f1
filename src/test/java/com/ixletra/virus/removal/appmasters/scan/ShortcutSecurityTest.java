/*
 * Robolectric test of ShortcutSecurityActivity opened from a launcher-style ACTION_MAIN intent.
 * With no test apps installed, it expects the safe layout and for the screen to finish itself.
 * After a trojan and a harmless app are installed, the same shortcut shows the danger layout
 * listing one app. Tapping its view button then opens SecurityScanResultActivity, whose first
 * result names the trojan.
 */
package com.ixletra.virus.removal.appmasters.scan;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.activity.ShortcutSecurityActivity;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;
import com.ixletra.virus.removal.appmasters.view.FeatureFillView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The home screen's quick security scan. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutSecurityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; unlike SecurityScanTest, this class keeps no reference
        // because it never inspects the requests.
        Apps.startServer();
    }

    /** Opens the screen from the launcher shortcut MainActivity asks for. */
    private static ShortcutSecurityActivity openShortcut() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit component with ACTION_MAIN opens the screen as the shortcut would;
        // parent_type is passed as it stands.
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(app, ShortcutSecurityActivity.class))
                .putExtra("parent_type", "\u5feb\u6377\u83dc\u5355-\u5b89\u5168");
        return Robolectric.buildActivity(ShortcutSecurityActivity.class, shortcut).setup().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void quickScanShowsSafeThenTheDangerousApp() throws Exception {
        // Online mode must be set before the first open, because both scans in this test depend on
        // it.
        Scans.online(true);

        // No app but the system's: safe, and the screen closes itself.
        ShortcutSecurityActivity safe = openShortcut();
        Scans.waitFor(() -> safe.findViewById(R.id.layout_result_safe).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, safe.findViewById(R.id.layout_result_danger).getVisibility());
        Scans.waitFor(safe::isFinishing);

        // The apps are installed only after the first scan, which is why that scan finds nothing
        // to report.
        Scans.install("com.example.trojan", "trojan apk", null);
        Scans.install("com.example.notes", "notes apk", null);
        ShortcutSecurityActivity danger = openShortcut();
        Scans.waitFor(() -> danger.findViewById(R.id.layout_result_danger).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, danger.findViewById(R.id.layout_result_safe).getVisibility());
        // There is one entry because the notes app is not dangerous; only the trojan is listed.
        assertEquals(1, ((GridView) danger.findViewById(R.id.grid_danger_apps)).getAdapter().getCount());

        danger.findViewById(R.id.tv_danger_view).performClick();
        Intent result = Scans.nextStarted();

        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        // Same feature id as the full scan's result.
        assertEquals(64, result.getIntExtra(FeatureFillView.EXTRA_FEATURE_ID, 0));
        // Assumes the virus result comes first in the list and the trojan is its first problem.
        ScanResult virus = ((List<ScanResult>) result.getSerializableExtra("scan_result")).get(0);
        assertEquals("com.example.trojan", ((List<SecurityProblemInfo>) virus.extra).get(0).packageName);
    }
}
