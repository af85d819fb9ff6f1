// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.api;

/**
 * Clean progress, delivered on the main thread with the scan version given to
 * {@link JunkCleanManager#doJunkClean}.
 */
public interface JunkCleanListener {
    /** A path was deleted (for the memory node: a package was stopped). */
    void onJunkDeletePath(int scanVersion, String path);

    /** Sent exactly once per doJunkClean call, after its last onJunkDeletePath. */
    void onJunkCleanItemEnd(int scanVersion);
}
