/*
 * Bundles a list of per-app traffic entries with their summed download and upload speeds, computed
 * once in the constructor.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import com.ixletra.virus.removal.appmasters.model.pojo.AppEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AppFileList {
    public long totalDownSpeed;
    public long totalUpSpeed;
    public ArrayList<AppEntry> items = new ArrayList<AppEntry>();

    public AppFileList(ArrayList<AppEntry> items) {
        if (items != null && !items.isEmpty())
        {
            // Collections.copy needs a destination at least as long as the source, so the list is
            // pre-filled with nulls of the same size. The result is a new list holding the same
            // AppEntry objects.
            ArrayList<AppEntry> rets = new ArrayList<AppEntry>(Arrays.asList(new AppEntry[items.size()]));
            Collections.copy(rets,items);
            this.items = rets;
        }
        totalUpSpeed = 0L;
        totalDownSpeed = 0L;
        // For null or empty input the empty default list is kept and both totals stay 0. Download
        // speeds of 100 and 250 give a totalDownSpeed of 350.
        for (AppEntry item : this.items)
        {
            totalDownSpeed = totalDownSpeed + item.downSpeed;
            totalUpSpeed = totalUpSpeed + item.upSpeed;
        }
    }
}
