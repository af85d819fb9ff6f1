// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.pojo;

import java.util.List;

/**
 * What one scan node stands for: junk files or folders, or, in the memory section, the running apps in
 * {@link #memoryJunkList}.
 */
public class JunkListModel {
    public String appName;
    /** The app the entry belongs to; empty when there is none. */
    public String packageName = "";
    /** Bytes. */
    public long size;
    /** 10: an entry with no package (ad folders), shown by its {@link #appName}. */
    public int mJunkType;
    /** Only on the single node of the memory section. */
    public List<JunkRunningAppInfo> memoryJunkList;
}
