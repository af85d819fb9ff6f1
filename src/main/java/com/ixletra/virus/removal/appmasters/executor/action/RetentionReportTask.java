package com.ixletra.virus.removal.appmasters.executor.action;

import com.ixletra.virus.removal.appmasters.data.config.AppConfig;
import com.ixletra.virus.removal.appmasters.helper.DateUtils;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RetentionReportTask extends BaseActionTask {

    /**
     * Optional; the response callbacks check for null before reporting.
     */
    RetentionReportCallback callback;

    public RetentionReportTask setCallback(RetentionReportCallback callback){
        this.callback = callback;
        return this;
    }

    public interface RetentionReportCallback{
        public void postFinish(boolean isSuccess);
    }

    /**
     * Posts today's retention with the install channel to the retention report URL;
     * RetentionReportResponseCallback handles the answer.
     */
    @Override
    public void run() {
        FormBody body = new FormBody.Builder()
                .add("channel", AppPreferences.getString("channel", ""))
                .add("sub_ch", AppPreferences.getString("sub_ch", ""))
                .add("day", String.valueOf(DateUtils.getTodayDayInYear()))
                .build();
        Request request = new Request.Builder().url(AppConfig.getRetentionReportUrl()).post(body).build();
        new OkHttpClient().newCall(request).enqueue(new RetentionReportResponseCallback(this));
    }
}
