/*
 * Checks that an auto-reply request bundle carries the fields its version and reply type demand,
 * and builds such bundles. verify branches on the stored version code: from 57 up, the
 * AUTO_REPLY_TYPE value decides whether KEY and REPLY are needed, and below 57 both are always
 * required. Both factory methods stamp version 118 and the AUTO_REPLY ordinal, so their output
 * takes the newer branch.
 */
package app.notification.bundle;

import android.os.Bundle;
import android.util.Log;

/**
 * Autoreply Verifier
 *
 * verify the bundle if contains the mandatory fields in order to execute autoreply
 */
public class AutoReplyVerifier implements RequestVerifier {

    @Override
    public boolean verify(Bundle bundle) {
        if(bundle==null) return false;
        // Bundle.getInt returns 0 when the key is absent, so a bundle with no version code takes
        // the older branch and must hold KEY and REPLY.
        int version = bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE");
        if(version >= 57) {
            if(!bundle.containsKey("com.zenrotro.notificationlistener.extra.AUTO_REPLY_TYPE")){
                Log.e("NotificationListener", "Autoreply: don't contain the values");
                return false;
            }
            // Only type 0 (text) needs KEY and REPLY; any other type, such as 1 from
            // newAudioOnlyReply, passes here with the type key alone.
            if(bundle.getInt("com.zenrotro.notificationlistener.extra.AUTO_REPLY_TYPE") == 0 &&
                    (!bundle.containsKey("com.zenrotro.notificationlistener.extra.KEY") ||
                            !bundle.containsKey("com.zenrotro.notificationlistener.extra.REPLY"))){
                Log.e("NotificationListener", "Autoreply: don't contain the values");
                return false;
            }
        } else {
            if(!bundle.containsKey("com.zenrotro.notificationlistener.extra.KEY") ||
                    !bundle.containsKey("com.zenrotro.notificationlistener.extra.REPLY")){
                Log.e("NotificationListener", "Autoreply: don't contain the values");
                return false;
            }
        }
        // The count includes the version and operation keys: newTextReply yields 5 keys and
        // newAudioOnlyReply 4, both inside the allowed 3 to 6.
        if(bundle.keySet().size()<3 || bundle.keySet().size()>6) {
            Log.e("NotificationListener", "Autoreply: don't contain the right number of values " + bundle.keySet().size());
            return false;
        }
        return true;
    }

    @Override
    public Operation getOperation() {
        return Operation.AUTO_REPLY;
    }

    public static Bundle newTextReply(String key, String reply) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
        bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.AUTO_REPLY.ordinal());
        bundle.putString("com.zenrotro.notificationlistener.extra.KEY", key);
        bundle.putString("com.zenrotro.notificationlistener.extra.REPLY", reply);
        // reply type 0: text reply
        bundle.putInt("com.zenrotro.notificationlistener.extra.AUTO_REPLY_TYPE", 0);
        return bundle;
    }

    /**
     * Writes no KEY or REPLY, so its bundle passes verify only because its reply type is 1.
     */
    public static Bundle newAudioOnlyReply(boolean onlyAudio) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", 118);
        bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.AUTO_REPLY.ordinal());
        bundle.putBoolean("com.zenrotro.notificationlistener.extra.ONLY_AUDIO", onlyAudio);
        // reply type 1: audio only
        bundle.putInt("com.zenrotro.notificationlistener.extra.AUTO_REPLY_TYPE", 1);
        return bundle;
    }
}
