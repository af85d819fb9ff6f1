package com.ixletra.virus.removal.appmasters.executor.action;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;

class ActivityReportResponseCallback implements Callback {

    final ActivityReportTask task;

    ActivityReportResponseCallback(ActivityReportTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (task.callback != null) {
            task.callback.postFinish(false);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Only a 200 is a success; any other status is a failure, which the caller retries.
        if (HttpURLConnection.HTTP_OK == response.code()) {
            String result = response.body().string();
            // Only a body of "0" marks today as reported and clears the stored referrer; any other
            // 200 body still reports success.
            if (result.equals("0")) {
                AppPreferences.setInt("activity_day",
                        DateUtils.getTodayDayInYear());
                AppPreferences.setString("referrer", "");
            }
            if (task.callback != null) {
                task.callback.postFinish(true);
            }
        } else {
            response.close();
            if (task.callback != null) {
                task.callback.postFinish(false);
            }
        }
    }
}
