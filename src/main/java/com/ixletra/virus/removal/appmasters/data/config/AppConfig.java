package com.ixletra.virus.removal.appmasters.data.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fixed settings of the app: package lists, SDK keys and where its servers are. Every server is
 * on this machine: the base URL (default http://127.0.0.1:8080) and the SMTP host and port can be
 * pointed elsewhere, for example at a local server started on a free port.
 */
public class AppConfig {
    private static final String PACKAGE_NAME = "com.ixletra.virus.removal.appmasters";

    /** Key handed to the battery stats SDK at start. */
    public static String appKey = "YOUR_BATTERY_STATS_KEY";

    /** Packages that are never stopped or counted as draining: this app and the core of the system. */
    public static final List<String> whiteList = Collections.unmodifiableList(Arrays.asList(
            PACKAGE_NAME,
            "android",
            "system",
            "com.android.systemui",
            "com.android.phone",
            "com.android.settings",
            "com.android.providers.telephony",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.vending",
            "com.android.inputmethod.latin",
            "com.google.android.inputmethod.latin",
            "com.android.launcher3",
            "com.google.android.apps.nexuslauncher"));

    /** Process names left out of the CPU usage list: system daemons, core processes and this app. */
    public static final List<String> IGNORED_PACKAGES = Collections.unmodifiableList(Arrays.asList(
            PACKAGE_NAME,
            "system",
            "system_server",
            "com.android.systemui",
            "com.android.phone",
            "android.process.acore",
            "android.process.media",
            "surfaceflinger",
            "zygote",
            "zygote64",
            "logd",
            "servicemanager",
            "vold",
            "netd",
            "installd"));

    /** Packages left out of the quick scan's icon animation. */
    public static final List<String> excludedPackages = Collections.unmodifiableList(Arrays.asList(
            PACKAGE_NAME));

    /** SMTP server the locker mails a forgotten password through. */
    public static volatile String SMTP_HOST = "127.0.0.1";
    public static volatile int SMTP_PORT = 2525;

    private static volatile String serverUrl = "http://127.0.0.1:8080";

    /**
     * Points every server URL below at another base, given without a trailing slash, e.g.
     * "http://127.0.0.1:41234".
     */
    public static void setServerUrl(String baseUrl) {
        serverUrl = baseUrl;
    }

    /** Remote configuration (ServerConfigRequester, POST). */
    public static String getConfigUrl() {
        return serverUrl + "/config";
    }

    /** Cloud scan verdicts for package hashes. */
    public static String getCloudScanUrl() {
        return serverUrl + "/scan";
    }

    /** Daily activity report. */
    public static String getActivityReportUrl() {
        return serverUrl + "/report/activity";
    }

    /** Daily retention report. */
    public static String getRetentionReportUrl() {
        return serverUrl + "/report/retention";
    }

    /** Upload of the hashes of risky apps found by a scan. */
    public static String getUploadUrl() {
        return serverUrl + "/upload";
    }

    /** Update description read by the updater (UpdateChecker). */
    public static String getUpdateUrl() {
        return serverUrl + "/update";
    }
}
