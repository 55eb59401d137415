/*
 * Turns a numeric cancel criteria into the notification filter for a key. Any value without its
 * own case, including 1, falls through to KeyValueFilter. Only AppNameFilter is given the context.
 */
package com.zenrotro.notificationlistener.service.filter;

import android.content.Context;

/**
 * The filter for a cancel criteria: 1 key, 2 title, 3 app, 4 text, 5 custom id.
 */
public final class ByCriteria {

    public static NotificationFilter create(Context context, String key, int criteria) {
        switch (criteria) {
            case 2:
                return new TitleFilter(key);
            case 3:
                return new AppNameFilter(key, context);
            case 4:
                return new TextFilter(key);
            case 5:
                return new CustomTagFilter(key);
            default:
                return new KeyValueFilter(key);
        }
    }
}
