/*
 * ActiveAndroid row in table security_problem describing one flagged app; only packageName,
 * virusName and subType are columns, so the other fields are not stored in the table and exist
 * only on the object.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.cloud.scan.model.CloudScanResult;
import com.cloud.scan.model.LegitState;

import java.io.Serializable;

@Table(name = "security_problem")
public class SecurityProblemInfo extends Model implements Serializable {
    @Column(name = "packageName" , notNull = true)
    public String packageName = "";
    @Column(name = "virusName")
    public String virusName = "";
    public String apkPath = "";
    public String sourceUrl = "";
    public String description = "";
    public String md5 = "";
    @Column(name = "subType")
    public int subType;
    public String category = "";
    public LegitState legitState;
    public String[] summary;
    public boolean isVirus;
    public int scanType;
    public int score;
    public boolean ignored;

    /**
     * Copies package, APK path, cloud virus name, score, legit state, summary, category and MD5
     * from the cloud result and takes scanType and subType from the caller; sourceUrl and
     * description keep their empty defaults, and isVirus and ignored stay false.
     */
    public static SecurityProblemInfo createFromAppInfo(CloudScanResult cloudScanResult, int scanType,int subType) {
        SecurityProblemInfo info = new SecurityProblemInfo();
        info.packageName = cloudScanResult.getPackageName();
        info.apkPath = cloudScanResult.getApkPath();
        info.virusName = cloudScanResult.getVirusNameInCloud();
        info.score = cloudScanResult.getScore();
        info.scanType = scanType;
        info.subType = subType;
        info.legitState = cloudScanResult.getLegitState();
        info.summary = cloudScanResult.getSummary();
        info.category = cloudScanResult.getCategory();
        info.md5 = cloudScanResult.getMd5();
        return info;
    }
}
