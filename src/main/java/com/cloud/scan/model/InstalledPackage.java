package com.cloud.scan.model;

import java.util.List;

/**
 * What the cloud scan knows of an installed package: its APK's MD5 (the key the server answers
 * by), path, size, system flag and the MD5s of its signing certificates.
 */
public class InstalledPackage {
    private String pkgName;
    private String md5;
    private String pkgPath;
    private long pkgSize;
    private boolean systemApp;
    private List<String> certList;

    public InstalledPackage(String pkgName, String md5, String pkgPath, long pkgSize, boolean systemApp,
                            List<String> certList) {
        this.pkgName = pkgName;
        this.md5 = md5;
        this.pkgPath = pkgPath;
        this.pkgSize = pkgSize;
        this.systemApp = systemApp;
        this.certList = certList;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getMd5() {
        return md5;
    }

    public String getPkgPath() {
        return pkgPath;
    }

    public long getPkgSize() {
        return pkgSize;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public List<String> getCertList() {
        return certList;
    }
}
