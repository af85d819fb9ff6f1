/*
 * One long test runs the remote config through several app starts, against the local server from
 * Apps.startServer. It first waits for the config fetched by the app's own start, then checks it
 * was applied and stored. Each later step sets the stored rows and config_update_last_time, then
 * calls nextStartConfig to build ServerConfigManager afresh as a new start does. The steps share
 * the server's request count and the stored rows, so their order matters: each expected count of
 * requests includes all earlier steps.
 */
package com.ixletra.virus.removal.appmasters.main;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.ServerConfigManager;
import com.ixletra.virus.removal.appmasters.model.dao.ServerConfigDao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import server.LocalServer;

import static com.ixletra.virus.removal.appmasters.main.Main.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job: the remote config, asked for at the app's start, applied and stored, and used at the next
 * start. One test: the app asks the server only at its first start in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * Started once for the class; the config requests it records are how the test tells whether a
     * start asked.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Apps.startServer();
    }

    /**
     * The count is cumulative for the JVM: it is 1 after the first start, still 1 after the
     * skipped refresh, and 2 after the retry.
     */
    private static int asked() {
        return server.received(LocalServer.CONFIG).size();
    }

    @Test
    public void configIsFetchedAtTheStartStoredAndUsedAtTheNextStart() throws Exception {
        // The app's start triggers the fetch, not the test, so the test only waits for the answer
        // to reach the store.
        until("config stored", () -> !ServerConfigDao.getConfiguration().isEmpty());
        assertEquals(1, asked());
        assertEquals(Arrays.asList("en", "tr", "de", "fr", "es", "pt", "ru"),
                ServerConfigManager.getInstance().getGoogleRateLanguageList());
        // The stored row keeps the server's whole answer, so it is read back as JSON and later
        // edited and stored again.
        JSONObject stored = new JSONObject(ServerConfigDao.getConfiguration().get(0).dataJson);
        assertEquals(2, stored.getJSONObject("data").getInt("update_interval"));
        assertTrue(AppPreferences.getLong("config_update_last_time", 0) > 0);

        // the next start applies what is stored, however old, and asks nothing
        stored.getJSONObject("data").put("main_security_ad", 0)
                .getJSONObject("google_play_rate").put("lang", new JSONArray().put("de"));
        // Removing first leaves exactly one row after the save, and the save is waited for rather
        // than assumed done.
        ServerConfigDao.removeConfigurationInfo();
        ServerConfigDao.saveConfiguration(stored.toString());
        until("changed config stored", () -> ServerConfigDao.getConfiguration().size() == 1);
        // A zero last-fetch time makes the stored config as old as it can be; the request count
        // checked later shows that this start still did not ask.
        AppPreferences.setLong("config_update_last_time", 0L);
        ServerConfigManager next = nextStartConfig();
        assertEquals(Collections.singletonList("de"), next.getGoogleRateLanguageList());
        assertFalse(next.isMainSecurityAdEnable());

        // with nothing stored, a start asks only once the last answer is 2 hours old
        ServerConfigDao.removeConfigurationInfo();
        // One hour ago is under the two-hour limit, so this start must not ask even with nothing
        // stored; afterQueuedTasks lets any queued fetch run before the count is read.
        AppPreferences.setLong("config_update_last_time", System.currentTimeMillis() - 3600000L);
        nextStartConfig();
        afterQueuedTasks();
        assertEquals(1, asked());

        // no answer: nothing is stored and the next refresh asks again
        AppPreferences.setLong("config_update_last_time", 0L);
        ServerConfigManager offline;
        // A loopback socket on a free port with a backlog of 1 takes the app's connection but
        // never answers, so the fetch fails without any reply.
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down.setSoTimeout(20000);
            AppConfig.setServerUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + down.getLocalPort());
            offline = nextStartConfig();
            // accept waits for the app to connect, which proves it asked, and the 20 s socket
            // timeout makes it fail instead of hang if it never does; the connection is then
            // closed unanswered.
            down.accept().close();
        }
        afterQueuedTasks();
        // A failed fetch leaves the last-fetch time at 0, so the next refresh is not held back.
        assertEquals(0, AppPreferences.getLong("config_update_last_time", 0));
        assertTrue(ServerConfigDao.getConfiguration().isEmpty());
        assertTrue(offline.getGoogleRateLanguageList().isEmpty());
        AppConfig.setServerUrl(server.url());
        // The refresh reuses the same manager, so the answer is applied to that instance: 7
        // languages and a second request.
        offline.tryRefreshServerConfig();
        until("asked again", () -> !ServerConfigDao.getConfiguration().isEmpty());
        assertEquals(2, asked());
        assertTrue(AppPreferences.getLong("config_update_last_time", 0) > 0);
        assertEquals(7, offline.getGoogleRateLanguageList().size());

        // a stored rate setting without languages is applied too
        ServerConfigDao.removeConfigurationInfo();
        // The languages are dropped and the rate setting is turned off, to show the rest of the
        // setting still applies.
        stored.getJSONObject("data").getJSONObject("google_play_rate").remove("lang");
        stored.getJSONObject("data").getJSONObject("google_play_rate").put("enable", 0);
        ServerConfigDao.saveConfiguration(stored.toString());
        until("config without languages stored", () -> ServerConfigDao.getConfiguration().size() == 1);
        ServerConfigManager noLanguages = nextStartConfig();
        assertTrue(noLanguages.getGoogleRateLanguageList().isEmpty());
        assertFalse(noLanguages.isGoogleRateEnable());
    }
}
