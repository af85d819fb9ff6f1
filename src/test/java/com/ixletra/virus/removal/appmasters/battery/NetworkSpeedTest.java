/*
 * Drives the network-speed feature end to end with fake per-uid byte counters. A background thread
 * keeps growing the counter files in a temp directory that Sampler is pointed at, while the work
 * service runs. The test reaches the network screen through the toolbar broadcast and through the
 * boost page card, feeds it a Wi-Fi connection and checks the ranked speeds. It then waits for the
 * high-use notification, follows its tap intent back to the screen and opens the first row's app
 * detail. The counter thread runs until the shared flag is cleared at the end.
 */
package com.ixletra.virus.removal.appmasters.battery;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.ixletra.virus.removal.appmasters.Apps;
import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.AppDetailActivity;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.activity.NetworkStatusActivity;
import com.ixletra.virus.removal.appmasters.helper.Sampler;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.service.LionWorkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Network speeds: each app's traffic sampled every 3 s, on the screen and in the high-use notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class NetworkSpeedTest extends Phone {
    /**
     * Written by the test thread and read by the counter thread on every loop; volatile makes the
     * final false visible there, so the loop ends and join() returns.
     */
    private volatile boolean moving = true;

    @Test
    public void showsTheSpeedsOfTheAppsUsingTheNetwork() throws Exception {
        // The kernel's per-uid byte counters: Stream gets about 2 MB/s and sends 200 KB/s, Chat gets 10.
        File proc = tempDir();
        // procRoot is static, so set() takes a null receiver; from here on Sampler's root is the
        // temp directory that count() fills.
        Field root = Sampler.class.getDeclaredField("procRoot");
        root.setAccessible(true);
        root.set(null, proc.getPath());
        // install() turns pid 500 into uid 10500, the uid whose counters the thread writes for
        // Stream; Chat's pid 501 likewise gives uid 10501.
        install("com.example.stream", "Stream", 500);
        install("com.example.chat", "Chat", 501);
        // Each 100 ms tick adds 200000 received and 20000 sent bytes for Stream and 1000 received
        // for Chat, so at tick n = 5 Stream's tcp_rcv holds 1000000.
        Thread traffic = new Thread(() -> {
            try {
                for (long n = 0; moving; n++) {
                    count(proc, 10500, n * 200000, n * 20000);
                    count(proc, 10501, n * 1000, 0);
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so sleep and file errors are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        traffic.start();
        Robolectric.buildService(LionWorkService.class).create();

        // The toolbar's network action opens the screen, and so does the boost page's card.
        broadcast(new Intent("com.ixletra.virus.removal.appmasters.action.NETWORK"));
        // started() consumes queued intents up to the match, so this call takes the toolbar's
        // intent and the later call takes the one from the card click.
        assertTrue(started(NetworkStatusActivity.class).getBooleanExtra("back_to_main", false));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Apps.settle(300);
        main.findViewById(R.id.tv_boost_tab).performClick();
        Apps.settle(300);
        main.findViewById(R.id.layout_network_security).performClick();
        pass(300);
        NetworkStatusActivity screen = Robolectric.buildActivity(NetworkStatusActivity.class,
                started(NetworkStatusActivity.class)).setup().get();

        // The connectivity broadcast names the network: the Wi-Fi's name.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID and the active network are both set before the broadcast, so anything queried
        // on receiving it already sees Wi-Fi "HomeNet".
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        assertEquals("HomeNet", text(screen, R.id.tv_network_name));

        // The apps fastest first, with their speeds, and the totals.
        ListView list = screen.findViewById(R.id.block_list);
        // Polls for up to about 20 s; the list must show a title for both installed apps before
        // their order is checked.
        waitFor("the speeds", () -> texts(list, "id_netspeed_title").size() == 2);
        // Stream's received bytes grow 200 times faster than Chat's (200000 against 1000 per
        // tick), so it comes first.
        assertEquals(Arrays.asList("Stream", "Chat"), texts(list, "id_netspeed_title"));
        // The pattern accepts either KB/s or MB/s, so only the unit's form and a positive figure
        // are required.
        assertTrue(text(screen, R.id.tv_network_down_unit), text(screen, R.id.tv_network_down_unit).matches("[KM]B/s"));
        assertTrue(Double.parseDouble(text(screen, R.id.tv_network_down)) > 0);

        // Stream stays above 200 KB/s in the background: the notification of high network use.
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getNotification(1024) != null);
        // Stream is the only app set up above 200 KB/s; Chat gets about 10 KB/s.
        assertEquals("com.example.stream", AppPreferences.getString("network_high_use_package_name", ""));
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1024).contentIntent).getSavedIntent();

        // It opens the screen; a row opens the app's detail with its network section.
        ListView marked = Robolectric.buildActivity(NetworkStatusActivity.class, tap).setup().get().findViewById(R.id.block_list);
        waitFor("the speeds", () -> texts(marked, "id_netspeed_title").size() == 2);
        // Row 0 is Stream, the fastest; its click queues the AppDetailActivity intent read next.
        marked.getChildAt(0).performClick();
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, started(AppDetailActivity.class)).setup().get();
        assertEquals("Stream", text(detail, R.id.tv_app_name));
        assertEquals("High network use", text(detail, R.id.tv_tag1));
        // The leading space is part of the expected text, e.g. " 1.9MB/s".
        waitFor("the app's speeds", () -> text(detail, R.id.tv_speed_down).matches(" [0-9.]+[KM]B/s")
                && text(detail, R.id.tv_speed_up).matches(" [0-9.]+[KM]B/s"));
        // Without clearing the flag first the counter loop never ends and join() blocks.
        moving = false;
        traffic.join();
    }

    /** Writes a uid's byte counters, each file whole (no sample reads half of one). */
    private static void count(File proc, int uid, long received, long sent) throws Exception {
        // mkdirs() does nothing when the directory exists, so calling it on every tick is
        // harmless.
        new File(proc, "uid_stat/" + uid).mkdirs();
        // Each string is a 7-character file name, a space and the value: substring(8) is the value
        // and substring(0, 7) the name, so "tcp_snd 40000" writes 40000 to uid_stat/<uid>/tcp_snd.
        for (String file : new String[]{"tcp_rcv " + received, "tcp_snd " + sent}) {
            Path part = Files.write(new File(proc, "part").toPath(), file.substring(8).getBytes());
            // The scratch file "part" is reused for both counters; the move with REPLACE_EXISTING
            // swaps the finished value in place of the old file.
            Files.move(part, new File(proc, "uid_stat/" + uid + "/" + file.substring(0, 7)).toPath(), REPLACE_EXISTING);
        }
    }
}
