// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Entry point of the SDK: the white list, and the release of a closing screen's listeners.
 */
public class JunkCleanApi {
    private static JunkCleanApi instance;

    private final Context context;
    /** Packages whose cache and processes are never reported as junk. */
    private volatile Set<String> whiteList = Collections.emptySet();

    private JunkCleanApi(Context context) {
        this.context = context;
    }

    public static synchronized JunkCleanApi getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanApi(JunkFiles.appContext(context));
        }
        return instance;
    }

    /**
     * Nothing to load: the ad folder rules ship in code ({@link JunkScanManager}).
     */
    public void doInitWork() {
    }

    public void setWhiteList(List<String> packages) {
        whiteList = packages == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(packages));
    }

    Set<String> getWhiteList() {
        return whiteList;
    }

    /**
     * Called by a closing screen (main thread): its scan stops without further callbacks and running cleans stop
     * reporting to it. A background preload keeps going, and the managers stay usable.
     */
    public void close() {
        JunkScanManager.getInstance(context).close();
        JunkCleanManager.getInstance(context).close();
    }
}
