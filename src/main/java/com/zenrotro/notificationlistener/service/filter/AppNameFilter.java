/*
 * Decides whether a notification comes from an app whose visible label fits a case-insensitive
 * glob pattern. matches gets the label from NotificationService.getAppLabel and keeps it in a
 * per-instance cache keyed by package name. It then builds a regex from the pattern and tests the
 * whole label. The action and code checks always answer false.
 */
package com.zenrotro.notificationlistener.service.filter;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.zenrotro.notificationlistener.service.NotificationService;

import java.util.HashMap;
import java.util.regex.Pattern;

public class AppNameFilter implements NotificationFilter
{
    private String pattern;
    private Context context;
    /**
     * Maps package name to label. Only non-null labels are stored, so a package whose lookup
     * returned null is looked up again on every call.
     */
    private HashMap<String, String> labelCache;

    public AppNameFilter(String pattern, Context ctx)
    {
        this.labelCache = new HashMap<>();
        this.pattern = pattern;
        this.context = ctx;
    }

    @Override
    public boolean matches(StatusBarNotification notification)
    {
        // A null pattern never matches anything.
        if (this.pattern == null)
            return false;

        String label = labelCache.get(notification.getPackageName());
        if (label == null)
        {
            label = NotificationService.getAppLabel(this.context, notification.getPackageName());
            if (label != null)
            {
                labelCache.put(notification.getPackageName(), label);
            }
            else
            {
                return false;
            }
        }

        // Only * and ? become wildcards; every other character matches itself, so "a.b" does not
        // match "axb".
        String regex = "(?i:" + Pattern.quote(this.pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + ")";
        return label.matches(regex);
    }

    @Override
    public boolean matchesAction(Notification.Action action)
    {
        return false;
    }

    @Override
    public boolean matchesCode(Integer code)
    {
        return false;
    }
}
