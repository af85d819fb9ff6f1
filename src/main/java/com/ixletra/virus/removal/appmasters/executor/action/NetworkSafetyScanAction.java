/*
 * Runs one Wi-Fi safety check, chosen by the action type passed in, and reports it through the
 * ResponseTask callbacks. run calls responseStart and responseUpdated, sets safe from a
 * WifiSafetyChecker result, and then calls responseFinish. getResponseResult combines safe with
 * the inherited state to build a ScanResult with a start or finish label for that check. For the
 * encryption check, the current network's BSSID and SSID are also stored through WifiInfoDao on
 * the task scheduler.
 */
package com.ixletra.virus.removal.appmasters.executor.action;

import android.content.Context;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.ResourceUtils;
import com.ixletra.virus.removal.appmasters.helper.WifiSafetyChecker;
import com.ixletra.virus.removal.appmasters.model.dao.WifiInfoDao;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;

public class NetworkSafetyScanAction extends ResponseTask {

    private Context context=ApplicationEx.getInstance().getApplicationContext();
    /**
     * Starts true, so an action type that run's switch does not handle reports a safe result.
     */
    private boolean safe = true;
    private WifiSafetyChecker wifiHelper;

    public NetworkSafetyScanAction(ActionType actionType, ResponseCallback callback) {
        super(callback);
        this.actionType = actionType;
        wifiHelper = new WifiSafetyChecker(context);
        // The double is cut to whole seconds before the multiply, so only 1000 or 2000 ms can
        // result: random 0.4 gives 1.8, which casts to 1 and yields 1000 ms; random 0.6 gives 2.2,
        // which yields 2000 ms.
        minDuration = (long) (1 + (Math.random() * 2))  * 1000;
    }

    @Override
    public void run() {
        responseStart();
        responseUpdated();

        switch (actionType) {
            case ACTION_WIFI_ENCRYPT: {
                int security = wifiHelper.getEncryptionType();
                // An encryption type of 0 or -1 marks the network unsafe; any other value counts
                // as safe.
                safe = !(0 == security || -1 == security);
            }
            break;
            case ACTION_DNS_SAFE:
                safe = wifiHelper.checkDns();
                break;
            case ACTION_ARP_SAFE:
                // checkArp and checkHttpsHook return true when they find a problem, so their
                // results are inverted, while a true from checkDns is taken as safe directly.
                safe = !wifiHelper.checkArp();
                break;
            case ACTION_SSL_SAFE:
                safe = !wifiHelper.checkHttpsHook();
                break;
        }

        responseFinish();

        if (ActionType.ACTION_WIFI_ENCRYPT == actionType) {
            // The write runs on the scheduler after responseFinish, so run returns without waiting
            // for it; two fresh checkers supply the BSSID and the SSID.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    WifiInfoDao.addCheckedWifiInfo(new WifiSafetyChecker(ApplicationEx.getInstance()).getBSSID(),new WifiSafetyChecker(ApplicationEx.getInstance()).getSSID());
                }
            });
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult result = new ScanResult();
        result.safe = safe;
        // States 1 and 2 give the start label and states 3 or 4 the finish label of the same
        // check; any other state leaves name unset, but safe is still copied.
        switch (actionType) {
            case ACTION_WIFI_ENCRYPT: {
                if (1 == state) {
                    result.name = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                } else if (2 == state) {
                    result.name = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                } else if (3 == state || 4 == state) {
                    result.name = ResourceUtils.getString(R.string.wifi_encrypt_scan_finish);
                }
            }
            break;
            case ACTION_DNS_SAFE: {
                if (1 == state) {
                    result.name = ResourceUtils.getString(R.string.dns_safe_scan_start);
                } else if (2 == state) {
                    result.name = ResourceUtils.getString(R.string.dns_safe_scan_start);
                } else if (3 == state || 4 == state) {
                    result.name = ResourceUtils.getString(R.string.dns_safe_scan_finish);
                }
            }
            break;
            case ACTION_ARP_SAFE: {
                if (1 == state) {
                    result.name = ResourceUtils.getString(R.string.arp_attack_scan_start);
                } else if (2 == state) {
                    result.name = ResourceUtils.getString(R.string.arp_attack_scan_start);
                } else if (3 == state || 4 == state) {
                    result.name = ResourceUtils.getString(R.string.arp_attack_scan_finish);
                }
            }
            break;
            case ACTION_SSL_SAFE: {
                if (1 == state) {
                    result.name = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                } else if (2 == state) {
                    result.name = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                } else if (3 == state || 4 == state) {
                    result.name = ResourceUtils.getString(R.string.ssl_safe_scan_finish);
                }
            }
            break;
        }
        return result;
    }
}
