// Stands in for the preference wrapper of the "thirdparty.locker" lock-screen library (not served by any
// registry); rebuilt from the app's callers. The library's LockerSettings and LockerPreferences are this class.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The locker's SharedPreferences, keyed by string resources: the key is context.getString(keyResId).
 * put() collects changes until apply(); putString() stores at once.
 */
public class PrefsEditor {
    static final String PREFS_NAME = "locker";

    private final Context context;
    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public PrefsEditor(Context context) {
        this.context = context;
        this.preferences = preferences(context);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored text, or "" when none is stored. */
    public String getString(int keyResId) {
        return preferences.getString(context.getString(keyResId), "");
    }

    public PrefsEditor put(int keyResId, long value) {
        editor().putLong(context.getString(keyResId), value);
        return this;
    }

    public void putString(int keyResId, String value) {
        editor().putString(context.getString(keyResId), value);
        apply();
    }

    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }
}
