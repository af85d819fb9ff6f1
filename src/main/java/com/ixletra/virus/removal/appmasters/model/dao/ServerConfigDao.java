/*
 * Stores server configuration JSON strings in the ServerConfigInfo table. getConfiguration returns
 * all rows as stored.
 */
package com.ixletra.virus.removal.appmasters.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.model.pojo.ServerConfigInfo;

import java.util.List;

public class ServerConfigDao {
    public static List<ServerConfigInfo> getConfiguration(){
        return new Select().from(ServerConfigInfo.class).execute();
    }

    public static void removeConfigurationInfo(){
        try {
            // Deletes only rows whose primaryKey column holds the literal "primary_key",
            // swallowing any exception.
            new Delete().from(ServerConfigInfo.class).where("primaryKey=?","primary_key").execute();
        }catch(Exception e){

        }
    }

    /**
     * Inserts a new row through TaskScheduler without deleting earlier ones, so getConfiguration
     * may return several rows.
     */
    public static void saveConfiguration(final String dataJson){
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                ServerConfigInfo item = new ServerConfigInfo();
                item.dataJson = dataJson;
                item.save();
            }
        });
    }
}
