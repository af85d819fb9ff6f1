package com.ixletra.virus.removal.appmasters.helper;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.ixletra.virus.removal.appmasters.app.ApplicationEx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names, icons and flags of installed packages, and the system screens for one package. Icons are
 * cached until releaseIconCache().
 */
public class PackageUtils {
    private static final Map<String, Drawable.ConstantState> iconCache = new ConcurrentHashMap<>();

    private static PackageManager packageManager() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    private static ApplicationInfo applicationInfo(String packageName) {
        if (StringUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return packageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The app's label, or the package name for a package that is not installed. */
    public static String getNameByPackage(String packageName) {
        return getNameByPackage(packageName, packageName);
    }

    /** The app's label, or the fallback for a package that is not installed. */
    public static String getNameByPackage(String packageName, String fallback) {
        ApplicationInfo info = applicationInfo(packageName);
        return info == null ? fallback : packageManager().getApplicationLabel(info).toString();
    }

    /** The app's label; for a package that is not installed the package name, or "" without fallback. */
    public static String getNameByPackage(String packageName, boolean fallbackToPackageName) {
        return getNameByPackage(packageName, fallbackToPackageName ? packageName : "");
    }

    /** The app's icon, or the system's default icon for a package that is not installed. */
    public static Drawable getPackageIcon(String packageName) {
        return getPackageIcon(packageName, true);
    }

    /** The app's icon; for a package that is not installed the default icon, or null without it. */
    public static Drawable getPackageIcon(String packageName, boolean useDefault) {
        Drawable.ConstantState cached = packageName == null ? null : iconCache.get(packageName);
        if (cached != null) {
            return cached.newDrawable();
        }
        ApplicationInfo info = applicationInfo(packageName);
        if (info == null) {
            return useDefault ? ResourceUtils.getDefaultIcon() : null;
        }
        Drawable icon = packageManager().getApplicationIcon(info);
        if (icon.getConstantState() != null) {
            iconCache.put(packageName, icon.getConstantState());
        }
        return icon;
    }

    /** The app's icon (or the default icon) drawn into a bitmap. */
    public static Bitmap getPackageBitmapIcon(String packageName) {
        Drawable icon = getPackageIcon(packageName);
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return bitmap;
    }

    public static void releaseIconCache() {
        iconCache.clear();
    }

    public static boolean isSystemApp(String packageName) {
        ApplicationInfo info = applicationInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isAppInstalled(String packageName) {
        return applicationInfo(packageName) != null;
    }

    /** True when the app was force-stopped and has not been started since. */
    public static boolean isPackageStopped(String packageName) {
        ApplicationInfo info = applicationInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /** Opens the system's app info screen for the package. */
    public static void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }

    /** Asks the system to uninstall the package. */
    public static void showUninstallActivity(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationEx.getInstance().startActivity(intent);
    }
}
