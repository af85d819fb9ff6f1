/*
 * Builds the lock panel in code each time it is shown and inserts it into the parent of the switch
 * button, just before that button, so the button stays on top. The entry widgets feed onEntry
 * through DigitsListener or PatternListener. At log-in, onEntry compares the entry with
 * LockSettings; when setting, it keeps a first entry and waits for a matching second one. mode,
 * shownType and firstEntry describe the single panel on screen: showPasswordView resets them and
 * hidePasswordView clears them. finish hides the panel before it calls the listener.
 */
package com.ixletra.virus.removal.appmasters.password;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.helper.ScreenUtils;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;
import com.ixletra.virus.removal.appmasters.model.event.LockSettingsChangedEvent;

import de.greenrobot.event.EventBus;
import thirdparty.locker.util.LockSettings;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * The app locker's password panel on ChildLockerActivity: logging in with the stored password or
 * pattern, and setting or changing it (entered twice). The panel is laid over the app lists, under
 * the switch_input_panel button that flips between a 4-digit password and a pattern while one is
 * being set. The secret goes to the locker's LockSettings, where the lock cover reads it.
 */
public class PasswordViewController {
    /**
     * An entry is complete once four digits are typed; a longer string is cut to this length.
     */
    private static final int PASSWORD_LENGTH = 4;
    /**
     * While a secret is being set, a pattern string with fewer characters than this is refused; at
     * log-in a pattern of any length is compared.
     */
    private static final int MIN_PATTERN_CELLS = 4;
    /**
     * How long a wrong pattern stays marked and locked before it is cleared, in milliseconds.
     */
    private static final long WRONG_SHOW_MILLIS = 800;

    /**
     * CHANGE_PASSWORD behaves exactly like SET_PASSWORD here; the code only tells LOG_IN apart
     * from the other two.
     */
    public enum Mode {LOG_IN, SET_PASSWORD, CHANGE_PASSWORD}

    public enum InputType {DIGITS4, PATTERN}

    public interface PasswordViewListener {
        /** The panel closed after a log-in or after a new secret was stored. */
        void onPasswordViewHide();
    }

    /** The kind of secret the next SET_PASSWORD or CHANGE_PASSWORD asks for. */
    public static InputType inputType = InputType.DIGITS4;
    /** Set when the user starts an entry on the panel. */
    public static boolean inputStarted = false;

    private final Activity activity;
    private final PasswordViewListener listener;
    /** The mode shown, null while hidden. */
    private Mode mode;
    /**
     * The input type the current panel was built with; it stays fixed until the panel is rebuilt,
     * even if the static inputType changes in the meantime.
     */
    private InputType shownType;
    /** While setting: the first entry, waiting for its confirmation. */
    private String firstEntry;
    private LinearLayout panel;
    private TextView promptText;
    private PasswordDotText dotText;
    private PasswordView passwordView;
    private PatternView patternView;

