/*
 * Keeps Wi-Fi network records in the WifiInfo table, identified by BSSID with the SSID stored
 * alongside. Adding replaces any row with the same BSSID through TaskScheduler, then notifies
 * ScanCacheManager.
 */
package com.ixletra.virus.removal.appmasters.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.manager.ScanCacheManager;
import com.ixletra.virus.removal.appmasters.model.pojo.WifiInfo;

import java.util.List;

public class WifiInfoDao {
    public static List<WifiInfo> getCheckedWifiList(){
        return new Select().from(WifiInfo.class).execute();
    }

    public static void addCheckedWifiInfo(final String bssid, final String ssid){

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Deleting by BSSID first leaves one row per BSSID added here. A new SSID for a
                // known BSSID replaces the old one.
                removeCheckedWifiInfo(bssid);
                WifiInfo info = new WifiInfo();
                info.bssid = bssid;
                info.ssid = ssid;
                info.save();
                ScanCacheManager.getInstance().notifyWifiInfoChanged();
            }
        });
    }

    /**
     * Runs on the caller's thread and swallows any exception from the delete.
     */
    public static void removeCheckedWifiInfo(String bssid){
        try {
            new Delete().from(WifiInfo.class).where("bssid=?", bssid).execute();
        }catch(Exception e){

        }
    }
}
