/*
 * Handles the OkHttp result of a scan-result upload posted by UploadScanResultManager. A
 * successful response records today as the upload day, in memory and in AppPreferences, and stores
 * every hash in uploadingHashes as uploaded. A failure only logs.
 */
package com.ixletra.virus.removal.appmasters.manager;

import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.model.dao.RiskAppHashDao;

import java.io.IOException;

final class UploadCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e("UploadScanResultManager", "send fail." + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once, so it is captured as a string before anything else uses
        // it.
        String responseStr = response.body().string();
        Log.d("UploadScanResultManager", "response is: " + responseStr);
        // The returned boolean is not used; success is decided only by the HTTP status below.
        UploadScanResultManager.parseUploadResponse(responseStr);

        if (response.isSuccessful()) {
            // Saving today's date makes onEventMainThread skip further uploads for the rest of the
            // day.
            UploadScanResultManager.lastUploadDay = DateUtils.getDateStringForToday();
            AppPreferences.setString("day_of_virus_upload", UploadScanResultManager.lastUploadDay);
            Log.d("UploadScanResultManager", "send request successfully.");
            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                Log.d("UploadScanResultManager", headers.name(i) + ": " + headers.value(i));
            }
            // Reads the shared static list after the async call returns. Hashes stored here are
            // skipped by later buildScanResults runs, so each package hash is sent at most once
            // after a success.
            for(String hash : UploadScanResultManager.uploadingHashes) {
                RiskAppHashDao.addAppHashcode(hash);
            }
        } else {
            Log.d("UploadScanResultManager", "fail from onResponse.");
        }
    }
}
