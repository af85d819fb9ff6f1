/*
 * Wraps a package-name list, stored by reference, plus an enabled flag. The one-argument
 * constructor sets enabled to true.
 */
package com.ixletra.virus.removal.appmasters.model.event;

import java.util.ArrayList;

public class PackageList {
    public ArrayList<String> packages;
    public boolean enabled;

    public PackageList(ArrayList<String> packages){
        this.packages = packages;
        this.enabled = true;
    }
    public PackageList(ArrayList<String> packages, boolean enable){
        this.packages = packages;
        this.enabled = enable;
    }
}
