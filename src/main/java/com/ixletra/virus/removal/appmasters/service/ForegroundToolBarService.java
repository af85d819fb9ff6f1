/*
 * Keeps the app in the foreground with an ongoing notification whose custom layout shows boost,
 * CPU, clean, battery and network-speed tiles, each with a normal or warning look. onCreate waits
 * 500 ms, then showForeground builds the notification builder and posts the first layout,
 * startRefreshing reposts a freshly built layout every 8 s, and only then does the service
 * register for screen events. Screen off cancels the repeating task and screen on schedules it
 * again. buildRemoteViews reuses an offscreen inflated view and the last battery and CPU readings
 * to decide when gauge bitmaps must be redrawn. onDestroy asks the system to start the service
 * again.
 */
package com.ixletra.virus.removal.appmasters.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.MainActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.AppSettings;
import com.ixletra.virus.removal.appmasters.helper.BatteryUtils;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.DeviceMemoryUtil;
import com.ixletra.virus.removal.appmasters.helper.ProcessUtils;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.logging.CallerInfo;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.mainpage.boost.BoostCardPage;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.manager.BatteryMonitor;
import com.ixletra.virus.removal.appmasters.manager.BatterySaveManager;
import com.ixletra.virus.removal.appmasters.manager.NetSpeedManager;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOffEvent;
import com.ixletra.virus.removal.appmasters.model.event.ScreenOnEvent;
import com.ixletra.virus.removal.appmasters.view.CircleProgressBar;
import com.ixletra.virus.removal.appmasters.view.PowerBoostProgressBar;

import de.greenrobot.event.EventBus;

