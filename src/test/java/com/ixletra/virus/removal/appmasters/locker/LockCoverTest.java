/*
 * Runs the app lock from the locker page to the cover. With the work service started and the home
 * screen in front, it opens the locker page from the drawer, types the PIN 1234 twice and locks
 * the messaging app from its row. Bringing that app forward must show the cover, and back must
 * send the user home and detach it. A wrong PIN keeps the cover and logs one illegal access, while
 * the right PIN removes it and stores the unlock time.
 */
package com.ixletra.virus.removal.appmasters.locker;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.ixletra.virus.removal.appmasters.R;
import com.ixletra.virus.removal.appmasters.activity.ChildLockerActivity;
import com.ixletra.virus.removal.appmasters.model.dao.IllegalAccessDao;
import com.ixletra.virus.removal.appmasters.model.pojo.IllegalAccessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.ixletra.virus.removal.appmasters.locker.Locker.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The foreground monitor and the cover over a locked app, from the work service's start. Only one
 * test here: the cover is a singleton that keeps the Application it was made with.
 */
@RunWith(RobolectricTestRunner.class)
public class LockCoverTest {

    @Test
    public void pinSetAfterTheServiceStartedGuardsTheLockedApp() throws Exception {
        installApps();
        startWorkService();
        foreground(HOME);
        ChildLockerActivity locker = openFromDrawer();
        View root = locker.getWindow().getDecorView();
        typePin(root, "1234");
        typePin(root, "1234");
        waitForList(locker);
        row(root, "whatsapp").findViewById(R.id.addBtn).performClick();

        foreground(WHATSAPP);
        waitFor(() -> cover() != null && texts(cover(), R.id.tv_app_name).contains("WhatsApp"));
        View cover = cover();

        cover.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(locker.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        foreground(HOME);
        // The cover goes away only once home is in front, and comes back when the locked app
        // returns.
        waitFor(() -> !cover.isAttachedToWindow());
        foreground(WHATSAPP);
        waitFor(cover::isAttachedToWindow);

        // 1243 differs from the set PIN 1234 only in the order of its last two digits.
        typePin(cover, "1243");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        waitFor(() -> IllegalAccessDao.getIllegalAccessInfoList().size() == 1);
        List<IllegalAccessInfo> records = IllegalAccessDao.getIllegalAccessInfoList();
        assertEquals(WHATSAPP, records.get(0).packageName);
        assertTrue(cover.isAttachedToWindow());

        long before = System.currentTimeMillis();
        typePin(cover, "1234");
        assertTrue(!cover.isAttachedToWindow());
        String key = app().getString(R.string.pref_key_powerclean_unlocktime);
        // The unlock time is stored under the resource key in the locker preferences, at or after
        // the time taken just before the right PIN was typed.
        assertTrue(app().getSharedPreferences("locker", 0).getLong(key, 0) >= before);
    }


}
