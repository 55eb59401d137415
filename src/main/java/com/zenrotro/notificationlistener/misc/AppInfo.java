/*
 * Reads the app's own PackageInfo to get its version code and version name. A
 * NameNotFoundException is rethrown as an unchecked IllegalStateException, so callers need no
 * catch.
 */
package com.zenrotro.notificationlistener.misc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of the app itself.
 */
public final class AppInfo {

    public static int getVersionCode(Context context) {
        return getInfo(context).versionCode;
    }

    public static String getVersion(Context context) {
        return getInfo(context).versionName;
    }

    private static PackageInfo getInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
