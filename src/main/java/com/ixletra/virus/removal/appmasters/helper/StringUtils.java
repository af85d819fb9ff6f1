/*
 * Null-safe string checks; isEmail fails fast on null or empty before the Android email pattern
 * must match the whole text.
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.util.Patterns;

public class StringUtils {

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmail(String s) {
        return !isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }
}
