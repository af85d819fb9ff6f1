package com.ixletra.virus.removal.appmasters.lock;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

import thirdparty.locker.util.PrefsEditor;

/**
 * The time of the last unlock on the app lock cover (pref_key_powerclean_unlocktime, written by
 * AppLockCoverView).
 */
public class UnlockHelper {

    /** Forgets the last unlock, so a locked app asks again. */
    public static void resetUnLockTime() {
        new PrefsEditor(ApplicationEx.getInstance()).put(R.string.pref_key_powerclean_unlocktime, 0L).apply();
    }
}
