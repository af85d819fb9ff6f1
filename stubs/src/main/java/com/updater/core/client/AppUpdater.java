// Stands in for the client of the app's updater SDK (not served by any registry); rebuilt from the app's callers.
// Reads the update description (JSON, see UpdateInfo) from the URL it is given, with okhttp.
package com.updater.core.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.update.sdk.model.UpdateInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdater {
    private static final String TAG = "AppUpdater";

    private final Context context;
    private final String updateUrl;
    private UpdateInfo updateInfo;

    public AppUpdater(Context context, String updateUrl) {
        this.context = context.getApplicationContext();
        this.updateUrl = updateUrl;
    }

    /**
     * Fetches and parses the update description; blocking, so call it off the main thread.
     * Returns true when it names a higher versionCode than the installed app. False when the
     * description cannot be read.
     */
    public boolean checkUpdate() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(updateUrl).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, "update description: HTTP " + response.code());
                return false;
            }
            updateInfo = UpdateInfo.fromJson(response.body().string());
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return updateInfo.getVersionCode() > installed;
        } catch (Exception e) {
            Log.e(TAG, "update description not read from " + updateUrl, e);
            return false;
        }
    }

    /** The description of the last successful check, or null before one. */
    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /** Opens the update's URL (a store page or a download). */
    public void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.getUrl()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
