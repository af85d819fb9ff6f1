/*
 * Holds one package's verdict, keyed by package name and APK MD5, which are fixed at construction.
 * Every other field is filled afterwards through setters, as cacheCheck does with apkPath, score,
 * virus name and category.
 */
package com.cloud.scan.model;

import java.util.List;

/**
 * Verdict on one package. A score of -1 means unknown, 7 a potentially unwanted app and 8 or more
 * a virus.
 */
public class CloudScanResult {
    private String packageName;
    private String md5;
    private String apkPath;
    private long sizeInBytes;
    private boolean systemApp;
    private List<String> certList;
    /**
     * Starts at -1, the unknown score, so a result that never receives a verdict reads as unknown;
     * cloudScan caches only results at 0 or above.
     */
    private int score = -1;
    private String category;
    private String virusNameInCloud;
    private int appType;
    private String[] summary;
    private String[] paymentRisk;
    /**
     * Starts as UNKNOWN, and this class has no setter for it, so getLegitState returns UNKNOWN for
     * every instance.
     */
    private LegitState legitState = LegitState.UNKNOWN;

    public CloudScanResult(String packageName, String md5) {
        this.packageName = packageName;
        this.md5 = md5;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMd5() {
        return md5;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public void setCertList(List<String> certList) {
        this.certList = certList;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getVirusNameInCloud() {
        return virusNameInCloud;
    }

    public void setVirusNameInCloud(String virusNameInCloud) {
        this.virusNameInCloud = virusNameInCloud;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String[] getSummary() {
        return summary;
    }

    public void setSummary(String[] summary) {
        this.summary = summary;
    }

    public void setPaymentRisk(String[] paymentRisk) {
        this.paymentRisk = paymentRisk;
    }

    public LegitState getLegitState() {
        return legitState;
    }
}
