package com.ixletra.virus.removal.appmasters.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sizes of the main page cards, and the apps suggested for the app locker.
 */
public class DimenConst {
    /** Height of the clear strip at the top of a page's cards: the 260dp header above them. */
    public static final int stubHeight = ScreenUtils.dp2Px(260);
    /** Least height of the card column: the screen below the 56dp title bar. */
    public static final int cardMinHeight = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(56);

    /** Messaging, social, mail, photo and store apps worth locking. */
    public static final Set<String> SUGGESTED_LOCK_PACKAGES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "com.whatsapp",
            "com.facebook.katana",
            "com.facebook.orca",
            "com.instagram.android",
            "com.snapchat.android",
            "com.twitter.android",
            "org.telegram.messenger",
            "com.viber.voip",
            "jp.naver.line.android",
            "com.kakao.talk",
            "com.tencent.mm",
            "com.skype.raider",
            "com.google.android.gm",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.android.contacts",
            "com.google.android.contacts",
            "com.google.android.apps.photos",
            "com.android.gallery3d",
            "com.android.vending")));
}
