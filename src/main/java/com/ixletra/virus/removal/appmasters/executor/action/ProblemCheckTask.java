package com.ixletra.virus.removal.appmasters.executor.action;

import com.ixletra.virus.removal.appmasters.manager.AppInfoManager;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;
import com.ixletra.virus.removal.appmasters.model.pojo.SecurityProblemInfo;

import java.util.List;
import java.util.Set;

public class ProblemCheckTask extends BaseActionTask {

    @Override
    public void run() {
        List<SecurityProblemInfo> infoList = SecurityProblemDao.getUnHandleProblem();
        // Drops stored unhandled problems whose package is no longer installed; nothing is queried
        // about installed apps when the list is empty.
        if (infoList.size() > 0) {
            Set<String> installedPackage = AppInfoManager.getInstance().getPkgNameOfInstalledApp(true);
            for (SecurityProblemInfo info : infoList) {
                if (!installedPackage.contains(info.packageName)) {
                    SecurityProblemDao.removeProblemInfo(info,true);
                }
            }
        }
    }
}
