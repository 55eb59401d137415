/*
 * Lists the request kinds a bundle can carry; builders store ordinal(), so reordering constants
 * changes stored values.
 */
package app.notification.bundle;

/**
 * Operations of bundle
 */
public enum Operation {
    NOTIFICATION_INTERCEPT,
    @Deprecated TOAST_INTERCEPT,
    DELETE_NOTIFICATION,
    GESTURES,
    AUTO_REPLY,
    PERFORM_QUERY,
    SHOW_TICKER,
    POST_NOTIFICATION,
    RECEIVE_ACTION,
    SNOOZE_NOTIFICATION,
    QUERY_CHANNELS,
    MODIFY_CHANNEL
}
