/*
 * Tests a notification's body text fields against a case-insensitive glob pattern, where only *
 * and ? are wildcards. The fields are checked in a fixed order and the first full match wins. The
 * title is not examined, and actions and codes never match.
 */
package com.zenrotro.notificationlistener.service.filter;

import android.app.Notification;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.regex.Pattern;

public class TextFilter implements NotificationFilter
{
    private String pattern;

    public TextFilter(String pattern)
    {
        this.pattern = pattern;
    }

    @Override
    public boolean matches(StatusBarNotification notification)
    {
        Notification n = notification.getNotification();
        // A null pattern, a null notification or missing extras give no match.
        if (this.pattern == null || n == null || n.extras == null)
            return false;

        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence subText = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence bigText = null;
        // EXTRA_BIG_TEXT is read only on Lollipop and later; earlier devices skip that field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            bigText = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence infoText = n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
        CharSequence summaryText = n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence[] textLines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        // The pattern is quoted, and each wildcard closes and reopens the quote, so "a*b" becomes
        // \Qa\E.*\Qb\E inside a case-insensitive group. String.matches needs the whole field to
        // fit, not just part of it.
        String regex = "(?i:" + Pattern.quote(this.pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + ")";
        if (text != null && text.toString().matches(regex))
            return true;
        else if (subText != null && subText.toString().matches(regex))
            return true;
        else if (bigText != null && bigText.toString().matches(regex))
            return true;
        else if (infoText != null && infoText.toString().matches(regex))
            return true;
        else if (summaryText != null && summaryText.toString().matches(regex))
            return true;
        else if (textLines != null)
        {
            // Each line of the text-lines array is tried only after every single field has failed.
            for (CharSequence cs : textLines)
            {
                if (cs.toString().matches(regex))
                    return true;
            }
        }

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
