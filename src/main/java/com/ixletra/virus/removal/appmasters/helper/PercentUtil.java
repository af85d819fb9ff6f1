package com.ixletra.virus.removal.appmasters.helper;

import java.util.Locale;

/**
 * Battery figures as text.
 */
public class PercentUtil {

    /** A 0..1 share as a percent with one decimal, e.g. 0.125 gives "12.5%". */
    public static String percentFormat(double fraction) {
        return percentFormatPrecise(fraction, 1);
    }

    /** A 0..1 share as a percent with the given decimals, e.g. (1.0, 0) gives "100%". */
    public static String percentFormatPrecise(double fraction, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f%%", fraction * 100);
    }

    /** A current in mA, e.g. "152mA". */
    public static String powerFormat(double milliAmps) {
        return String.format(Locale.US, "%.0fmA", milliAmps);
    }

    /** A drain rate in percent of the battery per minute, e.g. "0.25%/min". */
    public static String drainFormat(double percentPerMinute) {
        return String.format(Locale.US, "%.2f%%/min", percentPerMinute);
    }
}
