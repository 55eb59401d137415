/*
 * Application subclass whose onCreate only delegates to the framework, adding no startup work.
 */
package com.zenrotro.notificationlistener.misc;

import android.app.Application;

public final class PluginApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
