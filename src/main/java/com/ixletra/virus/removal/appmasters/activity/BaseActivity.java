/*
 * Shared superclass for the app's activities. On each creation it stores the theme's background
 * color in preferences, starts an analytics session and applies the saved language to the
 * resources. About a second later it logs the "parent_type" intent extra as an analytics event,
 * and onDestroy ends that same event and the session, so both ends are keyed by one extra.
 * Subclasses get helpers that read the launching intent's extras and find views or bind click
 * listeners by id. Creation, destruction and finalization each write a "memory_detect" debug line
 * with the concrete class name.
 */
package com.ixletra.virus.removal.appmasters.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.executor.TaskScheduler;
import com.ixletra.virus.removal.appmasters.logging.CallerInfo;
import com.ixletra.virus.removal.appmasters.logging.Logger;
import com.ixletra.virus.removal.appmasters.logging.RetentionReporter;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.helper.Analytics;
import com.ixletra.virus.removal.appmasters.helper.StringUtils;

import java.util.Locale;

/**
 * Base activity: applies the saved language, tracks sessions and offers view helpers.
 */
public class BaseActivity extends Activity {

    /**
     * Taken from the static singleton at construction; ApplicationEx sets it in its onCreate,
     * which Android runs before any activity is created.
     */
    ApplicationEx application;

    public BaseActivity() {
        this.application = ApplicationEx.getInstance();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With resolveRefs true a theme reference is followed to its final value; data is the
        // packed ARGB only when the attribute ends in a color. Every activity creation overwrites
        // "color", so the last activity created sets it.
        TypedValue typedValue = new TypedValue();
// 获得当前主题的样式，TypedValue此时长生了很多数据
        getTheme().resolveAttribute(R.attr.background, typedValue, true);
        int color = typedValue.data; // typedValue.data的值其实就是我们需要的颜色值
        AppPreferences.setInt("color", color);

        // Paired with onEndSession in onDestroy.
        Analytics.onStartSession(this);
        // Runs after super.onCreate, so layouts a subclass inflates after calling super use the
        // updated locale.
        applyLanguage();

        // Logging waits one second after creation and runs through the scheduler, so it happens
        // after onCreate returns. It still reads this activity's intent at that time, and is
        // skipped once onDestroy has run, which would leave its timed event open.
        TaskScheduler.schedule(1000, new Runnable() {
            public void run() {
                if (!isDestroyed()) {
                    logActivity();
                }
            }
        });
        RetentionReporter.reportActivity();
        RetentionReporter.reportRetention();

        // The same line is written from onDestroy and finalize, so the log can show whether each
        // activity class is created, destroyed and later collected.
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a request to the VM on every pause; the VM may ignore it.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the same event logActivity started, and does so even when the delayed log was
        // skipped. Nothing is ended when StringUtils.isEmpty reports the extra empty.
        String parentType = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(parentType)) {
            Analytics.endTimedEvent(parentType);
        }

        Analytics.onEndSession(this);

        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.d("memory_detect", getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    /**
     * Takes a View so it fits the signature of a layout onClick handler.
     */
    public void doBack(View view) {
        onBackPressed();
    }

    /**
     * findViewById returns null for an id missing from the current layout, so this must run after
     * setContentView and only with ids present in it.
     */
    public final void bindClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    public final void bindClicks(int[] ids, View.OnClickListener listener) {
        for (int id : ids) {
            bindClick(id, listener);
        }
    }

    protected void logActivity() {
        String parentType = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(parentType)) {
            Analytics.logEvent(parentType, true);
        }
    }


    /**
     * Any exception, including a layout without tv_title, is swallowed, so pages lacking a title
     * view just stay untitled.
     */
    protected void setPageTitle(int stringId) {
        try {
            findViewById(TextView.class, R.id.tv_title).setText(stringId);
            FontHelper.setFontType(findViewById(TextView.class, R.id.tv_title));
        } catch (Exception e) {

        }
    }

    /**
     * The null check makes a missing extra return false. For example, parent_type "scan" with
     * eventkey "scan" gives true, and a missing extra gives false.
     */
    protected boolean callerTypeEquals(String eventkey) {
        return getIntent().getStringExtra("parent_type") != null && getIntent().getStringExtra("parent_type")
                .equals(eventkey);
    }

    protected boolean shouldBackToMain() {
        return getIntent().getBooleanExtra("back_to_main", false);
    }

    /**
     * The cast is unchecked; a view of another type fails with ClassCastException where the caller
     * assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(Class<T> clazz, int id) {
        View v = findViewById(id);
        if (v == null) return null;
        return (T) v;
    }

    /**
     * Reads "lion_language" with the default "DEFAULT". Any stored value not listed below leaves
     * the configuration as it is, and exceptions are only logged.
     */
    private void applyLanguage() {
        try {
            String lan = AppPreferences.getString("lion_language", "DEFAULT");
            if (lan.equals("DEFAULT")) {
                // Uses only the device's language and drops its country; for example, a device set
                // to en_US gets Locale("en").
                setLocale(new Locale(Locale.getDefault().getLanguage()));
            } else if (lan.equals("en")) {
                setLocale(new Locale("en"));
            } else if (lan.equals("zh")) {
                setLocale(new Locale("zh"));
            } else if (lan.equals("ar")) {
                setLocale(new Locale("ar"));
            } else if (lan.equals("de")) {
                setLocale(new Locale("de"));
            } else if (lan.equals("es")) {
                setLocale(new Locale("es"));
            } else if (lan.equals("fr")) {
                setLocale(new Locale("fr"));
            } else if (lan.equals("hi")) {
                setLocale(new Locale("hi"));
            } else if (lan.equals("in")) {
                setLocale(new Locale("in"));
            } else if (lan.equals("it")) {
                setLocale(new Locale("it"));
            } else if (lan.equals("ja")) {
                setLocale(new Locale("ja"));
            } else if (lan.equals("ko")) {
                setLocale(new Locale("ko"));
            } else if (lan.equals("pt")) {
                setLocale(new Locale("pt"));
            } else if (lan.equals("ru")) {
                setLocale(new Locale("ru"));
            } else if (lan.equals("th")) {
                setLocale(new Locale("th"));
            } else if (lan.equals("tr")) {
                setLocale(new Locale("tr"));
            } else if (lan.equals("vi")) {
                setLocale(new Locale("vi"));
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @SuppressWarnings("deprecation")
    private void setLocale(Locale locale) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, dm);

    }

}
