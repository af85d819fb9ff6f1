/*
 * Runs a background junk scan ahead of time through the JunkScanManager library and keeps its
 * total so it can be shown before the user opens the cleaner. tryPreScanJunk checks timestamps in
 * AppPreferences and calls startPreScan, which starts the library preload on the UI thread with
 * this object as listener. The listener callbacks then clear the scanning flag and, when the scan
 * ends, store the total and post it on EventBus as a JunkSizeEvent. A single lazily created
 * instance shares the scanning flag and the size across these calls.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.Context;

import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.ixletra.virus.removal.appmasters.activity.JunkCleanActivity;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.helper.FormatUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.JunkSizeEvent;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkPreScanManager implements JunkScanManagerListener {
    private static JunkPreScanManager instance = null;

    /**
     * Set true before the preload starts, then replaced by startPreload's result, and reset by the
     * end and interrupt callbacks; startPreScan returns early while it is true.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    private Context appContext = null;

    private long scanStartTime = 0;
    private long preScanJunkSize = 0;

    private JunkPreScanManager() {
        appContext = ApplicationEx.getInstance();
    }

    public static JunkPreScanManager getInstance() {
        if (instance == null) {
            synchronized (JunkPreScanManager.class) {
                if (instance == null) {
                    instance = new JunkPreScanManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onScanStart(int type) {
        // Clears the size kept from an earlier scan, so getLastPreScanJunkSize reports 0 until
        // this scan publishes a new total.
        preScanJunkSize = 0;
    }

    @Override
    public void onSucScanOnePath(int i, String path) {

    }

    @Override
    public void onJunkDataUpdate(int type, int size) {

    }

    @Override
    public void onScanSectionEnd(int type, int size) {

    }

    @Override
    public void onScanEnd(int type) {
        scanning.set(false);
        // The total is published only when the cleaner screen is not showing and no full clean was
        // recorded today. Otherwise preScanJunkSize stays at the 0 set in onScanStart.
        if (!JunkCleanActivity.isShowing && !DateUtils.isToday(
                AppPreferences.getLong("last_junk_clean", 0L))) {
            preScanJunkSize = JunkScanManager.getInstance(appContext).getTotalJunkSize();
            EventBus.getDefault().post(
                    new JunkSizeEvent(JunkScanManager.getInstance(appContext).getTotalJunkSize()));
            Logger.d("JunkPreScanManager", "pre scan finish: "
                    + FormatUtils.formatFileSize(appContext,
                    JunkScanManager.getInstance(appContext).getTotalJunkSize(), true));
        }
    }

    @Override
    public void onScanInterrupted(int type) {
        scanning.set(false);
        Logger.d("JunkPreScanManager", "pre scan interrupted");
    }

    public long getLastPreScanJunkSize() {
        return preScanJunkSize;
    }

    public void setPreScanDataSize(long size) {
        preScanJunkSize = size;
    }

    /**
     * Scans only when neither key holds a time from today, the last full clean is at least five
     * hours (18,000,000 ms) old, and no size is held yet. Example: a clean at 23:00 yesterday,
     * checked at 02:00, is not from today but is only three hours old, so no scan starts.
     */
    public void tryPreScanJunk() {
        if (!DateUtils
                .isToday(AppPreferences.getLong("last_half_junk_clean",
                        0L))
                && !DateUtils.isToday(
                AppPreferences.getLong("last_junk_clean", 0L))
                && System.currentTimeMillis() - AppPreferences
                .getLong("last_junk_clean", 0L) >= 5 * 60 * 60 * 1000
                && preScanJunkSize <= 0) {
            startPreScan();
        }
    }

    private void startPreScan() {
        if (scanning.get()) {
            return;
        }

        // A positive total means the library already holds scan results, so no preload is started.
        if (JunkScanManager.getInstance(appContext).getTotalJunkSize() <= 0) {
            scanning.set(true);

            scanStartTime = System.currentTimeMillis();

            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag takes startPreload's return value, so a preload that fails to start
                    // clears it again.
                    scanning.set(JunkScanManager.getInstance(appContext).startPreload(
                            29, JunkPreScanManager.this));
                }
            });

            Logger.d("JunkPreScanManager", "start pre scan: " + scanning.get());
        }
    }
}
