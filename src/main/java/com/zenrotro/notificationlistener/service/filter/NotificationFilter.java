/*
 * A common test applied to a notification, to one of its actions or to an integer code. Each
 * implementation answers true on a match.
 */
package com.zenrotro.notificationlistener.service.filter;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

public interface NotificationFilter
{
    public boolean matches(StatusBarNotification notification);
    public boolean matchesAction(Notification.Action action);
    public boolean matchesCode(Integer code);
}
