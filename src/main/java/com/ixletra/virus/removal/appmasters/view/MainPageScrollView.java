package com.ixletra.virus.removal.appmasters.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ixletra.virus.removal.appmasters.helper.DimenConst;

import java.util.Map;

/**
 * The card scroller of a main page. It lies over the page's fixed header; its content starts with
 * a transparent stub as tall as the header (DimenConst.stubHeight), so scrolling up pushes the
 * cards over the header. Views in the stub ("stub views") stand in for the header views below
 * them and pass their clicks on. When a gesture stops with the cards part way over the header,
 * they are drawn to the nearer end. The shadow brother view (a sibling over the header) darkens as
 * the cards cover it.
 */
public class MainPageScrollView extends ScrollView {

    public interface ScrollListener {
        /**
         * @param state        3 when the cards are back at the start, 4 when pushed up
         * @param isUserScroll whether the scroll comes from a user gesture (its drag, fling and
         *                     the settling after it)
         */
        void onScroll(int scrollY, int state, boolean isUserScroll);
    }

    private static final int STATE_TOP = 3;
    private static final int STATE_UP = 4;
    private static final long SETTLE_CHECK_DELAY = 50;

    private ScrollListener listener;
    private View shadowBrotherView;
    private boolean touching;
    private boolean settling;
    private int lastSettleY;

    /** Watches a released gesture until the scroll stops, then draws the cards to the nearer end. */
    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastSettleY) {
                lastSettleY = y;
                postDelayed(this, SETTLE_CHECK_DELAY);
                return;
            }
            int target = snapTarget(y);
            if (target != y) {
                smoothScrollTo(0, target);
                postDelayed(this, SETTLE_CHECK_DELAY);
            } else {
                settling = false;
            }
        }
    };

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /** Makes the card root the scroll content (activity: the page's host). */
    public void prepareContent(Activity activity, ViewGroup content) {
        removeAllViews();
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setShadowBrotherView(View view) {
        this.shadowBrotherView = view;
        updateShadow(getScrollY());
    }

    /** Maps stub view ids in the content to the views whose clicks they stand in for. */
    public void bindStubAction(Map<Integer, View> stubs) {
        for (Map.Entry<Integer, View> entry : stubs.entrySet()) {
            View stub = findViewById(entry.getKey());
            final View target = entry.getValue();
            if (stub == null || target == null) {
                continue;
            }
            stub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.performClick();
                }
            });
        }
    }

    public View getStubView(int id) {
        return findViewById(id);
    }

    /** findViewById with the type given by the caller; null when the id is absent. */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(Class<T> type, int id) {
        return (T) findViewById(id);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Seen here rather than in onTouchEvent, which misses the gestures that begin on a card.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                settling = false;
                removeCallbacks(settleCheck);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                settling = true;
                lastSettleY = getScrollY();
                postDelayed(settleCheck, SETTLE_CHECK_DELAY);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateShadow(t);
        if (listener != null) {
            listener.onScroll(t, t <= 0 ? STATE_TOP : STATE_UP, touching || settling);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(settleCheck);
        settling = false;
        super.onDetachedFromWindow();
    }

    /** The nearer of the start and the header's full cover, within the scroll range. */
    private int snapTarget(int y) {
        int stub = DimenConst.stubHeight;
        if (y <= 0 || y >= stub) {
            return y;
        }
        int range = getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
        int target = y < stub / 2 ? 0 : Math.min(stub, range);
        return Math.max(target, 0);
    }

    private void updateShadow(int scrollY) {
        if (shadowBrotherView == null) {
            return;
        }
        int stub = DimenConst.stubHeight > 0 ? DimenConst.stubHeight : getHeight();
        shadowBrotherView.setAlpha(stub > 0 ? Math.min(1f, Math.max(0, scrollY) / (float) stub) : 0f);
    }
}
