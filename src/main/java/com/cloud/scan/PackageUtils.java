/*
 * Looks up an installed package through PackageManager and tests whether it carries the system
 * flag.
 */
package com.cloud.scan;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
	public static PackageInfo getPackageInfo (Context context,String pkgName) {
		 PackageInfo info = null;
		 PackageManager pm = context.getPackageManager();
		// Permissions and metadata are requested too; a package that is not installed yields null
		// instead of an exception.
		try {
			info = pm.getPackageInfo(pkgName, 
			PackageManager.GET_PERMISSIONS 
			| PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		return info;
	}
	
	public static boolean isSystemPackage(Context context, String pkgName) {
		PackageInfo info = PackageUtils.getPackageInfo(context, pkgName);
		// A null lookup result counts as not a system package.
		return ((info != null) && ((info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0));
	}
}
