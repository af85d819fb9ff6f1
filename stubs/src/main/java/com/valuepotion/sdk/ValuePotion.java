// Plain stand-in for the ValuePotion analytics SDK (not served by any registry): records and sends nothing.
package com.valuepotion.sdk;

import android.app.Activity;
import android.content.Context;

public class ValuePotion {
    private static final ValuePotion instance = new ValuePotion();

    public static void init(Context context, String clientId, String secretKey) {
    }

    public static ValuePotion getInstance() {
        return instance;
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
