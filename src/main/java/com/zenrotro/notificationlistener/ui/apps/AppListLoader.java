/*
 * Builds, on a loader's background thread, a list of installed applications as NotificationKey
 * entries holding an icon resource, a label and the package name, sorted for display. The field
 * apps caches the last delivered list: onStartLoading hands it straight back and reloads only when
 * content changed or nothing is cached, while onReset drops it. showAll chooses between every
 * listed application and only those with a launch intent and a nonzero icon.
 */
package com.zenrotro.notificationlistener.ui.apps;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.notification.NotificationKey;

import com.zenrotro.notificationlistener.misc.AppLister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppListLoader extends AsyncTaskLoader<List<NotificationKey>> {

    private List<NotificationKey> apps;
    private boolean showAll;

    public AppListLoader(Context context) {
        super(context);
        showAll = false;
    }

    public AppListLoader(Context context, boolean showAll) {
        super(context);
        this.showAll = showAll;
    }

    @Override
    public void deliverResult(List<NotificationKey> result) {
        // A result that arrives after reset is dropped and not cached.
        if (isReset()) {
            return;
        }
        // Cached even while stopped, so the next start can deliver it without loading again.
        apps = result;

        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
        if (apps != null) {
            apps =null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (apps != null) {
            deliverResult(apps);
        }
        // takeContentChanged also clears the pending-change flag, so one change causes only one
        // reload.
        if (takeContentChanged() || apps == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public List<NotificationKey> loadInBackground() {
        PackageManager packageManager = getContext().getPackageManager();

        // This local shadows the field of the same name; the cached list is untouched here.
        List<ApplicationInfo> apps ;
        if (showAll) {
            apps = AppLister.listApplications(packageManager);
        } else{
            apps = AppLister.listFilteredApplications(packageManager, new AppLister.ApplicationFilter() {
                @Override
                public boolean accept(ApplicationInfo info) {
                    // Keeps only apps that can be launched and have an icon resource, since an
                    // icon id of 0 means none.
                    return packageManager.getLaunchIntentForPackage(info.packageName) !=null && info.icon!=0;
                }
            });
        }


        List<NotificationKey> result = new ArrayList<>();
        //convert app info to notificationKey
        for (ApplicationInfo app : apps ) {
            NotificationKey nk= new NotificationKey();
            nk.setIconRes(app.icon);
            nk.setLabel(packageManager.getApplicationLabel(app));
            nk.setKey(app.packageName);
            result.add(nk);
        }

        // Sorting is by label, ignoring case as the pickers' binary searches do, so "alpha" comes
        // before "Zoo"; a null label would throw here.
        Collections.sort(result, new Comparator<NotificationKey>() {
            @Override
            public int compare(NotificationKey lhs, NotificationKey rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });

        return result;
    }
}
