// Stands in for the dot display of the "thirdparty.locker" lock-screen library (not served by any registry);
// rebuilt from the app's callers.
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that shows one dot per character of its text; getText() still returns the text.
 */
public class PasswordDotText extends TextView {

    public PasswordDotText(Context context) {
        this(context, null);
    }

    public PasswordDotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setTransformationMethod(new DotTransformation());
    }

    private static class DotTransformation implements TransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            StringBuilder dots = new StringBuilder();
            for (int i = 0; i < source.length(); i++) {
                dots.append('\u25CF');
            }
            return dots.toString();
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                                   Rect previouslyFocusedRect) {
        }
    }
}