    public PasswordViewController(Activity activity, PasswordViewListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * True only when the stored lock type has a non-empty secret of that same type; for example, a
     * password saved while the type says pattern does not count.
     */
    public static boolean isPasswordStored(Context context) {
        LockSettings settings = new LockSettings(context.getApplicationContext());
        return (settings.lockType == LockSettings.TYPE_PASSWORD && !StringUtils.isEmpty(settings.password))
                || (settings.lockType == LockSettings.TYPE_PATTERN && !StringUtils.isEmpty(settings.pattern));
    }

    /**
     * Shows the panel, or renews it in another mode or input type. Returns true while it is shown:
     * the caller then waits for onPasswordViewHide. LOG_IN with no secret stored shows nothing.
     */
    public boolean showPasswordView(Mode newMode) {
        // Setting and changing use the static inputType; log-in follows the type of the stored
        // secret instead, so a user who set a pattern is asked for a pattern.
        InputType type = inputType;
        if (newMode == Mode.LOG_IN) {
            if (!isPasswordStored(activity)) {
                return false;
            }
            type = new LockSettings(activity.getApplicationContext()).lockType == LockSettings.TYPE_PATTERN ? InputType.PATTERN : InputType.DIGITS4;
        }
        // Any older panel is dropped and the entry state reset, so a second call switches mode or
        // type without stacking panels or keeping a half-made first entry.
        removePanel();
        mode = newMode;
        shownType = type;
        firstEntry = null;
        buildPanel();
        View switchButton = activity.findViewById(R.id.switch_input_panel_ripple);
        ViewGroup host = (ViewGroup) switchButton.getParent();
        // Inserting at the switch button's index places the panel before it among the host's
        // children, so the button is drawn over the panel and can still be tapped.
        host.addView(panel, host.indexOfChild(switchButton), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The input type can only be switched while a secret is being set
        switchButton.setVisibility(newMode == Mode.LOG_IN ? View.GONE : View.VISIBLE);
        ((ImageView) activity.findViewById(R.id.switch_input_panel)).setBackgroundResource(
                type == InputType.DIGITS4 ? R.drawable.switch_shoushi : R.drawable.switch_jianpan);
        showPrompt(firstPrompt());
        return true;
    }

    /**
     * Closes the panel without calling the listener; only finish reports a completed log-in or a
     * stored secret.
     */
    public void hidePasswordView() {
        removePanel();
        mode = null;
        firstEntry = null;
        activity.findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
    }

    public Mode currentMode() {
        return mode;
    }

    private void removePanel() {
        // The panel may already be detached or never built, so its parent is checked first.
        if (panel != null && panel.getParent() != null) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        panel = null;
    }

    private void buildPanel() {
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Color.WHITE);
        // A clickable panel consumes the touches that land on it, so the lists beneath cannot be
        // tapped through it.
        panel.setClickable(true);
        int padding = ScreenUtils.dp2Px(24);
        panel.setPadding(padding, padding, padding, padding);

        promptText = new TextView(activity);
        promptText.setGravity(Gravity.CENTER);
        promptText.setTextSize(16);
        promptText.setTextColor(Color.DKGRAY);
        panel.addView(promptText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Only the widgets for the shown type are created; the other type's fields are set to
        // null, so clearEntry and showWrong tell which widget is live by null checks.
        if (shownType == InputType.DIGITS4) {
            dotText = new PasswordDotText(activity);
            dotText.setTextSize(24);
            dotText.setTextColor(Color.DKGRAY);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dotParams.topMargin = dotParams.bottomMargin = ScreenUtils.dp2Px(16);
            panel.addView(dotText, dotParams);
            passwordView = new PasswordView(activity);
            passwordView.setListener(new DigitsListener());
            panel.addView(passwordView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            patternView = null;
        } else {
            patternView = new PatternView(activity);
            patternView.setSize(3);
            patternView.setOnPatternListener(new PatternListener());
            LinearLayout.LayoutParams patternParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            patternParams.topMargin = ScreenUtils.dp2Px(24);
            panel.addView(patternView, patternParams);
            passwordView = null;
            dotText = null;
        }
    }

    /**
     * LOG_IN asks for the existing secret, and both setting modes ask for a new one, each worded
     * by input type.
     */
    private int firstPrompt() {
        if (mode == Mode.LOG_IN) {
            return shownType == InputType.DIGITS4 ? R.string.lock_enter_password : R.string.lock_draw_pattern;
        }
        return shownType == InputType.DIGITS4 ? R.string.lock_set_password : R.string.lock_set_pattern;
    }

    private void showPrompt(int textRes) {
        promptText.setText(textRes);
    }

    /** A complete entry: 4 digits, or a finished pattern. */
    private void onEntry(String entry) {
        if (mode == Mode.LOG_IN) {
            LockSettings settings = new LockSettings(activity.getApplicationContext());
            String secret = shownType == InputType.DIGITS4 ? settings.password : settings.pattern;
            // The stored secret of the shown type is read fresh each time; if it is null, equals
            // returns false and the entry counts as wrong.
            if (entry.equals(secret)) {
                finish();
            } else {
                showWrong(R.string.locker_invalid_password);
            }
        } else if (firstEntry == null) {
            // First entry of a new secret: it is kept, the widget is cleared and a confirmation is
            // asked for.
            firstEntry = entry;
            clearEntry();
            showPrompt(R.string.lock_confirm_entry);
        } else if (firstEntry.equals(entry)) {
            // The second entry matches the first, so the secret is stored and the panel closed.
            store(entry);
            finish();
        } else {
            // On a mismatch the first entry is dropped too, so the next complete entry starts the
            // pair over.
            firstEntry = null;
            showWrong(R.string.lock_entries_differ);
        }
    }

    private void store(String secret) {
        LockSettings settings = new LockSettings(activity.getApplicationContext());
        // Only the lock type and the secret for the shown type are written; the other secret field
        // keeps whatever it held.
        if (shownType == InputType.DIGITS4) {
            settings.lockType = LockSettings.TYPE_PASSWORD;
            settings.password = secret;
        } else {
            settings.lockType = LockSettings.TYPE_PATTERN;
            settings.pattern = secret;
        }
        // Saved before the event is posted, so a subscriber that reloads LockSettings sees the new
        // values.
        settings.save();
        // The lock cover reloads its settings on this event
        EventBus.getDefault().post(new LockSettingsChangedEvent());
    }

    private void finish() {
        // Because hiding comes first, the listener already sees currentMode() as null and the
        // switch button gone.
        hidePasswordView();
        listener.onPasswordViewHide();
    }

    private void clearEntry() {
        if (passwordView != null) {
            passwordView.clearPassword();
            // The dots are blanked together with the digit view's own entry.
            dotText.setText("");
        }
        if (patternView != null) {
            patternView.clearPattern();
        }
    }

    /** Shows the message with the entry marked wrong for a moment, then clears the entry. */
    private void showWrong(int textRes) {
        showPrompt(textRes);
        if (patternView != null) {
            // The view is held in a local so that the delayed task clears and re-enables this same
            // view, even if the panel is rebuilt before the task runs.
            final PatternView shownPattern = patternView;
            shownPattern.setDisplayMode(PatternView.DisplayMode.Wrong);
            // Input stays off while the wrong pattern is shown, so no new pattern can start during
            // those 800 ms.
            shownPattern.disableInput();
            TaskScheduler.scheduleTaskOnUiThread(WRONG_SHOW_MILLIS, new Runnable() {
                @Override
                public void run() {
                    shownPattern.clearPattern();
                    shownPattern.enableInput();
                }
            });
        } else {
            // Digit entries have no wrong display mode, so they are cleared at once.
            clearEntry();
        }
    }

    private class DigitsListener implements PasswordView.OnButtonListener {
        @Override
        public void onStart() {
            // Set whenever an entry starts; nothing here resets it.
            inputStarted = true;
        }

        @Override
        public void onNumberButton(String password) {
            // The view passes its whole current entry, and the dots mirror it.
            dotText.setText(password);
            // For example, the fourth key press yields a 4-character string and the entry is
            // checked at once; substring keeps only the first four characters of any longer
            // string.
            if (password.length() >= PASSWORD_LENGTH) {
                onEntry(password.substring(0, PASSWORD_LENGTH));
            }
        }

        /**
         * Entries complete by length alone, so OK does nothing.
         */
        @Override
        public void onOkButton() {
        }

        @Override
        public void onOkButtonLong() {
        }

        @Override
        public void onBackButton() {
            // After a deletion the dots are reloaded from the view's current entry.
            dotText.setText(passwordView.getPassword());
        }

        @Override
        public void onBackButtonLong() {
            // A long press on back only blanks the dots here.
            dotText.setText("");
        }
    }

    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternStart() {
            inputStarted = true;
        }

        @Override
        public void onPatternCleared() {
        }

        @Override
        public void onPatternCellAdded() {
        }

        @Override
        public void onPatternDetected() {
            String pattern = patternView.getPatternString();
            // The length is checked only while setting; at log-in a short pattern is simply
            // compared and fails if it is wrong.
            if (mode != Mode.LOG_IN && pattern.length() < MIN_PATTERN_CELLS) {
                showWrong(R.string.lock_pattern_too_short);
            } else {
                onEntry(pattern);
            }
        }
    }
}
