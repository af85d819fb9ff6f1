package com.ixletra.virus.removal.appmasters.helper;

/**
 * Scan types are bit sets: 4 virus, 32 malware, so 36 is both.
 */
public class ScanTypes {

    public static boolean typeMatch(int scanType, int flag) {
        return (scanType & flag) != 0;
    }
}
