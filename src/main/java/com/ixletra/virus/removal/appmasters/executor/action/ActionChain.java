package com.ixletra.virus.removal.appmasters.executor.action;

import android.widget.Toast;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.helper.NetworkUtil;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.helper.ToastUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActionChain extends BaseActionTask {

    private List<ResponseTask> actions = new ArrayList<>();
    private ResponseTask.ResponseCallback callback;
    private int index = 0;
    private String singleAppPackage;
    private int actionType;

    private List<Integer> percentages = new ArrayList<>();

    public ActionChain(ResponseTask.ResponseCallback callback, int type) {
        this.callback = callback;
        actionType = type;
    }

    public void setSingleAppInfo(String packageName) {
        singleAppPackage = packageName;
    }

    /**
     * Must run after setSingleAppInfo for type 16, because the action captures the package name at
     * build time.
     */
    public void init(){
        buildActions(actionType);
    }

    @Override
    protected boolean checkValid() {
        // the single app scan also needs a package name
        if (16 == actionType) {
            // Type 16 also needs a package name, since the single-app action is built from it.
            return !StringUtils.isEmpty(singleAppPackage) && actions.size() > 0;
        } else {
            return actions.size() > 0;
        }
    }

    private void buildActions(int type) {
        switch (type){
            case 1:
                // network checks only
                if (NetworkUtil.isConnected(ApplicationEx.getInstance())) {
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_DNS_SAFE, callback));
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_SSL_SAFE, callback));
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_ARP_SAFE, callback));
                }
                if (NetworkUtil.isConnectedWifi(ApplicationEx.getInstance()))
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_WIFI_ENCRYPT, callback));
                break;
            case 4:
                actions.add(new VirusScanAction(callback, type));
                break;
            case 8:
                actions.add(new SpiteAppScanTask(callback, false));
                break;
            case 16:
                actions.add(new SingleAppScanAction(callback, singleAppPackage));
                break;
            case 32:
                actions.add(new VirusScanAction(callback, type));
                break;
            default:
                // network checks followed by a virus scan
                if (NetworkUtil.isConnected(ApplicationEx.getInstance())) {
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_DNS_SAFE, callback));
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_SSL_SAFE, callback));
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_ARP_SAFE, callback));
                }
                if (NetworkUtil.isConnectedWifi(ApplicationEx.getInstance()))
                    actions.add(new NetworkSafetyScanAction(ResponseTask.ActionType.ACTION_WIFI_ENCRYPT, callback));
                // The default chain scans with type 36 rather than the chain's own type.
                actions.add(new VirusScanAction(callback, 36));
                break;
        }
        // Every type except the network-only one warns that the scan is local when offline.
        if(1 != type && !NetworkUtil.isConnected(ApplicationEx.getInstance())) ToastUtils.showToast(R.string.local_scan_tips, Toast.LENGTH_LONG);
        randomActionPercentage();
    }

    /**
     * Detaches every listener; actions already running keep going but report nothing.
     */
    public void cancel() {
        for (ResponseTask task : actions) {
            task.setCallback(null);
        }
        callback = null;
    }

    @Override
    public void run() {
        index = 0;
        runNextAction();
    }

    public void randomActionPercentage() {
        if (actions.size() >= 2) {
            int eachPercent = 0;

            int minValue = 30;
            int maxValue = 40;
            // The head share is drawn from 30 to 39; the rest is split evenly with the remainder
            // going to one slot.
            double beginPercent = Math.floor(Math.random() * (maxValue - minValue) + minValue);
            double leftPercent = 100 - beginPercent;
            // Example: 4 actions, beginPercent 33: leftPercent 67, each 22, entries [22, 22, 23,
            // 33] summing to 100.
            eachPercent = (int) leftPercent / (actions.size() - 1);
            for (int i = 0; i < actions.size() - 2; i++) {
                percentages.add(eachPercent);
            }
            //last two action
            int secondLastAction = (int) leftPercent - eachPercent * (actions.size() - 2);
            percentages.add(secondLastAction);
            // The random head share is stored last, so the final action gets it, not the first.
            percentages.add((int) beginPercent);
        } else {
            percentages.add(100);
        }
    }

    /**
     * Starts at most one action per call; callers must call again after each finish to advance.
     */
    public void runNextAction() {
        if (index <= (actions.size() - 1)) {
            actions.get(index).start();
            ++index;
            Logger.d("mIndex", index + "");
        }
    }


    /**
     * Sums shares of actions started so far; index counts actions started, not finished.
     */
    public int getPercentage() {
        int percent = 0;
        for (int i = 0; i < index; i++) {
            percent += percentages.get(i);
        }
        return percent;
    }

    public boolean isLastAction() {
        // True once the last action has been started, even if it is still running.
        return index == actions.size();
    }
}
