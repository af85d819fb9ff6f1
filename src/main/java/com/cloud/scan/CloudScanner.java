/*
 * Fingerprints installed APKs (file MD5, size, system flag and signing-certificate MD5s) and
 * checks those fingerprints in two ways. cacheCheck answers offline from a SharedPreferences cache
 * keyed by APK MD5, while cloudScan and LegitScan post a form to the configured cloud URL through
 * CloudScanClient. cloudScan writes each known verdict (score 0 or more) back into that cache, so
 * a later cacheCheck on the same APK returns it without a request. Both server calls build their
 * body with encodeRequest, differing only in the type field. Both catch every exception, so a
 * failure shows only as a response without success.
 */
package com.cloud.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.cloud.scan.engine.PackageInfoPopulator;
import com.cloud.scan.listener.ScanListener;
import com.cloud.scan.model.CloudScanResult;
import com.cloud.scan.model.InstalledPackage;
import com.cloud.scan.model.PackageLegitInfo;
import com.cloud.scan.model.Region;
import com.ixletra.virus.removal.appmasters.data.config.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cloud scan client: fingerprints installed packages, answers from the verdicts remembered
 * from earlier cloud replies, and asks the cloud scan server (AppConfig) about the rest. Built
 * through {@link Builder}.
 */
public class CloudScanner implements ScanListener, PackageInfoPopulator {
    private static final String TAG = "TL";
    /**
     * Preferences file of the local verdict cache: APK md5 to a JSON object of score, virus_name
     * and category.
     */
    private static final String CACHE_NAME = "cloud_scan_cache";

    private Context context;
    private Region region;
    private String token;
    private String deviceId;
    private int verbose;
    /**
     * Built once in the constructor from the builder's two timeouts and shared by both server
     * calls.
     */
    private CloudScanClient client;

    private CloudScanner(Builder builder) {
        context = builder.context;
        region = builder.region;
        token = builder.token;
        deviceId = builder.deviceId;
        verbose = builder.verbose;
        client = new CloudScanClient(builder.connectionTimeout, builder.socketTimeout);
    }

    @Override
    public InstalledPackage populatePkgInfo(String pkgName, String apkPath) throws IOException {
        File apk = new File(apkPath);
        return new InstalledPackage(pkgName, md5(new FileInputStream(apk)), apkPath, apk.length(),
                PackageUtils.isSystemPackage(context, pkgName), getCertList(pkgName));
    }

    /**
     * One result per package, in the given order; a package with no remembered verdict gets score
     * -1.
     */
    public ScanResponse cacheCheck(List<InstalledPackage> packages) {
        // Same private preferences file that cloudScan writes verdicts into.
        SharedPreferences cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        List<CloudScanResult> results = new ArrayList<CloudScanResult>();
        for (InstalledPackage pkg : packages) {
            // A new result starts at score -1, which is what a package without a cached verdict
            // returns.
            CloudScanResult result = new CloudScanResult(pkg.getPkgName(), pkg.getMd5());
            result.setApkPath(pkg.getPkgPath());
            // The key is the APK MD5, not the package name, so an updated APK with a new hash
            // misses the cache.
            String verdict = cache.getString(pkg.getMd5(), null);
            if (verdict != null) {
                try {
                    JSONObject json = new JSONObject(verdict);
                    result.setScore(json.getInt("score"));
                    result.setVirusNameInCloud(json.optString("virus_name"));
                    result.setCategory(json.optString("category"));
                } catch (JSONException e) {
                    // getInt is the call that can throw and it runs first, so a malformed entry
                    // leaves the result at -1, the same as a miss.
                    Log.e(TAG, "bad cached verdict for " + pkg.getPkgName());
                }
            }
            results.add(result);
        }
        ScanResponse response = new ScanResponse();
        response.setList(results);
        response.setSuccess(true);
        return response;
    }

