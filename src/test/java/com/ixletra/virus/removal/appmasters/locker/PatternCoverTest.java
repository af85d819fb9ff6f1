/*
 * Runs one end-to-end test of the cover over an app locked with a pattern, with a GreenMail SMTP
 * server on a free local port receiving the app's mail. The test stores pattern 14789 and a
 * recovery address and locks Notes. It then starts the work service and reports Notes as the
 * last-used app until the cover appears through the WindowManager. Four wrong patterns lead to the
 * countdown dialog and four break-in records; retrieve mails a picture of the pattern, and the
 * right pattern removes the cover. The server is stopped in finally, so its port is released even
 * on failure.
 */
package com.ixletra.virus.removal.appmasters.locker;

import android.app.Dialog;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.model.dao.IllegalAccessDao;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.view.dialogs.CountdownDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import thirdparty.locker.util.LockSettings;
import thirdparty.locker.util.PrefsEditor;
import thirdparty.locker.view.PatternView;

import static com.ixletra.virus.removal.appmasters.locker.Locker.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cover over an app locked with a pattern: wrong patterns, the countdown, the pattern picture
 * mailed on request, the right pattern. Only one test here: the cover is a singleton that keeps
 * the Application it was made with.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternCoverTest {

    @Test
    public void patternCoverCountsWrongTriesMailsThePatternAndOpensOnTheRightOne() throws Exception {
        // Port 0 with dynamicPort picks a free port, which is read back only after start.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            AppConfig.SMTP_HOST = "127.0.0.1";
            AppConfig.SMTP_PORT = smtp.getSmtp().getPort();
            installApps();
            LockSettings settings = new LockSettings(app());
            settings.lockType = LockSettings.TYPE_PATTERN;
            // Cells 1, 4, 7, 8, 9 run down the left column and then along the bottom row.
            settings.pattern = "14789";
            settings.save();
            new PrefsEditor(app()).putString(R.string.pref_key_lock_emailaddr, "bob@example.com");
            LockerAppDao.addLockerApp(NOTES);
            waitFor(() -> LockerAppDao.getLockerAppList().size() == 1);
            startWorkService();
            foreground(NOTES);
            waitFor(() -> cover() != null);
            View cover = cover();

            // Each try draws 1478, the right pattern without its last cell; the countdown dialog
            // appears on the fourth try and not before.
            for (int i = 1; i <= 4; i++) {
                drawPattern(cover, "1478");
                assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
                assertEquals(i == 4, ShadowDialog.getLatestDialog() instanceof CountdownDialog);
                // the wrong pattern stays drawn for a second, then the grid clears for the next try
                PatternView grid = shown(cover, PatternView.class).get(0);
                assertEquals("1478", grid.getPatternString());
                later(1000);
                assertEquals("", grid.getPatternString());
            }
            Dialog countdown = ShadowDialog.getLatestDialog();
            // Four wrong tries set a wait of five seconds.
            assertTrue(showsText(countdown.getWindow().getDecorView(), "4 wrong attempts. Try again in 5 seconds."));
            // Each wrong try is stored as one break-in record, and they are stored asynchronously.
            waitFor(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 4);

            cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
            // An address is already stored, so retrieve sends at once without an address dialog.
            cover.findViewById(R.id.layout_retrieve).performClick();
            waitFor(() -> smtp.getReceivedMessages().length == 1);
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("bob@example.com", mail.getAllRecipients()[0].toString());
            // The mail is multipart, and its part at index 1 holds the PNG picture of the pattern.
            BodyPart picture = ((Multipart) mail.getContent()).getBodyPart(1);
            assertTrue(picture.getContentType().startsWith("image/png"));

            drawPattern(cover, "14789");
            // The right pattern detaches the cover from its window.
            assertFalse(cover.isAttachedToWindow());
        } finally {
            smtp.stop();
        }
    }
}
