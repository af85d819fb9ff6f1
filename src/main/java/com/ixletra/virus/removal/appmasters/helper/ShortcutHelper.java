/*
 * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen shortcut that
 * starts an activity in this app's package, after first recording in AppPreferences that a
 * shortcut was requested.
 */
package com.ixletra.virus.removal.appmasters.helper;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;
import com.ixletra.virus.removal.appmasters.manager.AppPreferences;

public class ShortcutHelper {
	public static void createShortcut(String title, String activityClass, int iconId, String parentType) {
		// The flag is written before anything else, so it stays set even if a later step throws.
		AppPreferences.setBoolean("shortcut_create", true);
		// Create shortcut
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// Shortcut name
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		// Shortcut not rebuild
		shortcutIntent.putExtra("duplicate", false);
		ComponentName comp = new ComponentName(ApplicationEx.getInstance().getPackageName(), activityClass);
		Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		// Set starter intent
		if (!StringUtils.isEmpty(parentType))
			intent.putExtra("parent_type", parentType);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		// Shortcut icon
		BitmapDrawable icon = (BitmapDrawable) ResourceUtils.getDrawable(iconId);
		// The drawable must be a BitmapDrawable; any other type makes the cast above throw, and
		// then no broadcast is sent.
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon.getBitmap());
		ApplicationEx.getInstance().sendBroadcast(shortcutIntent);
	}
}
