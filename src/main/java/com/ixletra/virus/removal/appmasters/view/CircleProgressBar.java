/*
 * setProgress jumps the fill and cancels any running animation, while setProgressAnim and
 * setAnimationDuration only store values for the next startCustomAnimation, so they must be called
 * before it. The animator moves the float progress linearly from the current fill to the target
 * and invalidates on each frame. onDraw reads that float, so in-between values draw smoothly.
 * Detaching the view cancels the animation.
 */
package com.ixletra.virus.removal.appmasters.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring that fills clockwise from the top with a progress of 0-100 over a background ring.
 * setProgressAnim, setAnimationDuration and startCustomAnimation run the fill from its current
 * value to a target. It draws without a window, so it can be rendered into a bitmap.
 */
public class CircleProgressBar extends View {

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * A float, so animation frames between whole values draw smoothly; both ends of every change
     * are clamped to 0-100.
     */
    private float progress;
    private int targetProgress;
    /**
     * In milliseconds; stays 1000 until setAnimationDuration changes it.
     */
    private long animationDuration = 1000;
    private ValueAnimator animator;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(strokeWidth);
        bgPaint.setColor(0x144E586A);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF00C858);
    }

    public void setCirclePaintColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    /** Ring width in pixels. */
    public void setCircleWidth(int width) {
        bgPaint.setStrokeWidth(width);
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    /** Sets the fill at once (0-100), stopping a running animation. */
    public void setProgress(int progress) {
        if (animator != null) {
            animator.cancel();
        }
        this.progress = clamp(progress);
        invalidate();
    }

    /** Target (0-100) of the next startCustomAnimation. */
    public void setProgressAnim(int progress) {
        this.targetProgress = (int) clamp(progress);
    }

    public void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    public void startCustomAnimation() {
        // Any running animation is cancelled so that only one animator writes progress.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the fill shown now, so a restart midway continues from where the ring is.
        animator = ValueAnimator.ofFloat(progress, targetProgress);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops frame updates for a view that is no longer attached.
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the path, so half its width comes off each side: a 100 px
        // square with a 6 px stroke gives radius 47 and an outer edge at 50.
        float radius = (Math.min(width, height) - progressPaint.getStrokeWidth()) / 2;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, bgPaint);
        if (progress > 0) {
            // Starts at -90 degrees (the top) and sweeps clockwise: progress 25 gives a 90-degree
            // arc.
            canvas.drawArc(oval, -90, 360 * progress / 100f, false, progressPaint);
        }
    }

    private static float clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
