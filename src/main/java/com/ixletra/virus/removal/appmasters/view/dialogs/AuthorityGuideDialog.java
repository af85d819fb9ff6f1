/*
 * Shows a guide dialog with a transparent window background and a custom window animation; it
 * closes when its confirm view is tapped or back is pressed, and it reports nothing back to the
 * caller.
 */
package com.ixletra.virus.removal.appmasters.view.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ixletra.virus.removal.appmasters.R;

public class AuthorityGuideDialog extends AlertDialog implements View.OnClickListener {
    public AuthorityGuideDialog(Context context) {
        super(context, R.style.Transparent);
        // The window is set up in the constructor, before onCreate inflates the layout, so the
        // transparent background lets the layout's own shape show through.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_setting_guide_authority);
        View confirm = findViewById(R.id.tv_confirm);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm view gets this listener, so any other id falls through with no action.
        switch (v.getId()) {
        case R.id.tv_confirm:
            dismiss();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }
}
