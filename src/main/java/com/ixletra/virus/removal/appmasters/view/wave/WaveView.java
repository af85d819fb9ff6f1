/*
 * Animates a phase from 0 to 2π every two seconds and redraws on each frame; onDraw clips to the
 * largest circle inside the padding and paints two fills with sine-shaped tops at a height set by
 * the progress. The waving flag keeps the last visibility passed in, so waves asked for before
 * attach start on attach, and detaching cancels the animator without clearing the flag.
 * startWaving keeps a running animator, and stopWaving drops it so the next start builds a new
 * one.
 */
package com.ixletra.virus.removal.appmasters.view.wave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Water in a round vessel, filled to a level of 0-100: a front wave over a back wave, both
 * moving sideways while the view is shown (onVisibleChanged).
 */
public class WaveView extends View {

    /**
     * One phase cycle in milliseconds; as drawWave spans one wavelength across the vessel, each
     * wave shifts one full width per period.
     */
    private static final long WAVE_PERIOD = 2000;

    private final Paint abovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint belowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    private int progress;
    /**
     * Shift of the waves in radians, 0 to 2π, written only by the animator.
     */
    private float phase;
    /**
     * Whether the owner last asked for waves; kept across detach so onAttachedToWindow can restart
     * them.
     */
    private boolean waving;
    private ValueAnimator animator;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        abovePaint.setColor(0xFF17E269);
        belowPaint.setColor(0x3217E269);
    }

    /** Starts the waves for VISIBLE and stops them for anything else. */
    public void onVisibleChanged(int visibility) {
        waving = visibility == View.VISIBLE;
        if (waving) {
            startWaving();
        } else {
            stopWaving();
        }
    }

    /** Water level, 0 (empty) to 100 (full). */
    public void setProgress(int progress) {
        // Clamped, so 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setAboveWaveColor(int color) {
        abovePaint.setColor(color);
        invalidate();
    }

    public void setBelowWaveColor(int color) {
        belowPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (waving) {
            startWaving();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopWaving();
        super.onDetachedFromWindow();
    }

    private void startWaving() {
        // A started animator is left running, so repeated calls neither reset the phase nor stack
        // animators.
        if (animator != null && animator.isStarted()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
        animator.setDuration(WAVE_PERIOD);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopWaving() {
        if (animator != null) {
            // Cancelling leaves phase at its last value, so later draws show the water frozen in
            // its last shape.
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2;
        if (radius <= 0 || progress == 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        float left = cx - radius;
        float bottom = cy + radius;
        // The level rises from the circle's bottom by progress percent of the diameter; radius 100
        // at progress 30 puts it 60px above the bottom.
        float level = bottom - 2 * radius * progress / 100f;
        // Waves flatten out at an empty or full vessel.
        float amplitude = progress >= 100 ? 0 : radius * 0.06f;

        canvas.save();
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The clip trims the rectangular fills to the round vessel; save and restore limit it to
        // this draw.
        canvas.clipPath(clipPath);
        // The back wave goes first, a quarter wavelength ahead, so the front wave covers it except
        // where the front's trough dips below it.
        drawWave(canvas, left, 2 * radius, level, bottom, amplitude, phase + (float) Math.PI / 2, belowPaint);
        drawWave(canvas, left, 2 * radius, level, bottom, amplitude, phase, abovePaint);
        canvas.restore();
    }

    /** Fills from a sine line (one wavelength per width) around level down to bottom. */
    private void drawWave(Canvas canvas, float left, float width, float level, float bottom,
                          float amplitude, float offset, Paint paint) {
        wavePath.reset();
        wavePath.moveTo(left, bottom);
        // 33 points, one every 1/32 of the width, with angles from offset to offset plus 2π, so
        // the line spans exactly one wavelength.
        int steps = 32;
        for (int i = 0; i <= steps; i++) {
            float x = left + width * i / steps;
            double angle = 2 * Math.PI * i / steps + offset;
            wavePath.lineTo(x, level + (float) (amplitude * Math.sin(angle)));
        }
        // Down the right edge to the bottom, then close back to the start, enclosing the area
        // under the line.
        wavePath.lineTo(left + width, bottom);
        wavePath.close();
        canvas.drawPath(wavePath, paint);
    }
}
