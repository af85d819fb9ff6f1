/*
 * Checks and requests the usage-access permission needed to read the foreground app. The check
 * asks AppOpsManager for GET_USAGE_STATS and can also require that the top activity is actually
 * readable. The request opens the system usage-access settings screen for a result only when that
 * check fails.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.helper.ToastUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;

public class UsageAccessHelper {

    /**
     * Returns whatever the flag held when an exception struck: false if thrown before the mode
     * check, and possibly true if thrown during the top-activity lookup.
     */
    @TargetApi(19)
    public static boolean isStatAccessPermissionAllow(Context context, boolean checkApps) {
        boolean statsPermissionGranted = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            statsPermissionGranted = (mode == AppOpsManager.MODE_ALLOWED);

            // With checkApps, a granted mode still counts as denied when no foreground package can
            // be read, e.g. if usage stats are empty.
            if (checkApps && statsPermissionGranted) {
                String topActivity = ActivityUtil.getTopActivityWithoutCheckPermission(context);
                if (StringUtils.isEmpty(topActivity)) {
                    statsPermissionGranted = false;
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            return statsPermissionGranted;
        }
    }

    /**
     * Returns true when access is already allowed or the settings screen opened; false only when
     * launching it threw, in which case a toast is shown.
     */
    @TargetApi(21)
    public static boolean requestStatAccessPermission(Activity activity) {
        boolean success = true;
         if (!isStatAccessPermissionAllow(activity, true)) {
            try {
                Intent viewIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                // Request code 4096 is what the caller's onActivityResult sees when the user
                // returns from settings.
                activity.startActivityForResult(viewIntent, 4096);
            } catch (Exception e) {
                success = false;
                ToastUtils.showToast(R.string.system_activity_404_tips, Toast.LENGTH_LONG);
            }
        }

        return success;
    }
}
