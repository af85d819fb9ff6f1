/*
 * Drives the locker screen in Robolectric the way a user does: opening it from the drawer or the
 * main screen's card, setting or entering a PIN or pattern, and granting usage access through the
 * settings round trip. It also covers locking and unlocking rows and filling the recovery-address
 * dialog. Results are read back from LockSettings, PrefsEditor and LockerAppDao as well as from
 * visible texts and lock icons. The private helpers find the newest showing dialog of a type and
 * answer the usage-access request. The last test checks that leaving the main screen clears the
 * stored unlock time.
 */
package com.ixletra.virus.removal.appmasters.locker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.ChildLockerActivity;
import com.ixletra.virus.removal.appmasters.activity.ChildLockerMenuActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.model.pojo.IllegalAccessInfo;
import com.ixletra.virus.removal.appmasters.view.dialogs.AuthorityGuideDialog;
import com.ixletra.virus.removal.appmasters.view.dialogs.LockerEmailDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import thirdparty.locker.util.LockSettings;
import thirdparty.locker.util.PrefsEditor;
import thirdparty.locker.view.PatternView;

import static com.ixletra.virus.removal.appmasters.locker.Locker.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The locker screen (ChildLockerActivity), its menu and the unlock-time reset of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LockerScreenTest {

    /**
     * Runs before each test so that an EventBus message left queued by an earlier test in this JVM
     * does not block the main-thread events this test waits for.
     */
    @Before
    public void wakeBus() throws Exception {
        Locker.wakeBus();
    }

    /**
     * Stores a numeric lock directly, so a test can start past first-time setup; TYPE_PASSWORD
     * selects the number pad.
     */
    private static void storePin(String pin) {
        LockSettings settings = new LockSettings(app());
        settings.lockType = LockSettings.TYPE_PASSWORD;
        settings.password = pin;
        settings.save();
    }

    /**
     * Reads lock state from the resource id the lock button's drawable was created from, compared
     * below with R.drawable.app_locked and app_unlock.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.addBtn)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Scans every dialog shown so far in order and keeps the last one of the type that is still
     * showing, so earlier closed dialogs of that class are skipped; gives null when none is
     * showing.
     */
    private static Dialog lastDialog(Class<? extends Dialog> type) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                found = dialog;
            }
        }
        return found;
    }

    /** Grants usage access in the settings screen the locker opened, and comes back. */
    private static void grantUsageAccess(Activity locker) throws Exception {
        // The locker opens usage-access settings for a result with request code 4096, and both are
        // checked before replying.
        ShadowActivity.IntentForResult request = shadowOf(locker).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, request.intent.getAction());
        assertEquals(4096, request.requestCode);
        // Usage data is recorded before the result is delivered, so it is already there when the
        // locker handles RESULT_OK.
        foreground(SETTINGS);
        shadowOf(locker).receiveResult(request.intent, Activity.RESULT_OK, null);
        Apps.settle(0);
    }

    @Test
    public void listsAppsInGroupsWithLastBreakInAndSearches() throws Exception {
        installApps();
        // Two break-ins are stored for Notes; its row should show only the later one, times[1].
        long[] times = {1500000000000L, 1600000000000L};
        for (long time : times) {
            IllegalAccessInfo info = new IllegalAccessInfo();
            info.packageName = NOTES;
            info.timeStamp = time;
            info.save();
        }
        ChildLockerActivity locker = openFromDrawer();
        View root = locker.getWindow().getDecorView();
        waitForList(locker);

        assertEquals(Collections.singletonList("whatsapp"), texts(locker.findViewById(R.id.recomendgamelist), R.id.tv_processname));
        assertEquals(Collections.singletonList("notes"), texts(locker.findViewById(R.id.otherappsList), R.id.tv_processname));
        assertEquals(Collections.singletonList("settings"), texts(locker.findViewById(R.id.system_app_list), R.id.tv_processname));
        // Formatted with the default locale and time zone, as the row text is expected to be.
        String newest = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(times[1]));
        assertEquals(Collections.singletonList("Last break-in attempt: " + newest), texts(row(root, "notes"), R.id.tv_illegal_access_count));
        assertEquals(Collections.singletonList("No break-in attempts"), texts(row(root, "whatsapp"), R.id.tv_illegal_access_count));

        ((EditText) locker.findViewById(R.id.et_app_filter)).setText("NOT");
        Apps.settle(0);
        // 'NOT' matches 'notes', so matching ignores case; every other row disappears, and the
        // suggested group's section hides as well.
        assertEquals(Collections.singletonList("notes"), texts(root, R.id.tv_processname));
        assertFalse(locker.findViewById(R.id.recommendgames).isShown());

        // while the user types, Back only ends the typing; the next Back leaves
        EditText search = locker.findViewById(R.id.et_app_filter);
        search.requestFocus();
        locker.onBackPressed();
        // Both must be false: focus has left the search box and the activity is still open.
        assertFalse(search.isFocused() || locker.isFinishing());
        locker.onBackPressed();
        assertTrue(locker.isFinishing());
    }

    @Test
    public void firstLockAsksForUsageAccessThenAPasswordAndLocksTheApp() throws Exception {
        installApps();
        startWorkService();
        ChildLockerActivity locker = openFromDrawer();
        View root = locker.getWindow().getDecorView();
        waitForList(locker);

        // Locking needs usage access first, so after the delayed UI tasks run, the tap shows the
        // authority guide.
        row(root, "whatsapp").findViewById(R.id.addBtn).performClick();
        later(600);
        assertTrue(lastDialog(AuthorityGuideDialog.class) != null);
        grantUsageAccess(locker);

        // A new PIN is typed twice, and the second entry confirms the first.
        assertTrue(showsText(root, "Set a 4-digit password"));
        typePin(root, "1234");
        typePin(root, "1234");
        LockSettings settings = new LockSettings(app());
        assertEquals(LockSettings.TYPE_PASSWORD, settings.lockType);
        assertEquals("1234", settings.password);
        waitFor(() -> LockerAppDao.getLockerAppList().equals(Collections.singletonList(WHATSAPP)));
        assertEquals(R.drawable.app_locked, icon(row(root, "whatsapp")));
        // The title's menu button is shown once a password is set.
        assertTrue(locker.findViewById(R.id.img_right_titile).isShown());

        // A second tap on the same row unlocks it again, and the list empties asynchronously.
        row(root, "whatsapp").findViewById(R.id.addBtn).performClick();
        waitFor(() -> LockerAppDao.getLockerAppList().isEmpty());
        assertEquals(R.drawable.app_unlock, icon(row(root, "whatsapp")));
        // with the search box untouched, the first Back leaves
        locker.onBackPressed();
        assertTrue(locker.isFinishing());
    }

    @Test
    public void lockingASystemAppAsksForTheRecoveryEmailTwice() throws Exception {
        installApps();
        storePin("2580");
        // With recent usage data present, this test sees no usage-access request, unlike the test
        // below that has none.
        foreground(HOME);
        ChildLockerActivity locker = openFromDrawer();
        View root = locker.getWindow().getDecorView();
        // A stored PIN makes the locker ask for it before showing the list; a wrong one shows an
        // error and the list stays empty.
        typePin(root, "1111");
        assertTrue(showsText(root, "Wrong password"));
        assertTrue(texts(root, R.id.tv_processname).isEmpty());
        typePin(root, "2580");
        waitForList(locker);

        // Locking a system app asks for a recovery address before it locks.
        row(root, "settings").findViewById(R.id.addBtn).performClick();
        Dialog dialog = lastDialog(LockerEmailDialog.class);
        // Three tries: not an address, then two addresses that differ only in one capital letter,
        // then a matching pair. Only the third closes the dialog, so the two entries must match
        // including case.
        String[][] entries = {{"owner", "owner"}, {"owner@example.com", "Owner@example.com"}, {"owner@example.com", "owner@example.com"}};
        String[] toasts = {"Please enter a valid e-mail address", "The two e-mail addresses differ", "E-mail address saved"};
        for (int i = 0; i < entries.length; i++) {
            ((EditText) dialog.findViewById(R.id.email_set_1st)).setText(entries[i][0]);
            ((EditText) dialog.findViewById(R.id.email_set_2nd)).setText(entries[i][1]);
            dialog.findViewById(R.id.set_security_email_Confirm).performClick();
            Apps.settle(0);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(i == 2, !dialog.isShowing());
        }
        assertEquals("owner@example.com", new PrefsEditor(app()).getString(R.string.pref_key_lock_emailaddr));
        // Saving the address goes on to lock Settings.
        waitFor(() -> LockerAppDao.getLockerAppList().equals(Collections.singletonList(SETTINGS)));
    }

    @Test
    public void systemAppTappedBeforeUsageAccessAsksForTheRecoveryEmailOnceGranted() throws Exception {
        installApps();
        storePin("2580");
        ChildLockerActivity locker = openFromDrawer();
        View root = locker.getWindow().getDecorView();
        typePin(root, "2580");
        waitForList(locker);

        // Without usage data the tap first asks for usage access; the address dialog for the
        // tapped system app follows only after the grant.
        row(root, "settings").findViewById(R.id.addBtn).performClick();
        later(600);
        grantUsageAccess(locker);
        Dialog dialog = lastDialog(LockerEmailDialog.class);
        ((EditText) dialog.findViewById(R.id.email_set_1st)).setText("owner@example.com");
        ((EditText) dialog.findViewById(R.id.email_set_2nd)).setText("owner@example.com");
        dialog.findViewById(R.id.set_security_email_Confirm).performClick();
        waitFor(() -> LockerAppDao.getLockerAppList().equals(Collections.singletonList(SETTINGS)));
        assertEquals(R.drawable.app_locked, icon(row(root, "settings")));
    }

    @Test
    public void menuChangesThePinToAPatternAndSetsTheRecoveryEmail() throws Exception {
        installApps();
        storePin("2580");
        foreground(HOME);
        ChildLockerActivity locker = openFromDrawer();
        View root = locker.getWindow().getDecorView();
        typePin(root, "2580");

        // The title's menu button opens ChildLockerMenuActivity for a result with request code
        // 8192.
        locker.findViewById(R.id.img_right_titile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(locker).getNextStartedActivityForResult();
        assertEquals(8192, request.requestCode);
        ChildLockerMenuActivity menu = Robolectric.buildActivity(ChildLockerMenuActivity.class, request.intent).setup().get();
        menu.findViewById(R.id.tv_recovery_email).performClick();
        assertTrue(lastDialog(LockerEmailDialog.class) != null);
        // Change password finishes the menu with result code 1, which is handed back to the locker
        // below.
        menu.findViewById(R.id.tv_change_password).performClick();
        assertEquals(1, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());

        shadowOf(locker).receiveResult(request.intent, shadowOf(menu).getResultCode(), null);
        Apps.settle(0);
        // Switching the input panel turns PIN setup into pattern setup.
        locker.findViewById(R.id.switch_input_panel).performClick();
        Apps.settle(0);
        assertTrue(showsText(root, "Draw an unlock pattern"));
        // Cells 1, 2, 3, 6, 9 run along the top row and then down the right column; the second
        // drawing confirms the first.
        drawPattern(root, "12369");
        drawPattern(root, "12369");
        LockSettings settings = new LockSettings(app());
        assertEquals(LockSettings.TYPE_PATTERN, settings.lockType);
        assertEquals("12369", settings.pattern);
        // Once the pattern is saved, no pattern grid is left on screen.
        assertTrue(shown(root, PatternView.class).isEmpty());
    }

    @Test
    public void lockerCardLocksTheSuggestedAppsOnceAPasswordIsSet() throws Exception {
        installApps();
        // Neither a password nor usage data is stored in this test.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Apps.settle(1000);
        main.findViewById(R.id.layout_card_locker).performClick();
        ChildLockerActivity locker = open(ChildLockerActivity.class);
        View root = locker.getWindow().getDecorView();

        Dialog guide = ShadowDialog.getLatestDialog();
        // The guide lists one suggested app, and WhatsApp is the only app that ends up locked.
        assertEquals(1, ((ViewGroup) guide.findViewById(R.id.layout_featrue_fill_locker_apps)).getChildCount());
        // Confirming leads through usage access and a new PIN before the suggestion is locked.
        guide.findViewById(R.id.btn_locker_guide_confirm).performClick();
        later(600);
        grantUsageAccess(locker);
        typePin(root, "1234");
        typePin(root, "1234");
        waitFor(() -> LockerAppDao.getLockerAppList().equals(Collections.singletonList(WHATSAPP)));
    }

    @Test
    public void lockerCardWithAPasswordStoredLocksTheSuggestedAppsAndTheLoginKeepsThem() throws Exception {
        installApps();
        storePin("2580");
        foreground(HOME);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Apps.settle(1000);
        main.findViewById(R.id.layout_card_locker).performClick();
        ChildLockerActivity locker = open(ChildLockerActivity.class);

        // With a PIN and usage data already stored, confirming locks the suggestion at once,
        // before any PIN is typed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_locker_guide_confirm).performClick();
        waitFor(() -> LockerAppDao.getLockerAppList().equals(Collections.singletonList(WHATSAPP)));
        later(600);
        // Entering the PIN afterwards must keep the lock list the card created.
        typePin(locker.getWindow().getDecorView(), "2580");
        Apps.settle(500);
        assertEquals(Collections.singletonList(WHATSAPP), LockerAppDao.getLockerAppList());
    }

    @Test
    public void leavingTheMainScreenResetsTheUnlockTime() throws Exception {
        // Seeds a nonzero unlock time, which the main screen stores in the 'locker' preferences
        // file read below.
        new PrefsEditor(app()).put(R.string.pref_key_powerclean_unlocktime, 12345L).apply();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Apps.settle(300);
        String key = app().getString(R.string.pref_key_powerclean_unlocktime);

        // The first Back keeps the main screen open and leaves the time as it was; only the second
        // Back finishes and writes 0.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(12345L, app().getSharedPreferences("locker", 0).getLong(key, -1));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(0L, app().getSharedPreferences("locker", 0).getLong(key, -1));
    }
}
