// Stands in for the mail sender of the "thirdparty.locker" lock-screen library (not served by any registry);
// rebuilt from the app's callers on javax.mail (com.sun.mail:javax.mail).
package thirdparty.locker.util;

import android.util.Log;

import com.ixletra.virus.removal.appmasters.model.event.ConnectResult;

import java.io.File;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import de.greenrobot.event.EventBus;

/**
 * Mails the lock secret to the recovery address over SMTP, on a background thread, then posts a
 * {@link ConnectResult} on the EventBus: SUCCCESS when the server took the mail, UNCONNECTED when
 * no server is set or it cannot be reached, HANGON on a time-out, FAIL otherwise.
 * The app gives the SMTP host and port with {@link #setServer(String, int)} before it sends.
 */
public class MailSender {
    private static final String TAG = "MailSender";
    private static final int TIMEOUT_MS = 15000;

    private static volatile String smtpHost;
    private static volatile int smtpPort;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "locker-mail");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void setServer(String host, int port) {
        smtpHost = host;
        smtpPort = port;
    }

    /** Sends the number password as text. */
    public static void sendEmail(final String to, final String password) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(to, "Your app lock password is: " + password, null);
            }
        });
    }

    /** Sends the pattern picture as an attachment. */
    public static void sendEmail(final String to, final File attachment) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(to, "Your app lock pattern is in the attached picture.", attachment);
            }
        });
    }

    private static void send(String to, String text, File attachment) {
        ConnectResult.ConnectState state;
        String host = smtpHost;
        if (host == null || host.isEmpty()) {
            Log.e(TAG, "no SMTP server set");
            state = ConnectResult.ConnectState.UNCONNECTED;
        } else {
            try {
                Properties props = new Properties();
                props.put("mail.smtp.host", host);
                props.put("mail.smtp.port", String.valueOf(smtpPort));
                props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MS));
                props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MS));
                props.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT_MS));
                Session session = Session.getInstance(props);

                MimeMessage message = new MimeMessage(session);
                // No sender account is known: the mail goes from the recovery address to itself
                message.setFrom(new InternetAddress(to));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
                message.setSubject("App lock password");
                if (attachment == null) {
                    message.setText(text, "UTF-8");
                } else {
                    MimeBodyPart textPart = new MimeBodyPart();
                    textPart.setText(text, "UTF-8");
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.attachFile(attachment);
                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart(textPart);
                    multipart.addBodyPart(filePart);
                    message.setContent(multipart);
                }
                Transport.send(message);
                state = ConnectResult.ConnectState.SUCCCESS;
            } catch (Exception e) {
                Log.e(TAG, "sending failed", e);
                state = stateOf(e);
            }
        }
        EventBus.getDefault().post(new ConnectResult(state));
    }

    private static ConnectResult.ConnectState stateOf(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SocketTimeoutException) {
                return ConnectResult.ConnectState.HANGON;
            }
            if (t instanceof ConnectException || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException) {
                return ConnectResult.ConnectState.UNCONNECTED;
            }
        }
        return ConnectResult.ConnectState.FAIL;
    }
}
