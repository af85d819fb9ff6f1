package com.ixletra.virus.removal.appmasters.manager;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.model.pojo.TaskInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton that builds the list of tasks worth cleaning for battery saving.
 */
public class BatterySaveManager implements ApplicationEx.AppCloseListener {
    private static BatterySaveManager instance = null;
    /**
     * The apps left unchecked at the last battery save, offered again on the next visit.
     */
    public static Set<TaskInfo> cachedApps = new HashSet<TaskInfo>();
    private ApplicationEx application = ApplicationEx.getInstance();
    private List<TaskInfo> cleanList;

    public static BatterySaveManager getInstance() {
        if (instance == null) {
            synchronized (BatterySaveManager.class) {
                if (instance == null) {
                    instance = new BatterySaveManager();
                }
            }
        }
        return instance;
    }

    public List<TaskInfo> getCleanList() {
        cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
        // Iterates backwards so removing an element does not shift indices still to be visited.
        for (int i = cleanList.size()-1;i>=0;i--){
            TaskInfo taskInfo = cleanList.get(i);
            // Tasks whose cached pid matches the current one are dropped, leaving only those
            // that changed or are not in the cache.
            if (AppPreferences.runningAppCache.containsKey(taskInfo.name)){
                if (AppPreferences.runningAppCache.get(taskInfo.name).pid==taskInfo.pid){
                    cleanList.remove(taskInfo);
                }
            }
        }
        return cleanList;
    }

	@Override
	public void onAppClose() {
	}
}
