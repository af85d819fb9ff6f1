/*
 * Handles the toolbar's security-scan action by asking SecurityProblemDao for unhandled problems.
 * If any exist, it opens the scan result screen with those problems attached; otherwise it opens
 * the scan screen. Both paths pass the same parent_type label and back_to_main=true, and the
 * status bar is collapsed afterwards.
 */
package com.ixletra.virus.removal.appmasters.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.SecurityScanActivity;
import com.ixletra.virus.removal.appmasters.activity.SecurityScanResultActivity;
import com.ixletra.virus.removal.appmasters.helper.IntentUtil;
import com.ixletra.virus.removal.appmasters.helper.MemoryUtils;
import com.ixletra.virus.removal.appmasters.model.dao.SecurityProblemDao;

import java.util.ArrayList;
import java.util.List;

/**
 *安全扫描提醒的接受广播
 */
public class SecurityScanActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The DAO query runs synchronously inside onReceive, and its result is used as a raw List.
        List problems = SecurityProblemDao.getUnHandleProblem();
        // For example, two unhandled problems send the user to the result page, and zero starts a
        // new scan.
        if (problems.size() > 0) { //有风险时跳到结果页面
            Intent intentResult = IntentUtil.createActivityStartIntent(context,SecurityScanResultActivity.class);
            // The list is copied into an ArrayList to match putExtra's Serializable overload; its
            // elements must also be serializable for the extra to be written.
            intentResult.putExtra("unHandle_problem",new ArrayList(problems));
            intentResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentResult.putExtra("parent_type","\u5b89\u5168\u626b\u63cf-\u5de5\u5177\u680f");
            intentResult.putExtra("back_to_main",true);
            context.startActivity(intentResult);
        } else {
            Intent intentResult = IntentUtil.createActivityStartIntent(context,SecurityScanActivity.class);
            intentResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentResult.putExtra("parent_type","\u5b89\u5168\u626b\u63cf-\u5de5\u5177\u680f");
            intentResult.putExtra("back_to_main",true);
            context.startActivity(intentResult);
        }
        // Runs after either branch has started its activity.
        MemoryUtils.dismissSystemBar();
    }
}