public class ForegroundToolBarService extends Service {

    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000 = 1,800,000); a tile stays normal if its
     * action happened within this window, and the clean tile uses four times it, two hours.
     */
    private final int cooldownMillis = 30 * 60 * 1000;

    /**
     * Battery gauge image kept between rebuilds and redrawn only when the battery percent changes
     * or it does not exist yet.
     */
    private Bitmap batteryBitmap;
    private int memoryPercent;
    private int storagePercent;
    /**
     * Last battery and CPU percents seen by buildRemoteViews; a difference from the new reading
     * triggers a redraw of that gauge.
     */
    private int lastBatteryPercent;
    private int lastCpuPercent;
    /**
     * Offscreen view inflated once from layout_notify_inflate_view; it is never shown, only drawn
     * into bitmaps for the battery and CPU gauges.
     */
    private View contentView;
    /**
     * Created once so the same Runnable can both be scheduled and later removed by stopRefreshing.
     */
    private Runnable refreshTask;
    private final int fullIntervalMillis = 12 * 60 * 60 * 1000;
    /**
     * Set by showForeground and reused by each refresh, which only swaps in new content before
     * posting again.
     */
    private NotificationCompat.Builder notificationBuilder;

    public ForegroundToolBarService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The setup runs after a 500 ms delay on TaskScheduler; registration comes last, so screen
        // events posted before it finishes are not received.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
                showForeground(true);
                startRefreshing();
                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters and cancels the refresh before requesting a new start of this same service,
        // so the destroyed instance leaves no scheduled task or subscription behind.
        EventBus.getDefault().unregister(this);
        stopRefreshing();
        startService(new Intent(this, ForegroundToolBarService.class));
    }

    /**
     * ScreenOffEvent stops the periodic refresh, and ScreenOnEvent restarts it.
     */
    public void onEventMainThread(ScreenOffEvent e) {
        stopRefreshing();
    }

    public void onEventMainThread(ScreenOnEvent e) {
        startRefreshing();
    }

    /**
     * With show true it builds the notification: tapping the body opens MainActivity, the icons
     * and title come from resources, and the content is the toolbar layout. With false it leaves
     * the foreground state and removes the notification.
     */
    private void showForeground(boolean show) {
        if (show) {
            ApplicationEx app = ApplicationEx.getInstance();
            Resources res = app.getResources();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, IntentUtil.createActivityStartIntent(this, MainActivity.class), 0);
            notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ico_notify_small)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setContentTitle(res.getText(R.string.app_name))
                    .setContentIntent(pendingIntent);
            RemoteViews rv = buildRemoteViews();
            notificationBuilder.setContent(rv); // Setup de RemoteViews
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
            Notification n = notificationBuilder.getNotification();
            // Marks the notification ongoing and not clearable, so the user cannot swipe it away.
            n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

            // The id is 2 when the app language is tr and 1 otherwise; each refresh computes it
            // the same way, so a repost replaces this notification instead of adding another.
            startForeground(AppSettings.get().getLanguage().equals("tr") ? 2 : 1, n);
        } else {
            stopForeground(true);
        }
    }

    private void startRefreshing() {
        // Built only on the first call; later calls reuse the same instance.
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    RemoteViews rv = buildRemoteViews();
                    // Skips a run that happens before showForeground has created the builder.
                    if (notificationBuilder != null) {
                        notificationBuilder.setContent(rv); // Setup de RemoteViews
                        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                        Notification n = notificationBuilder.getNotification();
                        n.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                        startForeground(AppSettings.get().getLanguage().equals("tr") ? 2 : 1, n);
                    }
                }
            };
        }
        // This runs at once and then every 8 s. Each ScreenOnEvent schedules it again with the
        // same Runnable.
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8000, refreshTask);
    }

    private void stopRefreshing() {
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    /**
     * Draws the CPU ring into a new bitmap, using the normal color pair when isContinue and the
     * warning pair otherwise, with a 4 dp stroke. The view is detached, so it is laid out by hand
     * to a box 67 dp wide and 58 dp tall (from -4 dp to 54 dp) before its drawing cache is read;
     * isForceUpdate invalidates it so a changed percent is drawn.
     */
    private Bitmap createCpuCircleBitmap(int percent, boolean isContinue, boolean isForceUpdate) {
        CircleProgressBar cpuProgressBar = ((CircleProgressBar) contentView.findViewById(R.id.tv_cpu_usage_progress));
        cpuProgressBar.setCirclePaintColor(isContinue ? ResourceUtils.getColor(R.color.color_FF00C8C3) : ResourceUtils.getColor(R.color.color_FFFD5B5B));
        cpuProgressBar.setCircleProgressBgColor(isContinue ? ResourceUtils.getColor(R.color.color_3D56B2BA) : ResourceUtils.getColor(R.color.color_3DE5466C));
        cpuProgressBar.setProgress(percent);
        cpuProgressBar.setCircleWidth(ScreenUtils.dp2Px(4));
        cpuProgressBar.layout(0, ScreenUtils.dp2Px(-4), ScreenUtils.dp2Px(67), ScreenUtils.dp2Px(54));
        cpuProgressBar.setDrawingCacheEnabled(true);
        if (isForceUpdate)
            cpuProgressBar.invalidate();
        // The bitmap is taken from the cache before the cache is destroyed and disabled, so the
        // next call starts from a fresh cache.
        Bitmap cpuBitmap = Bitmap.createBitmap(cpuProgressBar.getDrawingCache(true));
        cpuProgressBar.destroyDrawingCache();
        cpuProgressBar.setDrawingCacheEnabled(false);
        return cpuBitmap;
    }

    private RemoteViews buildRemoteViews() {
        // Applies the app's chosen locale first so the labels and percent unit set below follow
        // the app language.
        AppSettings.updateLocaleIfNeed(ApplicationEx.getInstance());
        // A new RemoteViews on every call, so each view that must show something is set again on
        // every rebuild.
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.layout_foreground_tool_circle_bar_black);

        if (contentView == null) {
            // Inflated with no parent, so no layout pass reaches it; the gauges below are measured
            // and laid out by hand.
            contentView = LayoutInflater.from(this).inflate(R.layout.layout_notify_inflate_view, null);
        }
        /**boost*/

        long memoryTotal = DeviceMemoryUtil.total();
        long memoryAvailable = DeviceMemoryUtil.available();
        long memoryUsed = memoryTotal - memoryAvailable;
        int boostPromotion = AppPreferences.getKeepBoostPromotion();
        long memoryPercent;

        // Used percent is used × 100 / total, e.g. total 4000 and available 1000 give 3000 × 100 /
        // 4000 = 75. A nonzero boost promotion caps it, so a promotion of 60 turns 75 into 60. A
        // zero total gives 0 and avoids dividing by zero.
        if (memoryTotal != 0) {
            memoryPercent = memoryUsed * 100 / memoryTotal;
            if (boostPromotion != 0) {
                memoryPercent = Math.min((int) memoryPercent, boostPromotion);
                memoryPercent += Math.random() * 1;
            }
        } else {
            memoryPercent = 0;
        }

        // The boost tile stays normal if memory is under BoostCardPage.boostThreshold, if
        // last_boost_time is within 30 minutes, or if the toolbar boost was tapped today;
        // otherwise it shows the red icon and the warning badge.
        boolean boostContinue = memoryPercent < BoostCardPage.boostThreshold
                || System.currentTimeMillis() - AppPreferences.getLong("last_boost_time", 0) < cooldownMillis;
        boolean boostClicked = DateUtils.isToday(AppPreferences.getLong("toolbar_boost_action_time", 0));
        boostContinue = boostContinue || boostClicked;
        rv.setImageViewResource(R.id.iv_toolbar_boost, boostContinue ? R.drawable.ico_toolbar_boost_normal : R.drawable.ico_toolbar_boost_red);
        // Resource 0 clears the warning image when the tile is normal.
        rv.setImageViewResource(R.id.iv_toolbar_boost_warn, boostContinue ? 0 : R.drawable.ico_toolbar_warn);
        this.memoryPercent = (int) memoryPercent;

        /**power save*/

        boolean powerContinue = BatterySaveManager.cachedApps.size() == 0
                || System.currentTimeMillis() - AppPreferences.getLong("last_battery_save", 0) < cooldownMillis;
        boolean powerOptionExpired = System.currentTimeMillis() - AppPreferences.getLong("toolbar_boost_action_time", 0) > cooldownMillis;
        boolean powerClicked = DateUtils.isToday(AppPreferences.getLong("toolbar_battery_action_time", 0));
        powerContinue = !(!powerContinue && boostContinue && powerOptionExpired) || powerClicked;

        /**clean*/

        int storagePercent = ScreenUtils.storagePercent();
        // The clean tile starts as normal if storage use is under 30 or the last junk clean was
        // within two hours (4 × 30 minutes).
        boolean cleanContinue = ScreenUtils.storagePercent() < 30
                || System.currentTimeMillis() - AppPreferences.getLong("last_junk_clean", 0) < cooldownMillis * 4;
        boolean cleanOptionExpired = System.currentTimeMillis() - AppPreferences.getLong("toolbar_boost_action_time", 0) > cooldownMillis;
        boolean cleanClicked = DateUtils.isToday(AppPreferences.getLong("toolbar_clean_action_time", 0));
        // The clean warning shows only when cleaning is due, the boost tile is normal, the last
        // toolbar boost tap is over 30 minutes old, and the clean tile was not tapped today. With
        // the boost tile warning, the inner expression is false, so clean stays normal and the two
        // warnings never show together.
        cleanContinue = !(!cleanContinue && boostContinue && cleanOptionExpired) || cleanClicked;
        rv.setImageViewResource(R.id.iv_toolbar_clean, cleanContinue ? R.drawable.ico_toolbar_clean_normal : R.drawable.ico_toolbar_clean_red);
        rv.setImageViewResource(R.id.iv_toolbar_clean_warn, cleanContinue ? 0 : R.drawable.ico_toolbar_warn);
        this.storagePercent = storagePercent;

        /**battery*/

        int batteryPercent = BatteryMonitor.availBatteryPercent();
        // A percent under 30 uses the low color for the bar; any other value uses the normal one.
        if (lastBatteryPercent != batteryPercent || batteryBitmap == null) {
            View batteryProgressBarContent = contentView.findViewById(R.id.rel_battery_view);
            PowerBoostProgressBar powerBoostProgressBar = (PowerBoostProgressBar) batteryProgressBarContent.findViewById(R.id.battery_progress);
            powerBoostProgressBar.setMaxProgress(100);
            if (batteryPercent < 30) {
                powerBoostProgressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7AFD5B5B));
            } else {
                powerBoostProgressBar.setProgressColor(ResourceUtils.getColor(R.color.color_7A00C858));
            }
            powerBoostProgressBar.setProgress(batteryPercent);
            // Measured with UNSPECIFIED sizes so the view takes its natural size, then laid out to
            // exactly that size, since a detached view gets no layout pass of its own.
            batteryProgressBarContent.measure(View.MeasureSpec
                            .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            batteryProgressBarContent.layout(0, 0,
                    batteryProgressBarContent.getMeasuredWidth(),
                    batteryProgressBarContent.getMeasuredHeight());
            batteryProgressBarContent.invalidate();
            batteryProgressBarContent.buildDrawingCache();
            batteryBitmap = batteryProgressBarContent.getDrawingCache();
        }
        lastBatteryPercent = batteryPercent;
        // Each rebuild starts from a fresh RemoteViews, so the icon is set on every one.
        rv.setImageViewResource(R.id.iv_toolbar_battery, batteryPercent < 30 ? R.drawable.ico_toolbar_battery_red : R.drawable.ico_toolbar_battery_normal);

        if (batteryBitmap != null) {
            rv.setImageViewBitmap(R.id.iv_battery_progress, batteryBitmap);
        }


        /** cpu */
        int cpuPercent = ProcessUtils.getRealTimeCpuInfoWithFilter();
        // A reading under 70 counts as normal, e.g. 65 gives normal colors with no badge, while 85
        // gives the warning colors and badge.
        boolean cpuContinue = cpuPercent < 70
                || System.currentTimeMillis() - AppPreferences.getLong("last_cpu_much_usage_time", 0) < 70;
        // The ring is forced to redraw only when the reading differs from the last one.
        rv.setImageViewBitmap(R.id.iv_toolbar_cpu_circle, createCpuCircleBitmap(cpuPercent, cpuContinue, lastCpuPercent != cpuPercent));
        lastCpuPercent = cpuPercent;

        // For tr the unit goes to tv_precent_unit_language_tr and the other view gets null; other
        // languages do the reverse, so only one percent sign shows.
        boolean isTr = AppSettings.get().getLanguage().equals("tr");
        rv.setTextViewText(R.id.tv_cpu_percent, FormatUtils.formatLocaleInteger(cpuPercent));
        rv.setTextColor(R.id.tv_cpu_percent, getResources().getColor(cpuContinue ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        rv.setImageViewResource(R.id.iv_toolbar_cpu_warn, cpuContinue ? 0 : R.drawable.ico_toolbar_warn);
        rv.setTextViewText(R.id.tv_precent_unit_language_tr, isTr ? "%" : null);
        rv.setTextViewText(R.id.tv_precent_unit_language_others, isTr ? null : "%");
        rv.setTextColor(R.id.tv_precent_unit_language_tr, getResources().getColor(cpuContinue ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        rv.setTextColor(R.id.tv_precent_unit_language_others, getResources().getColor(cpuContinue ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));

        /**network*/
        String[] downloadAndUploadData = NetSpeedManager.instance().getTotalNetworkSpeedString();
        // Index 0 is the download speed text and index 1 the upload text, both taken as ready-made
        // strings.
        rv.setTextViewText(R.id.tv_toolbar_down_speed, downloadAndUploadData[0]);
        rv.setTextViewText(R.id.tv_toolbar_up_speed, downloadAndUploadData[1]);

        rv.setTextViewText(R.id.tv_boost, ResourceUtils.getString(R.string.toolbar_boost));
        rv.setTextViewText(R.id.tv_cpu, ResourceUtils.getString(R.string.toolbar_cpu));
        rv.setTextViewText(R.id.tv_clean, ResourceUtils.getString(R.string.toolbar_clean));
        rv.setTextViewText(R.id.tv_battery, ResourceUtils.getString(R.string.toolbar_battery));
        // Each tile sends a broadcast with its own action and request code, 1 to 6;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the CPU tile
        // carries the temperature read during this rebuild.
        rv.setOnClickPendingIntent(R.id.layout_boost, PendingIntent.getBroadcast(this, 1, new Intent("com.ixletra.virus.removal.appmasters.action.BOOST"), PendingIntent.FLAG_UPDATE_CURRENT));
        int temperature = BatteryUtils.getDeviceTemperature(this);
        Intent intentCpu = new Intent("com.ixletra.virus.removal.appmasters.action.CPU");
        intentCpu.putExtra("org_temperature", temperature);
        rv.setOnClickPendingIntent(R.id.layout_cpu, PendingIntent.getBroadcast(this, 2, intentCpu, PendingIntent.FLAG_UPDATE_CURRENT));
        rv.setOnClickPendingIntent(R.id.layout_clean, PendingIntent.getBroadcast(this, 3, new Intent("com.ixletra.virus.removal.appmasters.action.CLEAN"), PendingIntent.FLAG_UPDATE_CURRENT));
        rv.setOnClickPendingIntent(R.id.layout_security, PendingIntent.getBroadcast(this, 4, new Intent("com.ixletra.virus.removal.appmasters.action.SECURITY_SCAN"), PendingIntent.FLAG_UPDATE_CURRENT));
        rv.setOnClickPendingIntent(R.id.layout_battery, PendingIntent.getBroadcast(this, 5, new Intent("com.ixletra.virus.removal.appmasters.action.BATTERY"), PendingIntent.FLAG_UPDATE_CURRENT));
        rv.setOnClickPendingIntent(R.id.layout_network, PendingIntent.getBroadcast(this, 6, new Intent("com.ixletra.virus.removal.appmasters.action.NETWORK"), PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }
}
