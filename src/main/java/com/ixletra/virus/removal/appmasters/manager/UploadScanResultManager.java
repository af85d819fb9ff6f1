package com.ixletra.virus.removal.appmasters.manager;

import android.content.pm.PackageInfo;

import com.cloud.scan.engine.PackageInfoPopulator;
import com.cloud.scan.model.InstalledPackage;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.event.ScanPayload;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shared state lives in static fields so UploadCallback and PackageInfoLoader in this package can
 * reach it.
 */
public class UploadScanResultManager {
    private static UploadScanResultManager instance;
    static PackageInfoPopulator packageInfoPopulator;

    /**
     * PackageInfoLoader holds the lock on this list while it fills it and rebuilds packageInfos.
     */
    static List<PackageInfo> scannedPackages = new ArrayList<>();
    static List<InstalledPackage> packageInfos = new ArrayList<>();
    private static boolean uploadInProgress = false;


    /**
     * Holds a day string once an upload succeeds; UploadCallback also saves it to preferences.
     */
    static String lastUploadDay = "null";
    private static int pendingUploads;
    private static ArrayList<JSONObject> pendingJsonRecords = new ArrayList<>();
    private static List<String> appNamesToUpload = new ArrayList<>();
    static List<String> loadedAppPackages = new ArrayList<>();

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
        // Registered on the EventBus so ScanPayload events reach onEventMainThread.
        EventBus.getDefault().register(this);
    }


    public void onEventMainThread(ScanPayload payload) {
    }


    private static void collectScanData(){
    }

    public static void initAndUpLoad(){
    }

    private static void buildScanResults() {
    }

    static void processUploadQueue(){
    }

    static boolean parseUploadResponse(String str){
        return true;
    }
}
