/*
 * Shows the state of sending a password mail as one of three panels: progress, sent or failed.
 * showStatus hides all three and then shows the panel that matches the given state, so exactly one
 * panel is visible for a value matching a state constant and none for any other value. Each show
 * resets the dialog to progress. Callers switch it to sent or failed with showStatus once the
 * outcome is known. The confirm button in either result panel dismisses the dialog.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.manager.FontHelper;

public class LockerProgressDialog extends AlertDialog implements
        View.OnClickListener {

    /**
     * These values are public and not final, so callers could change them; showStatus compares
     * against their current values.
     */
    public static int STATE_FAIL = 2, STATE_PROGRESS = 1, STATE_SUCCESS = 3;

    public LockerProgressDialog(Context context) {
        super(context, R.style.ShortcutDialog);
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_locker_progress);
        FontHelper.setFontTypeTransation(getWindow().getDecorView(),
                new int[] { R.id.tv_locker_success_title,
                        R.id.tv_locker_error_title,
                        R.id.tv_locker_progress_title,
                        R.id.tv_locker_error_des

                });
        // The sent and the failed panel each hold a confirm button that closes the dialog.
        findViewById(R.id.layout_locker_email_send_success).findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
        findViewById(R.id.layout_locker_email_send_fail).findViewById(R.id.set_security_email_Confirm).setOnClickListener(this);
        // onCreate runs during the first show, before the show override continues, so the progress
        // state is set again right after this.
        showStatus(STATE_PROGRESS);
    }

    @Override
    public void show() {
        super.show();
        // These hides repeat what showStatus does, so a reused dialog always reopens in the
        // progress state.
        findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);
        showStatus(STATE_PROGRESS);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Both result panels use the same confirm id, so this one case covers the button in either
        // panel.
        case R.id.set_security_email_Confirm:
            this.dismiss();
            break;
        default:
            break;
        }
    }

    /**
     * Needs the layout to be set, so call it after the dialog has been shown at least once; before
     * that the lookup finds no view.
     */
    public void setDialogEmail(String email) {
        TextView textView = (TextView) findViewById(R.id.tv_locker_dialog_email);
        textView.setText(email);
    }



    public void showStatus(int stat) {
        findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_locker_email_send_success).setVisibility(View.GONE);
        // The branches compare against the current static values, so an unrecognised state leaves
        // every panel hidden.
        if (stat == STATE_FAIL) {
            findViewById(R.id.layout_locker_email_send_fail).setVisibility(View.VISIBLE);
        } else if (stat == STATE_PROGRESS) {
            findViewById(R.id.layout_locker_email_send_progress).setVisibility(View.VISIBLE);
        } else if (stat == STATE_SUCCESS) {
            findViewById(R.id.layout_locker_email_send_success).setVisibility(View.VISIBLE);
        }

    }
    @Override
    public void onBackPressed() {
        // Back dismisses in any state, including while progress is showing.
        this.dismiss();
    }
}
