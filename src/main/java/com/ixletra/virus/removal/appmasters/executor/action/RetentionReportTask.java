package com.ixletra.virus.removal.appmasters.executor.action;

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

    @Override
    public void run() {
    }
}
