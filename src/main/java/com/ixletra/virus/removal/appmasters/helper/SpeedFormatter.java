/*
 * Turns byte counts into per-second speed text for display. bytesPerSecondSpeed scales a byte
 * count over a millisecond interval and multiplies by 1000 before dividing, so integer division
 * loses less: 5000 bytes over 2000 ms gives 2500, where dividing first would give 2000. The other
 * methods take such a rate, format it with FormatUtils using the application context from
 * ApplicationEx, and append "/s".
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

public class SpeedFormatter {

    /**
     * @param speed 流量数，单位 B
     * @param time  时间，单位 毫秒
     * @return 流量率 ，单位 字节/s
     */
    public static long bytesPerSecondSpeed(long speed, long time) {
        // 防止 Divide zero
        return time != 0 ? 1000 * speed / time : 0;
    }

    public static String speedToString(long speed) {
        // Passes "0B" as the third argument to formatFileSize, then appends the "/s" suffix.
        return FormatUtils.formatFileSize(ApplicationEx.getInstance().getApplicationContext(), speed, "0B") + "/s";
    }

    public static String speedToStringCeil(long speed) {
        // Same "/s" suffix as speedToString, but the rate goes through formatSizeByteNoPoint with
        // true.
        return FormatUtils.formatSizeByteNoPoint(ApplicationEx.getInstance().getApplicationContext(), speed, true) + "/s";
    }

    public static SpannableStringBuilder speedToStringForColor(long speed, final int colorRes) {

        final Context context = ApplicationEx.getInstance().getApplicationContext();
        String[] sizeValue = FormatUtils.formatSizeByteToArray(context, speed, true);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Only the second array element gets the "/s" suffix and the color; element 0 is appended
        // first, followed by a space.
        sizeValue[1] = sizeValue[1] + "/s";
        SpannableString valueString = new SpannableString(sizeValue[1]);
        // ClickableSpan is used only for its updateDrawState hook. It paints the suffix in the
        // color resolved from colorRes each time the text is drawn, and it turns off the underline
        // a ClickableSpan draws by default. onClick does nothing.
        ClickableSpan colorSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                int color = context.getResources().getColor(colorRes);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
            }
        };
        // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted at the end of the span takes the same
        // color, while text inserted before it does not.
        valueString.setSpan(colorSpan, 0, valueString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.append(sizeValue[0] + " ").append(valueString);
        return ssb;
    }

}
