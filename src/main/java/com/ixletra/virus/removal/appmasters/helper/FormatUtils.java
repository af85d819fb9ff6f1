package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Numbers and byte sizes as text, in the digits of the app's current locale. Sizes use steps of 1024
 * and the units B, KB, MB, GB and TB.
 */
public class FormatUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String formatLocaleInteger(int value) {
        return NumberFormat.getIntegerInstance(locale(ApplicationEx.getInstance())).format(value);
    }

    /**
     * E.g. "1.5MB". shortForm gives at most one decimal (none from 100 up), otherwise two. When
     * the size is 0 or less and a zeroText is given, that text is returned instead.
     */
    public static String formatFileSize(Context context, long bytes, boolean shortForm, String... zeroText) {
        if (bytes <= 0 && zeroText != null && zeroText.length > 0) {
            return zeroText[0];
        }
        String[] parts = formatSizeByteToArray(context, bytes, shortForm);
        return parts[0] + parts[1];
    }

    /** The short form, or zeroText when the size is 0 or less. */
    public static String formatFileSize(Context context, long bytes, String zeroText) {
        return formatFileSize(context, bytes, true, zeroText);
    }

    /**
     * The size with a whole number, e.g. "2MB" for 1.2 MB when roundUp, "1MB" otherwise.
     */
    public static String formatSizeByteNoPoint(Context context, long bytes, boolean roundUp) {
        int unit = unitIndex(bytes);
        double value = scaled(bytes, unit);
        long whole = roundUp ? (long) Math.ceil(value) : Math.round(value);
        return String.format(locale(context), "%d", whole) + UNITS[unit];
    }

    /**
     * The size split into { number, unit }, e.g. { "1.5", "MB" }.
     */
    public static String[] formatSizeByteToArray(Context context, long bytes, boolean shortForm) {
        int unit = unitIndex(bytes);
        double value = scaled(bytes, unit);
        String pattern;
        if (unit == 0) {
            pattern = "%.0f";
        } else if (shortForm) {
            pattern = value >= 100 ? "%.0f" : "%.1f";
        } else {
            pattern = "%.2f";
        }
        return new String[]{String.format(locale(context), pattern, value), UNITS[unit]};
    }

    private static int unitIndex(long bytes) {
        int unit = 0;
        double value = Math.max(bytes, 0);
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit;
    }

    private static double scaled(long bytes, int unit) {
        return Math.max(bytes, 0) / Math.pow(1024, unit);
    }

    @SuppressWarnings("deprecation")
    private static Locale locale(Context context) {
        return context.getResources().getConfiguration().locale;
    }
}
