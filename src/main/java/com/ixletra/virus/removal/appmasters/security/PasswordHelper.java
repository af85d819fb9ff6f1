package com.ixletra.virus.removal.appmasters.security;

import android.content.Context;

import com.ixletra.virus.removal.appmasters.password.PasswordViewController;

public class PasswordHelper {

    /** True once an app lock password or pattern is set. */
    public static boolean isPasswordStored(Context context) {
        return PasswordViewController.isPasswordStored(context);
    }
}
