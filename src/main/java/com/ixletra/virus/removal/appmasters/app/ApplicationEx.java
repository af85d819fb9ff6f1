/*
 * Application class that publishes itself as a static singleton, builds a two-process DaemonClient
 * in attachBaseContext, and runs startup work in onCreate only in the main process. Startup hands
 * background jobs to TaskScheduler (app list lookup, service start, junk pre-scan, junk engine
 * setup, problem check, installed-app map) and then initialises analytics, the ActiveAndroid
 * database and several manager singletons on the calling thread. On onTerminate, registered
 * AppCloseListeners are notified and cleared, and the database is disposed. It also has helpers
 * that launch another installed package or fall back to its store page.
 */
package com.ixletra.virus.removal.appmasters.app;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.batterystats.api.BatteryStatsCallback;
import com.batterystats.api.BatteryStatsManager;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.executor.action.ProblemCheckTask;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.logging.RetentionReporter;
import com.ixletra.virus.removal.appmasters.manager.AppLockerManager;
import com.ixletra.virus.removal.appmasters.manager.ActivityUtil;
import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.manager.BatteryMonitor;
import com.ixletra.virus.removal.appmasters.manager.JunkPreScanManager;
import com.ixletra.virus.removal.appmasters.manager.ReceiverManager;
import com.ixletra.virus.removal.appmasters.manager.ServiceStarter;
import com.ixletra.virus.removal.appmasters.manager.ServerConfigManager;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.PackageUtils;
import com.ixletra.virus.removal.appmasters.helper.ProcessUtils;
import com.third.marsdaemon.DaemonClient;
import com.third.marsdaemon.DaemonConfigurations;

import java.util.concurrent.ConcurrentLinkedQueue;

import thirdparty.daemon.BaseRunReceiver;
import thirdparty.daemon.DaemonService;
import thirdparty.daemon.RemoteRunReceiver;
import thirdparty.daemon.RemoteService;

public class ApplicationEx extends Application {

    /**
     * Null until onCreate runs, so getInstance called from attachBaseContext or from anything that
     * runs earlier returns null.
     */
    private static ApplicationEx instance;
    /**
     * Set when the object is constructed, which is before attachBaseContext and onCreate;
     * getInitialTime returns it.
     */
    private long launchTime = System.currentTimeMillis();
    /**
     * A concurrent queue, so adding from one thread while releaseResources iterates on another
     * cannot throw ConcurrentModificationException.
     */
    private ConcurrentLinkedQueue<AppCloseListener> listeners = new ConcurrentLinkedQueue<AppCloseListener>();
    private DaemonClient daemonClient;

    /**
     * Falls back to the store page only when openApp returns false, for example when the package
     * is not installed.
     */
    public void onClickCooler(Activity mContex){
        if(!openApp(mContex,"cool.down.phone.temperatures")){
            goToMarket(mContex,"cool.down.phone.temperatures");
        }
    }

