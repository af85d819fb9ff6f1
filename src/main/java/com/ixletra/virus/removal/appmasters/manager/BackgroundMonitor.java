package com.ixletra.virus.removal.appmasters.manager;

/**
 * Created with the other background managers when LionWorkService starts. Nothing in the app asks
 * it for anything: it holds no state and watches nothing.
 */
public class BackgroundMonitor {
    private static final BackgroundMonitor instance = new BackgroundMonitor();

    private BackgroundMonitor() {
    }

    public static BackgroundMonitor getInstance() {
        return instance;
    }
}
