package com.cloud.scan.model;

/**
 * Common part of the cloud scan replies: whether the request was answered.
 */
public class BaseResult {
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
