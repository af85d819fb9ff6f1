package com.ixletra.virus.removal.appmasters.view.drawer;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * The scroller behind a drawer's drag helper: every settle it is asked for (opening, closing,
 * snapping after a release) takes the same fixed time instead of one that grows with the
 * distance. It eases out like the support library's ViewDragHelper.
 */
public class FixedDurationScroller extends OverScroller {

    private static final Interpolator EASE_OUT = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    private final int settleDuration;

    public FixedDurationScroller(Context context, int settleDuration) {
        super(context, EASE_OUT);
        this.settleDuration = settleDuration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, settleDuration);
    }
}