    /**
     * Asks the server about the packages and remembers every verdict it gives. Packages the server
     * leaves out are not in the list; on any failure isSuccess() is false.
     */
    public ScanResponse cloudScan(List<InstalledPackage> packages) {
        ScanResponse response = new ScanResponse();
        try {
            List<CloudScanResult> results = client.lookupPackages(AppConfig.getCloudScanUrl(),
                    encodeRequest("scan", packages), packages);
            // A null list from the client counts as failure: nothing is cached and success is not
            // set.
            if (results != null) {
                SharedPreferences.Editor cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit();
                for (CloudScanResult result : results) {
                    // Only known verdicts are cached; a -1 result is left out so the next
                    // cloudScan asks again. For example, a score of 8 is stored as {"score":8,...}
                    // and returned by a later cacheCheck.
                    if (result.getScore() >= 0) {
                        cache.putString(result.getMd5(), new JSONObject().put("score", result.getScore())
                                .put("virus_name", result.getVirusNameInCloud())
                                .put("category", result.getCategory()).toString());
                    }
                }
                // One asynchronous apply for the whole reply; an exception earlier in the loop
                // skips it, so no partial batch is written.
                cache.apply();
                response.setList(results);
                response.setSuccess(true);
            }
        } catch (Exception e) {
            // Network and JSON failures both end here, and the response goes back without success.
            Log.e(TAG, "cloud scan failed: " + e);
        }
        return response;
    }

    /**
     * Asks the server whether each package is signed by its legitimate publisher. On failure the
     * list is empty and isSuccess() is false.
     */
    public LegitListResponse LegitScan(List<InstalledPackage> packages) {
        LegitListResponse response = new LegitListResponse();
        // Set before the request so even a failed scan returns a non-null, empty list.
        response.setAppLegitList(new ArrayList<PackageLegitInfo>());
        try {
            String reply = client.postData(AppConfig.getCloudScanUrl(), encodeRequest("legit", packages));
            if (reply != null) {
                response.setAppLegitList(CloudScanClient.parseResults(new JSONObject(reply)));
                response.setSuccess(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "legit scan failed: " + e);
        }
        return response;
    }

    /**
     * The form body: type (scan or legit), token, deviceid, region and data, a JSON array of
     * {pkg, md5, size, certs}.
     */
    private byte[] encodeRequest(String type, List<InstalledPackage> packages) throws JSONException, IOException {
        // One object per package, with its certificate MD5s as a nested array.
        JSONArray data = new JSONArray();
        for (InstalledPackage pkg : packages) {
            data.put(new JSONObject().put("pkg", pkg.getPkgName()).put("md5", pkg.getMd5())
                    .put("size", pkg.getPkgSize()).put("certs", new JSONArray(pkg.getCertList())));
        }
        // LinkedHashMap keeps insertion order, so the encoded body lists type, token, deviceid,
        // region and data in that order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("type", type);
        params.put("token", token);
        // A missing device id is sent as an empty value rather than left out.
        params.put("deviceid", deviceId == null ? "" : deviceId);
        // region must be set on the builder; its enum name, e.g. INTL, is the value sent.
        params.put("region", region.name());
        params.put("data", data.toString());
        String body = CloudScanClient.encodeParams(params, "UTF-8").toString();
        if (verbose > 0) {
            Log.d(TAG, "request: " + body);
        }
        // Encoded with the same UTF-8 charset used for the form encoding above.
        return body.getBytes("UTF-8");
    }

    /**
     * MD5s of the package's signing certificates; empty when the package is not installed.
     */
    @SuppressWarnings("deprecation")
    private List<String> getCertList(String pkgName) throws IOException {
        List<String> certs = new ArrayList<String>();
        try {
            // A package that is not installed throws NameNotFoundException, handled below by
            // returning an empty list; GET_SIGNATURES is deprecated, hence the suppression.
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // Each certificate's bytes are hashed separately, keeping the order of the
                    // signatures array.
                    certs.add(md5(new ByteArrayInputStream(signature.toByteArray())));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found: " + pkgName);
        }
        return certs;
    }

    /**
     * Hashes the whole stream to lowercase hex and closes it in finally, even when reading fails.
     */
    private static String md5(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Only the count bytes actually read go into the digest, so a short last chunk adds no
            // stale buffer data.
            for (int count; (count = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x prints each byte as two hex digits, taking a negative byte as unsigned: -1
                // gives ff and 10 gives 0a, so the 16-byte digest yields 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers handle a single IOException type.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    /**
     * Builder of the client.
     */
    public static class Builder {
        private Context context;
        private Region region;
        private int connectionTimeout;
        private int socketTimeout;
        private String token;
        private String deviceId;
        private int verbose;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setRegion(Region region) {
            this.region = region;
            return this;
        }

        public Builder setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * A level above 0 logs each request.
         */
        public Builder setVerbose(int verbose) {
            this.verbose = verbose;
            return this;
        }

        /**
         * Nothing is validated: context and region must be set before scanning. Unset timeouts
         * pass 0 to CloudScanClient, and verbose 0 turns request logging off.
         */
        public CloudScanner build() {
            return new CloudScanner(this);
        }
    }
}
