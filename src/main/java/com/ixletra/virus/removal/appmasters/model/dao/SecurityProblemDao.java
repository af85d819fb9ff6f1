/*
 * Persists security problem records, matched by package name. Each add first deletes rows with the
 * same packageName and then saves the given object; removal deletes by packageName. Per call,
 * callers choose whether the work runs inline or is handed to TaskScheduler.run.
 */
package com.ixletra.virus.removal.appmasters.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import java.util.ArrayList;
import java.util.List;

public class SecurityProblemDao {
    /**
     * Returns every stored row. If the query throws anything, errors included, it returns an empty
     * list, so callers never get null.
     */
    public static List<SecurityProblemInfo> getUnHandleProblem(){
        List<SecurityProblemInfo> list = new ArrayList<SecurityProblemInfo>();
        try {
            list.addAll(new Select().from(SecurityProblemInfo.class).execute());
        }catch (Exception e){

        }catch (Throwable e){

        }
        return list;
    }

    /**
     * With runOnCurrentThread true, the delete and save finish before return. Otherwise they run
     * later in the scheduled task, in the same delete-then-save order.
     */
    public static void addProblemInfo(final SecurityProblemInfo info, boolean runOnCurrentThread){
        if(runOnCurrentThread){
            deleteProblemInfo(info);
            saveProblemInfo(info);
        }else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteProblemInfo(info);
                    saveProblemInfo(info);
                }
            });
        }
    }

    public static void removeProblemInfo(final SecurityProblemInfo info, boolean runOnCurrentThread){
        if(runOnCurrentThread){
            deleteProblemInfo(info);
        }else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    deleteProblemInfo(info);
                }
            });
        }
    }

    /**
     * Unlike the delete, exceptions from save are not caught and reach whoever runs this.
     */
    private static void saveProblemInfo(SecurityProblemInfo info) {
        info.save();
    }

    private static void deleteProblemInfo(SecurityProblemInfo info) {
        try {
            new Delete().from(SecurityProblemInfo.class).where("packageName=?", info.packageName).execute();
        }catch(Exception e){

        }
    }

}
