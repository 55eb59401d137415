/*
 * Finds the package whose usage was most recent within the last minute, using usage statistics,
 * and reads that app's dark primary color from its theme. A separate static check reports whether
 * this app holds the usage-stats app op. The color lookup tries the launch activity's theme first
 * and then the application theme. Any failure along the way yields null.
 */
package com.zenrotro.notificationlistener.service.ticker;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class UsageAppResolver {
    private Context context;

    public UsageAppResolver(Context context) {
        this.context = context;
    }

    private String findMostRecentPackage() {
        String recentPkgName = null;
        // Any exception returns null instead of a package name, including a missing
        // UsageStatsManager.
        try {
            final long ts = System.currentTimeMillis();
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            // The window is ts minus 100 * 600 = 60,000 ms, so only apps used in the last minute
            // count.
            List<UsageStats> usageStats = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - (100 * 600), ts);

            if (usageStats != null && usageStats.size() != 0) {
                // Sorting descending by last-used time puts the newest entry at index 0. For
                // example, times 5 and 9 sort as 9 then 5.
                Collections.sort(usageStats, new Comparator<UsageStats>() {
                    @Override
                    public int compare(UsageStats left, UsageStats right) {
                        return left.getLastTimeUsed() > right.getLastTimeUsed() ? -1 : (left.getLastTimeUsed() == right.getLastTimeUsed() ? 0 : 1);
                    }
                });
                recentPkgName = usageStats.get(0).getPackageName();
            }
        } catch (Exception ignored) {}

        return recentPkgName;
    }

    public Integer getPrimaryDarkColor() {
        String pkg = findMostRecentPackage();
        if (pkg == null) return null;
        int color;

        try {
            PackageManager manager = context.getPackageManager();
            Resources resources = context.getPackageManager().getResourcesForApplication(pkg);
            // Index 0 is the app's own colorPrimaryDark attribute, which is 0 when getIdentifier
            // finds none. Index 1 is the platform attribute.
            int[] attrs = new int[]{
                    resources.getIdentifier("colorPrimaryDark", "attr", pkg),
                    android.R.attr.colorPrimaryDark
            };
            Resources.Theme theme = resources.newTheme();
            // A package without a launch intent throws here, and the catch then returns null.
            theme.applyStyle(manager.getActivityInfo(manager.getLaunchIntentForPackage(pkg).getComponent(), 0).theme, false);
            TypedArray a = theme.obtainStyledAttributes(attrs);
            try {
                // Nested defaults: the app attribute, else the platform attribute, else black.
                color = a.getColor(0, a.getColor(1, Color.BLACK));
            } finally {
                a.recycle();
            }

            // Black counts as "not found", so a theme whose color really is black also falls
            // through to the application theme.
            if (color == Color.BLACK) {
                theme = resources.newTheme();
                theme.applyStyle(manager.getApplicationInfo(pkg, 0).theme, false);
                a = theme.obtainStyledAttributes(attrs);
                try {
                    color = a.getColor(0, a.getColor(1, Color.BLACK));
                } finally {
                    a.recycle();
                }
            }
        } catch (Exception ignored) {
            return null;
        }

        return color;
    }

    /**
     * The result is true only for MODE_ALLOWED. Any other mode, or this package not being found,
     * gives false.
     */
    public static boolean hasUsageStatsPermission(Context context) {
        boolean status;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, appInfo.uid, appInfo.packageName);
            status = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            status = false;
        }

        return status;
    }
}
