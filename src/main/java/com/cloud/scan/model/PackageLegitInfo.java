/*
 * Holds one package's legit verdict as parsed from the server: APK MD5, package name and
 * LegitState, all set once in the constructor.
 */
package com.cloud.scan.model;

/**
 * One package of a legit (fake app) check reply.
 */
public class PackageLegitInfo {
    private String md5;
    private String pkgName;
    private LegitState legitState;

    public PackageLegitInfo(String md5, String pkgName, LegitState legitState) {
        this.md5 = md5;
        this.pkgName = pkgName;
        this.legitState = legitState;
    }

    public String getPkgName() {
        return pkgName;
    }

    public LegitState getLegitState() {
        return legitState;
    }
}
