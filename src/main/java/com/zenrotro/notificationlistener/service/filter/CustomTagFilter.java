/*
 * Matches only notifications tagged "custom" whose id equals the hash code of the stored key, so
 * each key stands for exactly one id. Actions and codes never match.
 */
package com.zenrotro.notificationlistener.service.filter;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

public class CustomTagFilter implements NotificationFilter
{
    private String key;

    public CustomTagFilter(String key)
    {
        this.key = key;
    }


    @Override
    public boolean matches(StatusBarNotification notification)
    {
        // For example, key "ab" has hashCode 97*31+98 = 3105, so only a "custom"-tagged
        // notification with id 3105 matches.
        if (notification != null && "custom".equals(notification.getTag()))
            return notification.getId() == this.key.hashCode();
        else
            return false;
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
