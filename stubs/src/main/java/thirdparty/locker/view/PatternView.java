// Stands in for the pattern view of the "thirdparty.locker" lock-screen library (not served by any registry);
// rebuilt from the app's callers: a square grid the user joins by dragging a finger across its cells.
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A size x size grid of cells. Touching down starts a pattern, moving over a cell adds it (a cell
 * jumped over on a straight line is added first), lifting the finger ends it. Cells are numbered
 * row by row from 0; {@link #getPatternString()} gives one char per cell, '1' + index (so a 3x3
 * grid reads like a phone keypad, "1".."9").
 */
public class PatternView extends View {

    public enum DisplayMode {
        /** The pattern as drawn (normal colour). */
        Correct,
        /** The pattern was wrong (red). */
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }

    private static final int COLOR_CELL = 0xFFBDBDBD;
    private static final int COLOR_PATH = 0xFF26A69A;
    private static final int COLOR_WRONG = 0xFFE53935;

    private int size = 3;
    private final List<Integer> cells = new ArrayList<Integer>();
    private boolean[] used = new boolean[9];
    private boolean inputEnabled = true;
    private boolean inProgress;
    private float touchX, touchY;
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;

    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(2 * density);
        dotPaint.setStyle(Paint.Style.FILL);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(6 * density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Sets the number of cells per side and clears the pattern. */
    public void setSize(int size) {
        this.size = size;
        clearPattern();
        requestLayout();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** Forgets the cells entered and goes back to the normal display mode. */
    public void clearPattern() {
        cells.clear();
        used = new boolean[size * size];
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int cell : cells) {
            sb.append((char) ('1' + cell));
        }
        return sb.toString();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        boolean wFree = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean hFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int side;
        if (wFree && hFree) {
            side = (int) (240 * getResources().getDisplayMetrics().density);
        } else if (wFree) {
            side = h;
        } else if (hFree) {
            side = w;
        } else {
            side = Math.min(w, h);
        }
        setMeasuredDimension(side, side);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) size;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The cell whose inner circle holds the point, or -1. */
    private int cellAt(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius) {
                    return row * size + column;
                }
            }
        }
        return -1;
    }

    private void addCell(int cell) {
        if (!cells.isEmpty()) {
            // A cell lying exactly halfway on a straight jump is taken in first
            int last = cells.get(cells.size() - 1);
            int dRow = cell / size - last / size;
            int dColumn = cell % size - last % size;
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                int middle = (last / size + dRow / 2) * size + last % size + dColumn / 2;
                if (middle != last && middle != cell && !used[middle]) {
                    used[middle] = true;
                    cells.add(middle);
                    if (listener != null) {
                        listener.onPatternCellAdded();
                    }
                }
            }
        }
        used[cell] = true;
        cells.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded();
        }
    }

    private void handleMove(float x, float y) {
        int cell = cellAt(x, y);
        if (cell >= 0 && !used[cell]) {
            addCell(cell);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!cells.isEmpty()) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                displayMode = DisplayMode.Correct;
                inProgress = true;
                touchX = event.getX();
                touchY = event.getY();
                if (listener != null) {
                    listener.onPatternStart();
                }
                handleMove(touchX, touchY);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!inProgress) {
                    return true;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                touchX = event.getX();
                touchY = event.getY();
                handleMove(touchX, touchY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!inProgress) {
                    return true;
                }
                inProgress = false;
                invalidate();
                if (cells.isEmpty()) {
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                } else if (listener != null) {
                    listener.onPatternDetected();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_PATH;
        float radius = Math.min(cellWidth(), cellHeight()) * 0.3f;

        cellPaint.setColor(COLOR_CELL);
        dotPaint.setColor(color);
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                int cell = row * size + column;
                canvas.drawCircle(centerX(column), centerY(row), radius, cellPaint);
                if (used[cell]) {
                    canvas.drawCircle(centerX(column), centerY(row), radius / 3, dotPaint);
                }
            }
        }

        if (cells.isEmpty()) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < cells.size(); i++) {
            int cell = cells.get(i);
            float x = centerX(cell % size);
            float y = centerY(cell / size);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        if (inProgress) {
            path.lineTo(touchX, touchY);
        }
        pathPaint.setColor(color);
        canvas.drawPath(path, pathPaint);
    }
}
