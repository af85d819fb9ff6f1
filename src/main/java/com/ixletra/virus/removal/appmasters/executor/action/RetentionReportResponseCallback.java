package com.ixletra.virus.removal.appmasters.executor.action;

import b.ab;
import b.e;
import b.f;

import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;

class RetentionReportResponseCallback implements f {
    final RetentionReportTask task;

    RetentionReportResponseCallback(RetentionReportTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(e call, IOException e) {
        if (task.callback != null) {
            task.callback.postFinish(false);
        }
    }

    @Override
    public void onResponse(e call, ab response) throws IOException {
        // A non-200 response reports nothing to the callback.
        if (HttpURLConnection.HTTP_OK == response.code()) {
            String result = response.body().string();
            // Only a body of "0" records today's day-of-year as the retention day.
            if (result.equals("0")) {
                AppPreferences.setInt("retention_day",
                    DateUtils.getTodayDayInYear());
            }
            if (task.callback != null) {
                task.callback.postFinish(true);
            }
        }
    }
}
