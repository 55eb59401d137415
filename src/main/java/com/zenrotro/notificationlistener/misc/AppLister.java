/*
 * Lists installed applications through the PackageManager, optionally keeping only those an
 * ApplicationFilter accepts. When the direct query throws, both methods fall back to running the
 * shell command that lists packages. Each output line is reduced to the text after its first
 * colon, and that package name is resolved back to an ApplicationInfo. If the fallback fails at
 * any point, the entries gathered so far are returned, so callers get a possibly partial or empty
 * list rather than an exception.
 */
package com.zenrotro.notificationlistener.misc;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppLister {

    /**
     * Decides per entry: returning true keeps that ApplicationInfo in the result.
     */
    public interface ApplicationFilter {
        boolean accept(final ApplicationInfo appInfo);
    }

    public static List<ApplicationInfo> listApplications(final PackageManager pm) {
        try {
            return pm.getInstalledApplications(0);
        } catch (final Exception ex) {
            // fall back to the package list of the shell
            final List<ApplicationInfo> apps = new ArrayList<>();
            BufferedReader reader = null;
            try {
                // Lines have the form package:a.b, where indexOf(':') is 7 and substring(8) yields
                // a.b; a line with no colon gives index -1 + 1 = 0, so the whole line is used.
                final Process process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // A name the PackageManager cannot resolve throws here, which ends the loop
                    // and returns the entries collected so far from the catch below.
                    final PackageInfo info = pm.getPackageInfo(line.substring(line.indexOf(':') + 1), 0);
                    if (info.applicationInfo != null) {
                        apps.add(info.applicationInfo);
                    }
                }
                // Waits for the shell process to exit only after its output has been read to the
                // end.
                process.waitFor();
                return apps;
            } catch (final Exception e) {
                return apps;
            } finally {
                // The reader is closed on every path, including the early return from the catch.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * An exception thrown by filter.accept in the first pass is caught like a query failure and
     * triggers the shell fallback. A null filter therefore ends with an empty list, unless no
     * applications are installed.
     */
    public static List<ApplicationInfo> listFilteredApplications(final PackageManager pm, final ApplicationFilter filter) {
        try {
            final List<ApplicationInfo> apps = new ArrayList<>();
            for (final ApplicationInfo info : pm.getInstalledApplications(0)) {
                if (filter.accept(info)) {
                    apps.add(info);
                }
            }
            return apps;
        } catch (final Exception ex) {
            // fall back to the package list of the shell
            final List<ApplicationInfo> apps = new ArrayList<>();
            BufferedReader reader = null;
            try {
                final Process process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    final PackageInfo info = pm.getPackageInfo(line.substring(line.indexOf(':') + 1), 0);
                    // Entries whose PackageInfo has no applicationInfo are skipped before the
                    // filter sees them.
                    if (info.applicationInfo != null && filter.accept(info.applicationInfo)) {
                        apps.add(info.applicationInfo);
                    }
                }
                process.waitFor();
                return apps;
            } catch (final Exception e) {
                return apps;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
