package com.ixletra.virus.removal.appmasters.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixletra.virus.removal.appmasters.activity.AppDetailActivity;

/**
 * Builds the intents that open the app's own screens.
 */
public class IntentUtil {

    /**
     * An explicit intent for the screen; from a context that is not an Activity (a service, a
     * receiver, the application) it also starts a new task, as Android requires.
     */
    public static Intent createActivityStartIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Like createActivityStartIntent, with the caller's label in the "parent_type" extra that
     * BaseActivity reads.
     */
    public static Intent createActivityStartIntentWithFrom(Context context, Class<?> activityClass, String from) {
        Intent intent = createActivityStartIntent(context, activityClass);
        intent.putExtra("parent_type", from);
        return intent;
    }

    /**
     * Opens AppDetailActivity for one package.
     *
     * @param detailType 1 battery use, 2 network use, 3 CPU use
     */
    public static void showAppDetailPage(Context context, int detailType, String packageName, boolean isSystem, String parentType) {
        Intent intent = createActivityStartIntentWithFrom(context, AppDetailActivity.class, parentType);
        intent.putExtra("detail_type", detailType);
        intent.putExtra("package_name", packageName);
        intent.putExtra("is_system", isSystem);
        context.startActivity(intent);
    }
}
