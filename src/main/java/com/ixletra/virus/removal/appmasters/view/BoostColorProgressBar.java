package com.ixletra.virus.removal.appmasters.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat horizontal bar with a progress of 0-100 drawn in two colours: the part up to the first
 * level in the first colour and the part above it in the second colour (with the default first
 * level 0 the whole fill takes the second colour).
 */
public class BoostColorProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint firstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;

    private int firstLevel;
    private int progress;

    public BoostColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x1FFFFFFF);
        firstPaint.setColor(0x7AFFFFFF);
        secondPaint.setColor(0x7AFFFFFF);
    }

    public void setFirstLevel(int firstLevel) {
        this.firstLevel = firstLevel;
        invalidate();
    }

    public void setFirstProgressColor(int color) {
        firstPaint.setColor(color);
        invalidate();
    }

    public void setSecondProgressColor(int color) {
        secondPaint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (4 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float length = right - left;
        if (length <= 0 || bottom <= top) {
            return;
        }
        float corner = (bottom - top) / 2;

        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, corner, corner, trackPaint);
        if (progress == 0) {
            return;
        }

        // One rounded fill from the start to the progress, coloured in two clipped parts.
        float end = left + length * progress / 100f;
        float split = left + length * Math.min(firstLevel, progress) / 100f;
        rect.set(left, top, end, bottom);
        if (split > left) {
            canvas.save();
            canvas.clipRect(left, top, split, bottom);
            canvas.drawRoundRect(rect, corner, corner, firstPaint);
            canvas.restore();
        }
        if (end > split) {
            canvas.save();
            canvas.clipRect(split, top, end, bottom);
            canvas.drawRoundRect(rect, corner, corner, secondPaint);
            canvas.restore();
        }
    }
}
