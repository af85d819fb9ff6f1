package com.ixletra.virus.removal.appmasters.executor.action;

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

    @Override
    public void run() {
    }
}
