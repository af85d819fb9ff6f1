package com.ixletra.virus.removal.appmasters.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The charge inside a battery icon: a rounded fill rising from the bottom to progress/max of the
 * height. It draws without a window, so it can be rendered into a bitmap.
 */
public class PowerBoostProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF fill = new RectF();
    private final float density;

    private int maxProgress = 100;
    private int progress;

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(0x7A00C858);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A battery standing upright when the layout gives no size.
        setMeasuredDimension(resolveSize((int) (10 * density), widthMeasureSpec),
                resolveSize((int) (20 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maxProgress <= 0 || progress <= 0) {
            return;
        }
        float fraction = Math.min(1f, progress / (float) maxProgress);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float top = bottom - (bottom - getPaddingTop()) * fraction;
        fill.set(left, top, right, bottom);
        float corner = Math.min(1.5f * density, (right - left) / 2);
        canvas.drawRoundRect(fill, corner, corner, paint);
    }
}
