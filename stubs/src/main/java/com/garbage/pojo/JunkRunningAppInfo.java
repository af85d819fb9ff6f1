// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.pojo;

/**
 * A running app in the memory section; selected ones are stopped by the clean.
 */
public class JunkRunningAppInfo {
    public String packageName;
    /** Bytes (summed PSS of the app's processes). */
    public long memorySize;
    public boolean hasSelect = true;
}
