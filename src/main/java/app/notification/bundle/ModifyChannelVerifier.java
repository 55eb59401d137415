/*
 * Checks that a modify-channel request bundle names a channel and an app, and assembles such
 * requests through a builder. The builder takes the channel id and app in its constructor and
 * collects optional string settings and a stream type through chained setters. build() then writes
 * them all into a new Bundle stamped with version 118 and the MODIFY_CHANNEL ordinal. The channel
 * keys are spelled notificationlistner while the version and operation keys use
 * notificationlistener, and verify looks up the notificationlistner spellings, so any new key must
 * match one of these strings exactly.
 */
package app.notification.bundle;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Modify Channel Verifier
 *
 * verify the bundle if contains the mandatory fields in order to modify a channel
 */
public class ModifyChannelVerifier implements RequestVerifier {

    @Override
    public boolean verify(Bundle bundle) {
        if(bundle==null) return false;
        // containsKey tests presence, not value. build() always puts ID and APP, so its output
        // passes this test even when the id or app passed to the constructor was null.
        if(!bundle.containsKey("com.zenrotro.notificationlistner.extra.ID") ||
                !bundle.containsKey("com.zenrotro.notificationlistner.extra.APP") ){
            Log.e("NotificationListener", "don't contain the values");
            return false;
        }
        if(bundle.keySet().size()<1 && bundle.keySet().size()>15) {
            Log.e("NotificationListener", "bundle don't contain the right number of values " + bundle.keySet().size());
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.MODIFY_CHANNEL;
    }

    /**
     * Mutable builder with no validation of its own; each setter returns this so calls can be
     * chained before build().
     */
    public static class ModifyChannelBuilder {
        private
        String app;
        private
        String channelId;
        private
        String channelName;
        private
        String description;
        private
        String importance;
        private
        String enableLight;
        private
        String lightColor;
        private
        String sound;
        private
        String badge;
        private
        String bypassDnd;
        private
        String vibrate;
        private
        String visibility;
        private
        String vibratePattern;
        /**
         * Unlike the string fields, this int has no unset state: if setStream is never called,
         * build() writes 0.
         */
        private int streamType;

        /**
         * The id and app are stored as given, without the empty check the setters apply.
         */
        public ModifyChannelBuilder(String id, String app) {
            this.app = app;
            this.channelId = id;
        }

        /**
         * Sets the value unconditionally, 0 included, whereas the string setters skip empty input.
         */
        public ModifyChannelBuilder setStream(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public ModifyChannelBuilder setBypassDnd(String bypassDnd) {
            // TextUtils.isEmpty is true for null and "", so such input leaves the earlier value in
            // place; calling setBypassDnd("x") then setBypassDnd("") keeps "x". The same rule
            // holds for every string setter below.
            if(!TextUtils.isEmpty(bypassDnd)) {
                this.bypassDnd = bypassDnd;
            }
            return this;
        }

        public ModifyChannelBuilder setDescription(String description) {
            if(!TextUtils.isEmpty(description)) {
                this.description = description;
            }
            return this;
        }

        public ModifyChannelBuilder setEnableLight(String enableLight) {
            if(!TextUtils.isEmpty(enableLight)) {
                this.enableLight = enableLight;
            }
            return this;
        }

        public ModifyChannelBuilder setImportance(String importance) {
            if(!TextUtils.isEmpty(importance)) {
                this.importance = importance;
            }
            return this;
        }

        public ModifyChannelBuilder setLightColor(String lightColor) {
            if(!TextUtils.isEmpty(lightColor)) {
                this.lightColor = lightColor;
            }
            return this;
        }
        public ModifyChannelBuilder setChannelName(String channelName) {
            if(!TextUtils.isEmpty(channelName)) {
                this.channelName = channelName;
            }
            return this;
        }
        public ModifyChannelBuilder setSound(String sound) {
            if(!TextUtils.isEmpty(sound)) {
                this.sound = sound;
            }
            return this;
        }

        public ModifyChannelBuilder setBadge(String badge) {
            if(!TextUtils.isEmpty(badge)) {
                this.badge = badge;
            }
            return this;
        }

        public ModifyChannelBuilder setVibrate(String vibrate) {
            if(!TextUtils.isEmpty(vibrate)) {
                this.vibrate = vibrate;
            }
            return this;
        }

        public ModifyChannelBuilder setVibratePattern(String vibratePattern) {
            if(!TextUtils.isEmpty(vibratePattern)) {
                this.vibratePattern = vibratePattern;
            }
            return this;
        }

        public ModifyChannelBuilder setVisibility(String visibility) {
            if(!TextUtils.isEmpty(visibility)) {
                this.visibility = visibility;
            }
            return this;
        }

        /**
         * Writes every key, whether set or not, so unset string fields are stored as null values
         * and the key count is the same on every call.
         */
        public Bundle build() {
            Bundle bundle = new Bundle();
            // These two keys use the notificationlistener spelling, unlike the channel keys below.
            bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
            bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.MODIFY_CHANNEL.ordinal());
            bundle.putString("com.zenrotro.notificationlistner.extra.APP", app);
            bundle.putString("com.zenrotro.notificationlistner.extra.ID", channelId);
            bundle.putString("com.zenrotro.notificationlistner.extra.NAME", channelName);
            bundle.putString("com.zenrotro.notificationlistner.extra.DESC", description);
            bundle.putString("com.zenrotro.notificationlistner.extra.IMPORTANCE", importance);
            bundle.putString("com.zenrotro.notificationlistner.extra.ENABLE_LIGHT", enableLight);
            bundle.putString("com.zenrotro.notificationlistner.extra.LIGHT", lightColor);
            bundle.putString("com.zenrotro.notificationlistner.extra.SOUND", sound);
            bundle.putString("com.zenrotro.notificationlistner.extra.BADGE", badge);
            bundle.putString("com.zenrotro.notificationlistner.extra.BYPASS_DND", bypassDnd);
            bundle.putString("com.zenrotro.notificationlistner.extra.VISIBILITY", visibility);
            bundle.putString("com.zenrotro.notificationlistner.extra.VIBRATE", vibrate);
            bundle.putString("com.zenrotro.notificationlistner.extra.VIBRATE_PATTERN", vibratePattern);
            // Written with putInt, so a reader must fetch it as an int; it is 0 if setStream was
            // never called.
            bundle.putInt("com.zenrotro.notificationlistner.extra.STREAM", streamType);
            return bundle;
        }
    }
}
