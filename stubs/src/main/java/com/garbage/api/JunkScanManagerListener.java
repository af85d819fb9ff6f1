// Stands in for the junk-clean SDK (com.garbage.api / com.garbage.pojo), which no registry serves: a small working
// replacement that scans and cleans the real file system and process list, with only the members the app calls.
package com.garbage.api;

/**
 * Scan progress, delivered on the main thread. Every call carries the version of the scan it belongs to
 * ({@link JunkScanManager#getScanVersion()}); sections are 1 cache, 2 apk, 3 residual, 4 ad, 5 memory.
 */
public interface JunkScanManagerListener {
    void onScanStart(int scanVersion);

    /** A folder, file or package the scan has just looked at. */
    void onSucScanOnePath(int scanVersion, String path);

    /** The section's data or size changed; read them again from the manager. */
    void onJunkDataUpdate(int scanVersion, int sectionType);

    void onScanSectionEnd(int scanVersion, int sectionType);

    /** The scan is over, also after {@link JunkScanManager#stopAllJob()}; its data stays readable. */
    void onScanEnd(int scanVersion);

    /** The scan was stopped, or replaced by a newer one (then no onScanEnd follows). */
    void onScanInterrupted(int scanVersion);
}
