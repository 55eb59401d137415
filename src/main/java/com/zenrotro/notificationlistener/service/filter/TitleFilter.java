/*
 * Matches a notification whose EXTRA_TITLE fully fits a case-insensitive glob pattern. Actions and
 * codes never match.
 */
package com.zenrotro.notificationlistener.service.filter;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.util.regex.Pattern;

public class TitleFilter implements NotificationFilter
{
    private String pattern;

    public TitleFilter(String pattern)
    {
        this.pattern = pattern;
    }

    @Override
    public boolean matches(StatusBarNotification notification)
    {
        Notification n = notification.getNotification();
        // A missing pattern, notification, extras or title each give no match rather than an
        // error.
        if (this.pattern == null || n == null || n.extras == null)
            return false;

        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        if (title == null)
            return false;

        // Only * and ? are wildcards; every other character matches itself.
        String regex = Pattern.quote(this.pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");
        // For example, the pattern "new*" matches the title "New message", while "message" alone
        // does not, because matches needs the whole title.
        return title.toString().matches("(?i:" + regex + ")");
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
