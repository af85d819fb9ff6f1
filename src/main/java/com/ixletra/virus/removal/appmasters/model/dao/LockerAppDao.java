/*
 * Keeps locker app package names in the LockerApp table. Reads return just the names, and removal
 * deletes by packageName. Adding replaces any existing row for the package, then posts a
 * LockerChangedEvent on the default EventBus.
 */
package com.ixletra.virus.removal.appmasters.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.model.event.LockerChangedEvent;
import com.ixletra.virus.removal.appmasters.model.pojo.LockerApp;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class LockerAppDao {

    public static List<String> getLockerAppList(){
        List<LockerApp> appList = new Select().from(LockerApp.class).execute();
        List<String> packageList = new ArrayList<String>();
        for (LockerApp app: appList){
            packageList.add(app.packageName);
        }
        return packageList;
    }

    /**
     * Runs on the caller's thread and deletes every row with this package name. Any exception from
     * the delete is swallowed, so the caller cannot tell a failed delete from a successful one.
     */
    public static void removeLockerApp(String packageName){
        try {
            new Delete().from(LockerApp.class).where("packageName=?",packageName).execute();
        }catch(Exception e){

        }
    }

    public static void addLockerApp(final String packageName){

        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Deleting first keeps one row per package when rows are added this way, so adding
                // the same name twice leaves a single entry.
                removeLockerApp(packageName);
                LockerApp app = new LockerApp();
                app.packageName = packageName;
                app.save();
                // Posted only after save, from the thread running this task.
                EventBus.getDefault().post(new LockerChangedEvent());
            }
        });
    }

}
