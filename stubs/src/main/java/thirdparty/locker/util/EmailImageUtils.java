// Stands in for the pattern-image helper of the "thirdparty.locker" lock-screen library (not served by any
// registry); rebuilt from the app's callers.
package thirdparty.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EmailImageUtils {
    private static final String TAG = "EmailImageUtils";
    private static final int GRID = 3;

    /**
     * Draws a 3x3 pattern (chars '1'..'9' as PatternView gives them, in order) on a white square of
     * sizePx, saves it as a PNG in the cache dir and returns the file's absolute path.
     */
    public static String createImageForEmail(Context context, char[] pattern, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        float cell = sizePx / (float) GRID;
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(sizePx / 120f);
        ring.setColor(Color.GRAY);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(sizePx / 40f);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setColor(0xFF26A69A);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(0xFF26A69A);

        for (int i = 0; i < GRID * GRID; i++) {
            canvas.drawCircle(cell * (i % GRID + 0.5f), cell * (i / GRID + 0.5f), cell * 0.3f, ring);
        }

        Path path = new Path();
        for (int i = 0; i < pattern.length; i++) {
            int index = pattern[i] - '1';
            float x = cell * (index % GRID + 0.5f);
            float y = cell * (index / GRID + 0.5f);
            canvas.drawCircle(x, y, cell * 0.1f, dot);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, line);
        // The start cell is marked with a larger dot so the direction can be read
        if (pattern.length > 0) {
            int first = pattern[0] - '1';
            canvas.drawCircle(cell * (first % GRID + 0.5f), cell * (first / GRID + 0.5f), cell * 0.15f, dot);
        }

        File file = new File(context.getCacheDir(), "lock_pattern.png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            bitmap.recycle();
        }
        return file.getAbsolutePath();
    }
}
