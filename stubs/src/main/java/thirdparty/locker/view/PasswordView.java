// Stands in for the number pad of the "thirdparty.locker" lock-screen library (not served by any registry);
// rebuilt from the app's callers.
package thirdparty.locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A 4 x 3 number pad: 1-9, then back, 0 and OK on the last row (OK and back change places with
 * {@link #setSwitchButtons(boolean)}). Each digit is appended to the entry and the listener gets
 * the whole entry so far. Back removes the last digit, a long press on back clears the entry.
 */
public class PasswordView extends LinearLayout {

    public interface OnButtonListener {
        /** The first digit of a new entry was pressed. */
        void onStart();

        /** A digit was pressed; the argument is the whole entry so far. */
        void onNumberButton(String password);

        void onOkButton();

        void onOkButtonLong();

        /** Back removed the last digit. */
        void onBackButton();

        /** A long press on back cleared the entry. */
        void onBackButtonLong();
    }

    private final Button[] numberButtons = new Button[10];
    private final Button okButton;
    private final Button backButton;
    private final LinearLayout lastRow;
    private String password = "";
    private boolean tactileFeedback;
    private boolean switchButtons;
    private OnButtonListener listener;

    public PasswordView(Context context) {
        this(context, null);
    }

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        for (int row = 0; row < 3; row++) {
            LinearLayout rowLayout = newRow();
            for (int column = 0; column < 3; column++) {
                int digit = row * 3 + column + 1;
                numberButtons[digit] = newButton(String.valueOf(digit));
                rowLayout.addView(numberButtons[digit], cellParams());
            }
        }
        backButton = newButton("<");
        numberButtons[0] = newButton("0");
        okButton = newButton("OK");
        lastRow = newRow();
        layoutLastRow();

        OnClickListener digitClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                boolean starting = password.length() == 0;
                password = password + ((Button) v).getText();
                if (listener != null) {
                    if (starting) {
                        listener.onStart();
                    }
                    listener.onNumberButton(password);
                }
            }
        };
        for (Button button : numberButtons) {
            button.setOnClickListener(digitClick);
        }
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (listener != null) {
                    listener.onOkButton();
                }
            }
        });
        okButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                feedback(v);
                if (listener != null) {
                    listener.onOkButtonLong();
                }
                return true;
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback(v);
                if (password.length() > 0) {
                    password = password.substring(0, password.length() - 1);
                }
                if (listener != null) {
                    listener.onBackButton();
                }
            }
        });
        backButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                feedback(v);
                password = "";
                if (listener != null) {
                    listener.onBackButtonLong();
                }
                return true;
            }
        });
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        return row;
    }

    private Button newButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    private static LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
    }

    private void layoutLastRow() {
        lastRow.removeAllViews();
        lastRow.addView(switchButtons ? okButton : backButton, cellParams());
        lastRow.addView(numberButtons[0], cellParams());
        lastRow.addView(switchButtons ? backButton : okButton, cellParams());
    }

    private void feedback(View v) {
        if (tactileFeedback) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /** Text colour of every key, from a colour resource. */
    public void setButtonTextColors(int colorResId) {
        for (Button button : allButtons()) {
            button.setTextColor(getResources().getColorStateList(colorResId));
        }
    }

    /** Background of every key, from a drawable or colour resource. */
    public void setButtonBackgrounds(int resId) {
        for (Button button : allButtons()) {
            button.setBackgroundResource(resId);
        }
    }

    /** Shows the given drawable on the back key instead of its text. */
    public void setBackSpaceButtonBackground(int drawableResId) {
        backButton.setText("");
        backButton.setBackgroundResource(drawableResId);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** True puts OK bottom left and back bottom right. */
    public void setSwitchButtons(boolean switchButtons) {
        this.switchButtons = switchButtons;
        layoutLastRow();
    }

    public void setListener(OnButtonListener listener) {
        this.listener = listener;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void clearPassword() {
        password = "";
    }

    public String getPassword() {
        return password;
    }

    private Button[] allButtons() {
        Button[] all = new Button[12];
        System.arraycopy(numberButtons, 0, all, 0, 10);
        all[10] = okButton;
        all[11] = backButton;
        return all;
    }
}
