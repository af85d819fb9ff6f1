package com.cloud.scan.engine;

import com.cloud.scan.model.InstalledPackage;

import java.io.IOException;

/**
 * Turns an installed package into what the cloud scan sends for it.
 */
public interface PackageInfoPopulator {
    /**
     * Throws IOException when the APK at apkPath cannot be read.
     */
    InstalledPackage populatePkgInfo(String pkgName, String apkPath) throws IOException;
}
