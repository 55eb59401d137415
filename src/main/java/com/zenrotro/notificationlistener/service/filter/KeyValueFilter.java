/*
 * Matches a notification by comparing the stored key with the key NotificationService computes for
 * it. The optional value picks an action by its title or is tested against a numeric code.
 */
package com.zenrotro.notificationlistener.service.filter;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import com.zenrotro.notificationlistener.service.NotificationService;

public class KeyValueFilter implements NotificationFilter
{
    private String key;
    private String value;

    public KeyValueFilter(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public KeyValueFilter(String key)
    {
        this.key = key;
        this.value = null;
    }

    @Override
    public boolean matches(StatusBarNotification notification)
    {
        return notification != null && this.key.equals(NotificationService.getNotificationKey(notification));
    }

    @Override
    public boolean matchesAction(Notification.Action action)
    {
        // Titles are compared ignoring case. With the one-argument constructor, value stays null
        // and no action matches.
        return action != null && this.value != null && action.title.toString().equalsIgnoreCase(this.value);
    }

    @Override
    public boolean matchesCode(Integer code)
    {
        Integer res = null;
        try
        {
            // A null or non-numeric value makes parseInt throw NumberFormatException, so no code
            // matches. A null code never equals the parsed value.
            res = Integer.parseInt(this.value);
        } catch (NumberFormatException ignored) { return false; }

        return res.equals(code);
    }
}
