package com.ixletra.virus.removal.appmasters.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

import java.util.Locale;

/**
 * The app's UI language, stored as "lion_language" in the app preferences (the key and file
 * BaseActivity and SettingActivity use). "DEFAULT" or nothing stored means the device language.
 */
public class AppSettings {
    private static final String KEY_LANGUAGE = "lion_language";
    private static final AppSettings instance = new AppSettings();

    private AppSettings() {
    }

    public static AppSettings get() {
        return instance;
    }

    /** The language code in use, e.g. "en" or "tr"; never null. */
    public String getLanguage() {
        String language = AppPreferences.getString(KEY_LANGUAGE, "");
        if (StringUtils.isEmpty(language) || language.equals("DEFAULT")) {
            return Locale.getDefault().getLanguage();
        }
        return language;
    }

    public void saveLanguage(String language) {
        AppPreferences.setString(KEY_LANGUAGE, language);
    }

    /** Applies the saved language to the application's resources. */
    public void refreshLanguage() {
        updateLocaleIfNeed(ApplicationEx.getInstance());
    }

    /**
     * Switches the context's resources to the saved language when they use another one, so
     * strings read through it (notifications, services) follow the app's setting.
     */
    @SuppressWarnings("deprecation")
    public static void updateLocaleIfNeed(Context context) {
        Locale locale = new Locale(get().getLanguage());
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (!locale.equals(configuration.locale)) {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
