package com.ixletra.virus.removal.appmasters.executor.action;

import android.content.Context;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.model.pojo.ScanResult;

public abstract class ResponseTask extends BaseActionTask {
    protected Context context = ApplicationEx.getInstance();
    protected ActionType actionType = ActionType.ACTION_NONE;
    /**
     * States: -1 idle, 1 started, 2 updated, 3 finished, 4 error; each response method only moves
     * forward from its allowed states.
     */
    protected int state = -1;
    protected long minDuration;
    /**
     * After start, responseError fires if responseFinish does not run within this many
     * milliseconds.
     */
    protected long timeoutMillis = 10 * 1000;
    private ResponseCallback callback;

    Runnable timeoutRunnable = new Runnable() {
        @Override public void run() {
            ResponseTask.this.responseError();
        }
    };


    private long startTime;


    public ResponseTask(ResponseCallback callback) {
        this.callback = callback;
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    protected void responseStart() {
        if (state == -1) {
            state = 1;
            startTime = System.currentTimeMillis();
            final ScanResult result = getResponseResult();
            result.level = state;
            result.size = minDuration;
            result.scanInfo = actionType;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                 if (callback != null) {
                        callback.onScanActionStart(result);
                        // The timeout is armed only when a callback exists at start time.
                        TaskScheduler.scheduleTaskOnUiThread(timeoutMillis, timeoutRunnable);
                    }
                }
            });
        }
    }

    protected void responseUpdated() {
        if (state == 1) {
            state = 2;
            final ScanResult result = getResponseResult();
            result.level = state;
            result.size = minDuration;
            result.scanInfo = actionType;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (callback != null) {
                       callback.onScanActionUpdated(result);
                    }
                }
            });
        }
    }

    protected void responseFinish() {
            if (state == 2 || state == 1) {
            state = 3;
            final ScanResult result = getResponseResult();
            result.level = state;
            result.size = minDuration;
            result.scanInfo = actionType;
                long nowTime = System.currentTimeMillis();
                // Pads finish so the action appears to last at least minDuration: with minDuration
                // 5000 and 1200 elapsed, finish is delayed 3800 ms.
                final long delayTime = (nowTime - startTime) < minDuration ? minDuration - (nowTime - startTime) : 0;
                // The timeout was posted to the UI handler, while this removes from the
                // scheduled-task map.
                TaskScheduler.removeScheduledTask(timeoutRunnable);
            TaskScheduler.scheduleTaskOnUiThread(delayTime, new Runnable() {
                @Override public void run() {
                    if (callback != null) {
                        callback.onScanActionFinish(result);
                    }
                }
            });
        }
    }

    public void responseError() {
            // Only a running action can fail; after finish or a prior error this does nothing.
            if (state == 2 || state == 1) {
                state = 4;
                if (callback != null) {
                    final ScanResult result = getResponseResult();
                    result.level = state;
                    result.size = minDuration;
                    result.scanInfo = actionType;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            callback.onError(result);
                            // Clearing the callback stops any later finish or update from reaching
                            // the listener.
                            callback = null;
                        }
                    });
                }
            }
    }

    protected abstract ScanResult getResponseResult();

    /**
     * Codes do not follow declaration order; use getType rather than ordinal.
     */
    public enum ActionType {
        ACTION_NONE(-1),
        ACTION_DNS_SAFE(1),
        ACTION_WIFI_ENCRYPT(4),
        ACTION_SSL_SAFE(2),
        ACTION_ARP_SAFE(3),
        ACTION_ROOT_SAFE(5),
        ACTION_SPITE_APP(6),
        ACTION_VIRUS(7);
        private int code;

        ActionType(int code) {
            this.code = code;
        }

        public int getType() {
            return code;
        }
    }

    public interface ResponseCallback {
        void onScanActionStart(ScanResult result);

        void onScanActionUpdated(ScanResult progress);

        void onScanActionFinish(ScanResult result);

        void onError(ScanResult result);
    }
}
