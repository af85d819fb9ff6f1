// Stands in for the lock settings of the "thirdparty.locker" lock-screen library (not served by any registry);
// rebuilt from the app's callers.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The lock secret and pad options, read once from the locker's preferences (the file PrefsEditor
 * uses) when built. Whoever sets or changes the secret fills the fields and calls save().
 */
public class LockSettings {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_PASSWORD = 1;
    public static final int TYPE_PATTERN = 2;

    private static final String KEY_LOCK_TYPE = "lock_type";
    private static final String KEY_PASSWORD = "lock_password";
    private static final String KEY_PATTERN = "lock_pattern";
    private static final String KEY_TACTILE_FEEDBACK = "lock_tactile_feedback";
    private static final String KEY_SWITCH_BUTTONS = "lock_switch_buttons";

    private final Context context;

    /** 0: none set, 1: number password, 2: pattern. */
    public int lockType;
    /** The number password as entered. */
    public String password;
    /** The pattern as PatternView.getPatternString() gives it. */
    public String pattern;
    public boolean tactileFeedback;
    public boolean switchButtons;

    public LockSettings(Context context) {
        this.context = context;
        SharedPreferences prefs = PrefsEditor.preferences(context);
        lockType = prefs.getInt(KEY_LOCK_TYPE, TYPE_NONE);
        password = prefs.getString(KEY_PASSWORD, "");
        pattern = prefs.getString(KEY_PATTERN, "");
        tactileFeedback = prefs.getBoolean(KEY_TACTILE_FEEDBACK, true);
        switchButtons = prefs.getBoolean(KEY_SWITCH_BUTTONS, false);
    }

    /** Stores the fields as they are now. */
    public void save() {
        PrefsEditor.preferences(context).edit()
                .putInt(KEY_LOCK_TYPE, lockType)
                .putString(KEY_PASSWORD, password)
                .putString(KEY_PATTERN, pattern)
                .putBoolean(KEY_TACTILE_FEEDBACK, tactileFeedback)
                .putBoolean(KEY_SWITCH_BUTTONS, switchButtons)
                .apply();
    }
}
