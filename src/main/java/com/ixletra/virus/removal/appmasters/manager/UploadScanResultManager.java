/*
 * Sends package hashes from virus scans to an upload server at most once per day. A ScanPayload
 * event, unless today's upload already succeeded, copies ScanPayload.pending into packageInfos and
 * queues processUploadQueue on TaskScheduler. That method builds {pkg, md5, size} records for
 * hashes not already stored in RiskAppHashDao and posts them with OkHttp. UploadCallback then
 * stores the hashes and the day. The lists are static and shared with PackageInfoLoader and
 * UploadCallback, with scannedPackages doubling as the lock around packageInfos.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.content.pm.PackageInfo;

import com.cloud.scan.engine.PackageInfoPopulator;
import com.cloud.scan.model.InstalledPackage;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.dao.RiskAppHashDao;
import com.ixletra.virus.removal.appmasters.model.event.ScanPayload;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadScanResultManager {
    private static UploadScanResultManager instance;
    static PackageInfoPopulator packageInfoPopulator;

    /**
     * Besides holding PackageInfo entries, this list is the monitor that guards packageInfos.
     */
    static List<PackageInfo> scannedPackages = new ArrayList<>();
    static List<InstalledPackage> packageInfos = new ArrayList<>();
    private static boolean uploadInProgress = false;


    /**
     * Fallback for the day check when the preference is missing; "null" never equals a real date
     * string, so the first scan always uploads.
     */
    static String lastUploadDay = "null";
    private static int pendingUploads;
    private static ArrayList<JSONObject> pendingJsonRecords = new ArrayList<>();
    private static List<String> appNamesToUpload = new ArrayList<>();
    static List<String> uploadingHashes = new ArrayList<>();

    public static UploadScanResultManager getInstance() {
        Logger.i("UploadScanResultManager", "getInstance.");
        if(instance == null) {
            synchronized (UploadScanResultManager.class) {
                if(instance == null) {
                    instance = new UploadScanResultManager();
                }
            }
        }
        return instance;
    }

    private UploadScanResultManager() {
        Logger.i("UploadScanResultManager", "UploadScanResultManager constructed.");
        // Registering is what makes onEventMainThread receive ScanPayload events on the main
        // thread, so getInstance must run once before scans complete.
        EventBus.getDefault().register(this);
    }


    /**
     * After a virus scan, unless an upload already succeeded today: the scanned packages that were
     * not uploaded before go to the upload server, in the background.
     */
    public void onEventMainThread(ScanPayload payload) {
        // Compares date strings, so the once-per-day rule follows DateUtils' calendar day.
        if (DateUtils.getDateStringForToday().equals(AppPreferences.getString("day_of_virus_upload", lastUploadDay))) {
            return;
        }
        collectScanData();
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                processUploadQueue();
            }
        });
    }


    /**
     * Takes the packages of the last scan (ScanPayload.pending).
     */
    private static void collectScanData(){
        synchronized (scannedPackages) {
            // Replaces packageInfos entirely, so only the latest scan's packages are considered.
            packageInfos.clear();
            packageInfos.addAll(ScanPayload.pending);
        }
    }

    public static void initAndUpLoad(){
    }

    /**
     * A record {pkg, md5, size} for each collected package whose hash was not uploaded before; the
     * hashes wait in uploadingHashes until UploadCallback stores them.
     */
    private static void buildScanResults() {
        List<String> uploaded = RiskAppHashDao.getRiskAppHashcodeUploadedList();
        pendingJsonRecords.clear();
        uploadingHashes.clear();
        synchronized (scannedPackages) {
            for (InstalledPackage pkg : packageInfos) {
                // Checking uploadingHashes too drops duplicates within one batch: two packages
                // with the same md5 produce one record.
                if (uploaded.contains(pkg.getMd5()) || uploadingHashes.contains(pkg.getMd5())) {
                    continue;
                }
                try {
                    pendingJsonRecords.add(new JSONObject().put("pkg", pkg.getPkgName())
                            .put("md5", pkg.getMd5()).put("size", pkg.getPkgSize()));
                    uploadingHashes.add(pkg.getMd5());
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Posts the records as the form field data (a JSON array) to the upload URL; nothing is sent
     * when every hash was uploaded before.
     */
    static void processUploadQueue(){
        buildScanResults();
        if (pendingJsonRecords.isEmpty()) {
            return;
        }
        // The records are serialized as one JSON array string in the form field "data".
        FormBody body = new FormBody.Builder().add("data", new JSONArray(pendingJsonRecords).toString()).build();
        Request request = new Request.Builder().url(AppConfig.getUploadUrl()).post(body).build();
        // A new client per upload; enqueue returns at once, and the result arrives in
        // UploadCallback on OkHttp's thread.
        new OkHttpClient().newCall(request).enqueue(new UploadCallback());
    }

    static boolean parseUploadResponse(String str){
        return true;
    }
}
