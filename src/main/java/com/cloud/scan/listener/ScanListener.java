package com.cloud.scan.listener;

/**
 * Marks the scanner that produced a scan's packages (carried by ScanPayload).
 */
public interface ScanListener {
}
