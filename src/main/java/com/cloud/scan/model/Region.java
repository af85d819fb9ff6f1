package com.cloud.scan.model;

/**
 * Cloud scan service region, sent with every request.
 */
public enum Region {
    INTL
}
