/*
 * Runs one end-to-end test of PIN recovery by e-mail, with a GreenMail SMTP server on a free local
 * port receiving whatever the app sends. The test stores a PIN and locks WhatsApp. It then starts
 * the work service and reports WhatsApp as the last-used app, so the cover appears. From the
 * cover's menu it enters an address twice and checks both the mail and the progress dialog. A
 * second retrieval after the server is stopped checks the failure panel.
 */
package com.ixletra.virus.removal.appmasters.locker;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.model.dao.LockerAppDao;
import com.ixletra.virus.removal.appmasters.view.dialogs.LockerEmailDialog;
import com.ixletra.virus.removal.appmasters.view.dialogs.LockerProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import javax.mail.internet.MimeMessage;

import thirdparty.locker.util.LockSettings;
import thirdparty.locker.util.PrefsEditor;

import static com.ixletra.virus.removal.appmasters.locker.Locker.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Recovery by e-mail from the lock cover, through a local SMTP server. Only one test here: the
 * cover is a singleton that keeps the Application it was made with.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerMailTest {
    private GreenMail smtp;

    @Before
    public void startSmtp() {
        // Port 0 with dynamicPort lets the server pick a free port, so the real port can only be
        // read after start has bound it.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // AppConfig's SMTP fields are static and stay set for the rest of the JVM, which is why
        // they are set before every use.
        AppConfig.SMTP_HOST = "127.0.0.1";
        AppConfig.SMTP_PORT = smtp.getSmtp().getPort();
    }

    @After
    public void stopSmtp() {
        // Runs even when the test fails, so the server's port is released.
        smtp.stop();
    }

    @Test
    public void forgottenPinIsMailedToTheAddressEnteredTwice() throws Exception {
        installApps();
        LockSettings settings = new LockSettings(app());
        settings.lockType = LockSettings.TYPE_PASSWORD;
        settings.password = "2580";
        settings.save();
        LockerAppDao.addLockerApp(WHATSAPP);
        // The DAO entry shows up asynchronously, so the test polls for exactly one locked app
        // before starting the service.
        waitFor(() -> LockerAppDao.getLockerAppList().size() == 1);
        startWorkService();
        // Making the locked app the last used one is what brings up the cover, polled for next.
        foreground(WHATSAPP);
        waitFor(() -> cover() != null);
        View cover = cover();

        // The cover's menu is opened first, then its retrieve entry; with no address stored yet,
        // this shows the address dialog.
        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        assertTrue(email instanceof LockerEmailDialog && email.isShowing());
        ((EditText) email.findViewById(R.id.email_set_1st)).setText("alice@example.com");
        ((EditText) email.findViewById(R.id.email_set_2nd)).setText("alice@example.com");
        // Confirming stores the address and opens a progress dialog, so the latest dialog is read
        // again after the click.
        email.findViewById(R.id.set_security_email_Confirm).performClick();
        assertEquals("alice@example.com", new PrefsEditor(app()).getString(R.string.pref_key_lock_emailaddr));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof LockerProgressDialog && progress.isShowing());

        // The mail arrives asynchronously, so the server is polled instead of being checked once.
        waitFor(() -> smtp.getReceivedMessages().length == 1);
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("alice@example.com", mail.getAllRecipients()[0].toString());
        // The stored PIN, 2580, is sent in plain form in the body.
        assertTrue(GreenMailUtil.getBody(mail).contains("2580"));
        waitFor(() -> progress.findViewById(R.id.layout_locker_email_send_success).isShown());
        // The address is shown masked: the local part 'alice' keeps its first three letters,
        // 'ali', then three asterisks, and the domain stays whole.
        assertTrue(showsText(progress.getWindow().getDecorView(), "The password was sent to ali***@example.com"));
        // Running the main thread's tasks due within 3100 ms lets the progress dialog close itself
        // after showing success.
        later(3100);
        assertFalse(progress.isShowing());

        // With the server down and the address already stored, retrieve now skips the address
        // dialog and opens a new progress dialog whose send fails.
        smtp.stop();
        cover.findViewById(R.id.layout_app_lock_cover_more).performClick();
        cover.findViewById(R.id.layout_retrieve).performClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        assertTrue(failing instanceof LockerProgressDialog && failing != progress);
        waitFor(() -> failing.findViewById(R.id.layout_locker_email_send_fail).isShown());
        // The fail panel has its own confirm button reusing the address dialog's id, so it is
        // looked up inside the panel.
        failing.findViewById(R.id.layout_locker_email_send_fail).findViewById(R.id.set_security_email_Confirm).performClick();
        assertFalse(failing.isShowing());
    }
}
