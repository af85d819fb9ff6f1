package com.ixletra.virus.removal.appmasters.activity;

import android.os.Bundle;
import android.view.View;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.view.dialogs.LockerEmailDialog;

/**
 * The app locker's menu. "Change password" returns result 1, on which ChildLockerActivity opens
 * the password panel; "recovery e-mail" sets the address the forgotten password is sent to.
 */
public class ChildLockerMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_locker_menu);
        setPageTitle(R.string.settings);

        bindClick(R.id.tv_change_password, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1);
                finish();
            }
        });
        bindClick(R.id.tv_recovery_email, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LockerEmailDialog(ChildLockerMenuActivity.this).show();
            }
        });
    }
}
