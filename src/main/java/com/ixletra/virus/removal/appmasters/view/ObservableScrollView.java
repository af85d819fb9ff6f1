package com.ixletra.virus.removal.appmasters.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scrolling together with the touch event behind it: every scroll
 * change made while a touch event is handled (state 1), and the release of a finger (state 4,
 * with the position it was lifted at). Scrolls not caused by a touch event (flings, smooth
 * scrolls) report a null event.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollListener {
        void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt,
                             MotionEvent ev, int state);
    }

    private static final int STATE_SCROLLING = 1;
    private static final int STATE_RELEASED = 4;

    private ScrollListener listener;
    /** The touch event being handled, null outside onTouchEvent. */
    private MotionEvent currentEvent;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        currentEvent = ev;
        boolean handled;
        try {
            handled = super.onTouchEvent(ev);
        } finally {
            currentEvent = null;
        }
        int action = ev.getActionMasked();
        if (listener != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            listener.onScrollChanged(this, getScrollX(), getScrollY(), getScrollX(), getScrollY(), ev, STATE_RELEASED);
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt, currentEvent, STATE_SCROLLING);
        }
    }
}
