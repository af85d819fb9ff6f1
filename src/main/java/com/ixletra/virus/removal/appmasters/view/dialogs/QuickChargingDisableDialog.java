/*
 * Asks whether to turn off the feature stored under the quick_charging_enable preference. OK
 * reports onOK to the listener, sets that preference to false and logs an analytics event, then
 * closes. The cancel button reports onCancel and closes. Both buttons drop the listener after use.
 * A cancel by back also reports onCancel, through the cancel listener.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;
import com.ixletra.virus.removal.appmasters.helper.Analytics;

public class QuickChargingDisableDialog extends Dialog implements
        DialogInterface.OnCancelListener, android.view.View.OnClickListener {
    private ChargingDisableListener listener;
    Context context;

    public interface ChargingDisableListener {
        public void onOK();

        public void onCancel();
    }

    public QuickChargingDisableDialog(Context context) {
        super(context, R.style.ProcessCleanDialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quick_charging_disable_menu);
        View cancel = findViewById(R.id.cancel_button);
        View ok = findViewById(R.id.ok_button);
        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);
        setOnCancelListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_button:
            if (listener != null) {
                listener.onCancel();
            }
            this.dismiss();
            listener = null;
            break;
        case R.id.ok_button:
            // The listener hears onOK before the preference is cleared, so if it reads the
            // preference it still sees the old value.
            if (listener != null) {
                listener.onOK();
            }

            AppPreferences.setBoolean("quick_charging_enable", false);

            // Session start and end calls bracket just this one event, using the application
            // instance rather than the dialog's context.
            Analytics.onStartSession(ApplicationEx.getInstance());
            Analytics.logEvent("SmartLock关闭-充电界面");
            Analytics.onEndSession(ApplicationEx.getInstance());
            this.dismiss();
            listener = null;
            break;
        default:
            break;
        }
    }

    public void setListener(ChargingDisableListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled rather than closed by a button, for example by back;
        // the listener is null if setListener was never called.
        if (listener != null) {
            listener.onCancel();
        }
    }
}