    /**
     * Returns false when the package has no launch intent (not installed or no launcher activity)
     * or when starting it throws ActivityNotFoundException. setFlags replaces any flags the launch
     * intent already carried with NEW_TASK alone.
     */
    public boolean openApp(Activity context, String packageName) {
        PackageManager manager = getPackageManager();
        try {
            Intent i = manager.getLaunchIntentForPackage(packageName);
            if (i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException  e) {
            return false;
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, the https store page is opened, and an
     * ActivityNotFoundException from that second start reaches the caller.
     */
    public void goToMarket(Activity context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static ApplicationEx getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // A null or empty name also counts as main. The ":base" and ":daemon" processes named in
        // createDaemonConfigs contain ":", so they skip initWork.
        String processName = ProcessUtils.getCurrentProcessName(this);
        // Only the main process (no ":" suffix) does the init work
        if (TextUtils.isEmpty(processName) || !processName.contains(":")) {
            initWork();
            Logger.d("app_init", "Application-doInitWork");
        } else {
            Logger.d("app_init", "Application-jump-doInitWork");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate and in every process of the app, so the client is
        // set up in the main process and in each secondary process alike.
        daemonClient = new DaemonClient(createDaemonConfigs());
        daemonClient.onAttachBaseContext(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so on real devices
        // listeners are not notified from here.
        releaseResources();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees the icon cache held by PackageUtils to reduce memory use when the system reports
        // low memory.
        PackageUtils.releaseIconCache();
    }

    /**
     * Builds two entries, each pairing a process name with a service class and a receiver class
     * given by canonical name, and passes a null listener to DaemonConfigurations.
     */
    private DaemonConfigurations createDaemonConfigs() {
        DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                "com.ixletra.virus.removal.appmasters:base",
                RemoteService.class.getCanonicalName(),
                BaseRunReceiver.class.getCanonicalName());

        DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                "com.ixletra.virus.removal.appmasters:daemon",
                DaemonService.class.getCanonicalName(),
                RemoteRunReceiver.class.getCanonicalName());

        DaemonConfigurations.DaemonListener listener = null;
        return new DaemonConfigurations(configuration1, configuration2, listener);
    }

    /**
     * Duplicates are dropped, but the check and the add are separate steps, so two threads adding
     * the same listener at once can both insert it.
     */
    public void addListener(AppCloseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * The jobs are handed to TaskScheduler before initSdks runs, so they cannot assume the
     * analytics, database or manager setup below has finished unless the scheduler delays them.
     */
    private void initWork() {
        startBackgroundTasks();
        initSdks();
    }

    private void startBackgroundTasks() {
        TaskScheduler.schedule(0, new Runnable() {
            @Override
            public void run() {
                // The result callback is empty, so only the lookup itself is wanted here.
                AppLockerManager.getInstance().getShouldBoostAppList(false, new AppLockerManager.BoostResultListener() {

                    @Override
                    public void onResult(Object param) {

                    }
                });
                // Uses the static instance, already set by onCreate before initWork schedules this
                // job.
                ServiceStarter.startAllServiceIfNeed(instance);
                RetentionReporter.reportRetention();
                JunkPreScanManager.getInstance().tryPreScanJunk();
            }
        });

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Both calls run in one job, so the white list is always set after doInitWork has
                // returned.
                JunkCleanApi.getInstance(ApplicationEx.getInstance()).doInitWork();
                JunkCleanApi.getInstance(ApplicationEx.getInstance()).setWhiteList(AppConfig.whiteList);
            }
        });

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Starts the problem check and fetches the installed-app map so it is ready before
                // a screen asks for it.
                new ProblemCheckTask().start();
                AppInfoManager.getInstance().getInstalledAppMap();
            }
        });
    }

    private void initSdks() {
        Analytics.initStatisticSys();

        // The database file name and version are fixed here; ActiveAndroid compares this version
        // with the stored one to detect a schema upgrade, so changing the schema means raising it.
        ActiveAndroid.initialize(new Configuration.Builder(this).setDatabaseName("power_antivirus.db").setDatabaseVersion(2).create());

        // These getInstance calls only create the singletons early; their return values are not
        // kept.
        JunkScanManager.getInstance(ApplicationEx.getInstance());
        JunkCleanManager.getInstance(ApplicationEx.getInstance());
        JunkCleanApi.getInstance(ApplicationEx.getInstance());
        ServerConfigManager.getInstance();
        BatteryMonitor.getInstance();
        ReceiverManager.getInstance();
        // The callback always reports battery protection as off and leaves top-activity lookup to
        // ActivityUtil.
        BatteryStatsManager.getInstance(getApplicationContext()).init(AppConfig.whiteList, AppConfig.appKey, new BatteryStatsCallback() {
            @Override
            public boolean isBatteryProtectEnable() {
                return false;
            }

            @Override
            public String getTopActivityWithoutCheckPermission(Context context) {
                return ActivityUtil.getTopActivityWithoutCheckPermission(context);
            }
        });
    }

    public static interface AppCloseListener {
        void onAppClose();
    }

    public long getInitialTime() {
        return launchTime;
    }

    /**
     * Each listener is notified before the queue is cleared, and the database is disposed last,
     * after every listener has run.
     */
    private void releaseResources() {
        for (AppCloseListener listener : listeners) {
            listener.onAppClose();
        }
        listeners.clear();
        ActiveAndroid.dispose();
    }

    /**
     * Opens the private preferences file "com.mobilesecurity.antivirus_preferences", which is
     * separate from the store that AppPreferences uses.
     */
    public SharedPreferences getGlobalSettingPreference() {
        return getSharedPreferences("com.mobilesecurity.antivirus_preferences", MODE_PRIVATE);
    }

}
