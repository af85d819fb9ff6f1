/*
 * Stores and lists package names with the time each was recorded, as rows of the IllegalAccessInfo
 * table through ActiveAndroid.
 */
package com.ixletra.virus.removal.appmasters.model.dao;

import com.activeandroid.query.Select;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.model.pojo.IllegalAccessInfo;

import java.util.List;

public class IllegalAccessDao {
    public static List<IllegalAccessInfo> getIllegalAccessInfoList(){
        return new Select().from(IllegalAccessInfo.class).execute();
    }

    /**
     * Every call inserts a new row, even for a package already present. The work is passed to
     * TaskScheduler.run, and the timestamp is taken when that task runs.
     */
    public static void addIllegalAccessInfo(final String packageName){
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                IllegalAccessInfo info = new IllegalAccessInfo();
                info.packageName = packageName;
                info.timeStamp = System.currentTimeMillis();
                info.save();
            }
        });
    }
}
