package com.ixletra.virus.removal.appmasters;

import android.os.Looper;

import com.ixletra.virus.removal.appmasters.data.config.AppConfig;

import server.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/** What the start command and the tests share: the local server, and letting the app's work run. */
public final class Apps {
    private Apps() {
    }

    /** Starts the local server and points the app's URL settings at it. */
    public static LocalServer startServer() throws Exception {
        LocalServer server = new LocalServer().start();
        AppConfig.setServerUrl(server.url());
        return server;
    }

    /** Lets the app's background tasks and the main looper run for about the given time. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
