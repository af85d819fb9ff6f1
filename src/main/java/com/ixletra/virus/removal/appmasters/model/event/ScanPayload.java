/*
 * Bundles scan flags and a listener for one scan request. The package list goes into a field
 * shared by every instance.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import com.cloud.scan.listener.ScanListener;
import com.cloud.scan.model.InstalledPackage;

import java.util.ArrayList;
import java.util.List;

public class ScanPayload {

    public int flags;

    public static List<InstalledPackage> pending = new ArrayList<InstalledPackage>();

    public ScanListener listener;

    public ScanPayload(int flags, List<InstalledPackage> lists, ScanListener listener){
        this.flags =flags;
        // pending is static, so this assignment replaces the list seen by all payloads.
        this.pending = lists;
        this.listener = listener;
    }
}
