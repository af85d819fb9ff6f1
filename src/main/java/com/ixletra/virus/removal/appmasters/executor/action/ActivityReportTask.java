package com.ixletra.virus.removal.appmasters.executor.action;

import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ActivityReportTask extends BaseActionTask {

    /**
     * Optional; the response callbacks check for null before reporting.
     */
    ActivityReportCallback callback;

    public ActivityReportTask setCallback(ActivityReportCallback callback) {
        this.callback = callback;
        return this;
    }

    public interface ActivityReportCallback {
        public void postFinish(boolean isSuccess);
    }

    /**
     * Posts today's activity with the install channel and referrer (InstallRefererReceiver) to the
     * activity report URL; ActivityReportResponseCallback handles the answer.
     */
    @Override
    public void run() {
        FormBody body = new FormBody.Builder()
                .add("channel", AppPreferences.getString("channel", ""))
                .add("sub_ch", AppPreferences.getString("sub_ch", ""))
                .add("referrer", AppPreferences.getString("referrer", ""))
                .add("day", String.valueOf(DateUtils.getTodayDayInYear()))
                .build();
        Request request = new Request.Builder().url(AppConfig.getActivityReportUrl()).post(body).build();
        new OkHttpClient().newCall(request).enqueue(new ActivityReportResponseCallback(this));
    }
}
