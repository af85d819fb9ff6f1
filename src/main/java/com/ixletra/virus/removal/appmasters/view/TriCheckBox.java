/*
 * Holds one status int that only two paths change: setCheckStatus, which redraws without notifying
 * anyone, and performClick, which a tap goes through and which flips the status and reports the
 * change. onMeasure and onDraw use the status and the padding to lay out a square box, outlined in
 * grey when none is checked, otherwise filled green with a white mark.
 */
package com.ixletra.virus.removal.appmasters.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A check box with three states for a group header: 1 all checked, 2 partly checked, 3 none
 * checked. A click checks all (from 2 or 3) or clears all (from 1) and tells the listener;
 * setCheckStatus only redraws.
 */
public class TriCheckBox extends View {

    public interface StatusListener {
        void onStatusChanged(TriCheckBox checkBox, int previousStatus, int currentStatus);
    }

    private static final int STATUS_CHECKED = 1;
    private static final int STATUS_PARTIAL = 2;
    private static final int STATUS_UNCHECKED = 3;

    private static final int CHECKED_COLOR = 0xFF00C858;
    private static final int UNCHECKED_COLOR = 0xFF8F96A0;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path mark = new Path();
    private final float density;

    /**
     * Starts checked, so a header that never gets setCheckStatus draws as all checked and its
     * first click clears all.
     */
    private int status = STATUS_CHECKED;
    private StatusListener listener;

    public TriCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        markPaint.setColor(0xFFFFFFFF);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
        markPaint.setStrokeWidth(2 * density);
        setClickable(true);
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Callers pass 1, 2 or 3; onDraw tests only for 3 and 2, so any other value draws like 1, a
     * filled box with a tick.
     */
    public void setCheckStatus(int status) {
        if (this.status != status) {
            this.status = status;
            invalidate();
        }
    }

    @Override
    public boolean performClick() {
        int previous = status;
        // Partly checked counts as not checked: both 2 and 3 go to 1, and only 1 goes to 3.
        status = previous == STATUS_CHECKED ? STATUS_UNCHECKED : STATUS_CHECKED;
        invalidate();
        // The new status is stored before super.performClick, so an OnClickListener already sees
        // it; the StatusListener is told afterwards, with the status from before the click.
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onStatusChanged(this, previous, status);
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sides ask for 20dp plus the horizontal padding; at density 2 with no padding that
        // is 40px.
        int size = (int) (20 * density) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The box is 2dp smaller than the shorter side and centred, leaving 1dp on each side; a
        // 40x40px view at density 2 gives side 36 and left 2.
        float side = Math.min(width, height) - 2 * density;
        if (side <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - side) / 2;
        float top = getPaddingTop() + (height - side) / 2;
        box.set(left, top, left + side, top + side);
        float corner = 3 * density;

        // Unchecked draws only the grey outline and returns before any mark.
        if (status == STATUS_UNCHECKED) {
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(1.5f * density);
            boxPaint.setColor(UNCHECKED_COLOR);
            canvas.drawRoundRect(box, corner, corner, boxPaint);
            return;
        }

        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setColor(CHECKED_COLOR);
        canvas.drawRoundRect(box, corner, corner, boxPaint);
        mark.reset();
        // The partial mark is a dash across the middle half; the full mark is a two-stroke tick,
        // with points given as fractions of the side.
        if (status == STATUS_PARTIAL) {
            mark.moveTo(left + side * 0.25f, top + side * 0.5f);
            mark.lineTo(left + side * 0.75f, top + side * 0.5f);
        } else {
            mark.moveTo(left + side * 0.22f, top + side * 0.52f);
            mark.lineTo(left + side * 0.42f, top + side * 0.72f);
            mark.lineTo(left + side * 0.78f, top + side * 0.32f);
        }
        canvas.drawPath(mark, markPaint);
    }
}
