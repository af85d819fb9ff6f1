package com.ixletra.virus.removal.appmasters.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.logging.Logger;

public class MemoryUtils {

    /** The process's memory (total PSS) in bytes; 0 when the process is unknown. */
    public static long getMemorySizebyPid(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        if (infos == null || infos.length == 0 || infos[0] == null) {
            return 0;
        }
        return infos[0].getTotalPss() * 1024L;
    }

    /**
     * Closes the notification shade, after a tap on a button of the app's notification.
     */
    @SuppressWarnings("deprecation")
    public static void dismissSystemBar() {
        try {
            ApplicationEx.getInstance().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException e) {
            // Android 12 and later refuse this broadcast to most apps; the shade then stays open
            Logger.error(e);
        }
    }

    /** Brings up the home screen. */
    public static void goHomeLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
