/*
 * Robolectric shadow of ActivityManager whose getProcessMemoryInfo answers from the static PSS_KB
 * table, which a test fills with pid-to-kilobyte entries before the code under test asks for
 * process memory.
 */
package com.ixletra.virus.removal.appmasters.background;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/** ActivityManager that also reports the memory (PSS) of the processes a test gives it. */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {
    /**
     * Static and shared by every test in the JVM; nothing here clears it, and a pid with no entry
     * reads as 0 KB.
     */
    static final Map<Integer, Integer> PSS_KB = new HashMap<>();

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Only otherPss is set; for example, with PSS_KB holding 42 → 2048, pids {42, 7} give
            // 2048 and 0.
            infos[i].otherPss = PSS_KB.getOrDefault(pids[i], 0);
        }
        return infos;
    }
}
