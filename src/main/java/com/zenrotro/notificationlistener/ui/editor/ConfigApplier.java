/*
 * Implemented by editor pages that write their current input into a notification bundle.
 */
package com.zenrotro.notificationlistener.ui.editor;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

public interface ConfigApplier {
    void applyTo(NotificationBundle data);
}
