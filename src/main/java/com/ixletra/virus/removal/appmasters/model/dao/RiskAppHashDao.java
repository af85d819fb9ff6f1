/*
 * Records app hash codes, one RiskAppHashUploaded row per hash. getRiskAppHashcodeUploadedList
 * returns the stored strings. addAppHashcode replaces any matching row through TaskScheduler, so a
 * hash added this way is stored at most once.
 */
package com.ixletra.virus.removal.appmasters.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.pojo.RiskAppHashUploaded;

import java.util.ArrayList;
import java.util.List;

public class RiskAppHashDao {

    public static List<String> getRiskAppHashcodeUploadedList(){
        List<RiskAppHashUploaded> uploadedList = new Select().from(RiskAppHashUploaded.class).execute();
        List<String> hashcodeList = new ArrayList<String>();
        for (RiskAppHashUploaded item: uploadedList){
            hashcodeList.add(item.appHashcode);
            // Logs every hash read, so the log output grows with the table on each call.
            Logger.i("RiskAppHashcodeUploadedDAO",item.appHashcode);
        }
        return hashcodeList;
    }

    /**
     * Runs on the caller's thread and deletes every row with this hash. Exceptions are swallowed
     * and nothing is reported back.
     */
    public static void removeAppHashcode(String appHashcode){
        try {
            new Delete().from(RiskAppHashUploaded.class).where("appHashcode=?",appHashcode).execute();
        }catch(Exception e){

        }
    }

    public static void addAppHashcode(final String appHashcode){
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                removeAppHashcode(appHashcode);
                RiskAppHashUploaded item = new RiskAppHashUploaded();
                item.appHashcode = appHashcode;
                item.save();
            }
        });
    }
}
