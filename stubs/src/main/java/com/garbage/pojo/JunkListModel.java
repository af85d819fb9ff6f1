// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * What one scan node stands for: the files or folders in {@link #pathList}, or, in the memory section, the
 * running apps in {@link #memoryJunkList}.
 */
public class JunkListModel {
    public static final int TYPE_CACHE = 1;
    public static final int TYPE_APK = 2;
    public static final int TYPE_RESIDUAL = 3;
    public static final int TYPE_MEMORY = 5;
    /** An entry with no package (ad folders): shown by its {@link #appName}. */
    public static final int TYPE_AD = 10;

    public String appName;
    /** The app the entry belongs to; empty when there is none. */
    public String packageName = "";
    /** Bytes. */
    public long size;
    public int mJunkType;
    /** Only on the single node of the memory section. */
    public List<JunkRunningAppInfo> memoryJunkList;
    /** Absolute paths the clean deletes (for a cache entry: the folders whose contents it deletes). */
    public List<String> pathList = new ArrayList<String>();
}
