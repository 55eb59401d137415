/*
 * Carries the settings for posting a notification through a Bundle and checks that an incoming
 * bundle names a sub-action. NotificationBundle wraps one Bundle: setters store values under fixed
 * extra keys, and getters read them back with an empty string or false when absent. Two flags
 * track whether an ID and a serialized text are present, and isActionEnabled uses them to decide
 * whether the chosen sub-action can run. toBundle hands back either the full bundle or, for
 * sub-action 6, a reduced copy, and the class can travel through a Parcel, rebuilding its flags on
 * arrival.
 */
package app.notification.bundle;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zenrotro.notificationlistener.misc.AppInfo;

public class PostNotificationVerifier implements RequestVerifier {

	/**
	 * Returns false for null or for a bundle without the SUB_ACTION extra, logging the latter;
	 * payload keys in this file use the listner form of the prefix while the version and operation
	 * keys use listener, so a key copied from one family will not match the other.
	 */
	@Override
	public boolean verify(Bundle bundle) {
		if (bundle == null)
			return false;
		if (!bundle.containsKey("com.zenrotro.notificationlistner.extra.SUB_ACTION")) {
			Log.e("NotificationListener",
					"FireNotificationVerifier: don't contain the values");
			return false;
		}
		if (bundle.keySet().size() < 1 && bundle.keySet().size() > 58) {
			Log.e("NotificationListener",
					"FireNotificationVerifier: don't contain the right number of values "
							+ bundle.keySet().size());
			return false;
		}
		return true;
	}
	
    @Override
    public Operation getOperation() {
        return Operation.POST_NOTIFICATION;
    }

	/**
	 * Parcelable holder for one post-notification request; all state lives in the wrapped bundle
	 * apart from two presence flags, and the object is mutable, so setter calls change what later
	 * calls to toBundle or writeToParcel emit.
	 */
	public static class NotificationBundle implements Parcelable {
		/**
		 * Every getter and setter reads or writes this bundle directly; when built from an
		 * existing Bundle it is that same object, not a copy.
		 */
		private Bundle bundle;
		/**
		 * True while the ID extra is present; set by setId and by both restoring constructors, and
		 * read by isActionEnabled for sub-actions 1, 2 and 5.
		 */
		private boolean hasId;
		/**
		 * True while the serialized text extra is present; maintained the same way as hasId and
		 * read by isActionEnabled for sub-action 6.
		 */
		private boolean hasDeserializeText;

		/**
		 * Starts with only the version code and operation ordinal, so verify rejects the result
		 * until setSubAction has stored a SUB_ACTION value.
		 */
		public NotificationBundle(Context context) {
		    bundle = new Bundle();
            bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
            bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.POST_NOTIFICATION.ordinal());
		}

		/**
		 * Boolean setters always store the value, so passing false writes false rather than
		 * removing the key; the matching getters return false both for a stored false and for an
		 * absent key.
		 */
		public void setAlertOnce(boolean b) {
			bundle.putBoolean("com.zenrotro.notificationlistner.extra.ALERT_ONCE", b);
		}

		public boolean getAlertOnce() {
			return bundle.getBoolean("com.zenrotro.notificationlistner.extra.ALERT_ONCE");
		}

		/**
		 * Like the other string setters, a null or empty value removes the key instead of storing
		 * an empty string, so the getter then falls back to its empty default.
		 */
		public void setCloneKey(String s) {
		    if (!TextUtils.isEmpty(s)) {
	            bundle.putString("com.zenrotro.notificationlistner.extra.CLONE_KEY", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.CLONE_KEY");
		}

		/**
		 * Any int is stored; isActionEnabled recognises 1, 2, 3, 5 and 6, and 6 also makes
		 * toBundle emit a reduced bundle.
		 */
		public void setSubAction(int a) {
			bundle.putInt("com.zenrotro.notificationlistner.extra.SUB_ACTION", a);
		}

		public boolean getChronometer() {
			return bundle.getBoolean("com.zenrotro.notificationlistner.extra.CHRONOMETER");
		}

		public void setHtml(boolean b) {
			bundle.putBoolean("com.zenrotro.notificationlistner.extra.HTML", b);
		}

		/**
		 * Keeps hasId matching the key: a non-empty ID sets both, while an empty or null ID clears
		 * both the flag and the key.
		 */
		public void setId(String id) {
            if (!TextUtils.isEmpty(id)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.ID", id);
                hasId = true;
            } else {
                hasId = false;
                bundle.remove("com.zenrotro.notificationlistner.extra.ID");
            }
		}

        public void setLocalOnly(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.LOCAL_ONLY", b);
		}
		
		public boolean getCountDown() {
			return bundle.getBoolean("com.zenrotro.notificationlistner.extra.COUNT_DOWN");
		}

		/**
		 * Returns an empty string when no serialized text is stored, which is also what follows
		 * setDeserializeText being given an empty value.
		 */
		public String getDeserializeText() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT", "");
		}
		
		public void setLedOn(String s) {
		    if (!TextUtils.isEmpty(s)) {
              bundle.putString("com.zenrotro.notificationlistner.extra.LED_ON", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.LED_ON");
		}

		public void setLines(String s) {
            if (!TextUtils.isEmpty(s)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.LINES", s);
		    } else
			bundle.remove("com.zenrotro.notificationlistner.extra.LINES");
		}
		
		public boolean getHtml() {
			return bundle.getBoolean("com.zenrotro.notificationlistner.extra.HTML");
		}
		
		/**
		 * Since setId never stores an empty ID, an empty result here means no ID was set through
		 * it.
		 */
		public String getId() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.ID", "");
		}

		public void setPriority(String p) {
		    if (!TextUtils.isEmpty(p)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.PRIORITY", p);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.PRIORITY");
		}

		public String getLargeIcon() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.LARGE_ICON", "");
		}

		/**
		 * LED colour and on and off durations are all kept as strings, stored as given and
		 * returned empty when unset.
		 */
		public String getLedColor() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.LED_COLOR", "");
		}

		public String getLedOff() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.LED_OFF", "");
		}
		
		public String getLedOn() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.LED_ON", "");
		}

		public String getLines() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.LINES", "");
		}

		public void setSound(String s) {
		    if (!TextUtils.isEmpty(s)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.SOUND", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.SOUND");
		}

		public void setSubtext(String s) {
		    if (!TextUtils.isEmpty(s)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.SUBTEXT", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.SUBTEXT");
		}
		public void setSummaryText(String s) {
		    if (!TextUtils.isEmpty(s)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.SUMMARY_TEXT", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.SUMMARY_TEXT");
		}

		/**
		 * Reports no special contents such as file descriptors, so no flag bits are set.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Only the bundle is written and flags is unused; the two presence flags travel
			// implicitly through the keys they mirror.
			dest.writeBundle(bundle);

		}

		public void setText(String s) {
		    if (!TextUtils.isEmpty(s)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.TEXT", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.TEXT");
		}

		public void setTicker(String s) {
		    if (!TextUtils.isEmpty(s)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.TICKER", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.TICKER");
		}

		public String getPriority() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.PRIORITY", "");
		}

		/**
		 * Parcel entry point: newArray sizes typed arrays and createFromParcel delegates to the
		 * protected Parcel constructor, which needs no Context because version and operation are
		 * read back with the rest of the bundle.
		 */
		public static final Parcelable.Creator<NotificationBundle> CREATOR = new Creator<PostNotificationVerifier.NotificationBundle>() {

			@Override
			public NotificationBundle[] newArray(int size) {
				return new NotificationBundle[size];
			}

			@Override
			public NotificationBundle createFromParcel(Parcel source) {
				return new NotificationBundle(source);
			}
		};

		public void setIconBackColor(String s) {
		    if (!TextUtils.isEmpty(s)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.ICON_BCK_COLOR", s);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.ICON_BCK_COLOR");
		}

		public void setAutoClear(boolean b) {
			bundle.putBoolean("com.zenrotro.notificationlistner.extra.AUTO_CLEAR", b);
		}

        /**
         * Mirrors setId for the serialized text, keeping hasDeserializeText matching the key that
         * toBundle copies for sub-action 6.
         */
        public void setDeserializeText(String s) {
            if (!TextUtils.isEmpty(s)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT", s);
                hasDeserializeText = true;
            } else {
                hasDeserializeText = false;                
                bundle.remove("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT");
            }
        }
        public void setCountDown(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.COUNT_DOWN", b);
        }

        public void setGroupKey(String s) {
            if (!TextUtils.isEmpty(s)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.GROUP_KEY", s);
            } else
                bundle.remove("com.zenrotro.notificationlistner.extra.GROUP_KEY");
        }
        public boolean getColorized() {
            return bundle.getBoolean("com.zenrotro.notificationlistner.extra.COLORIZED");
        }
        public void setMediaStyle(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.MEDIA_STYLE", b);
        }
        public void setPersistent(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.PERSISTENT", b);
        }
        public void setNumber(String s) {
            if (!TextUtils.isEmpty(s)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.NUMBER", s);
            } else
                bundle.remove("com.zenrotro.notificationlistner.extra.NUMBER");
        }

        public void setPicture(String f) {
            if (!TextUtils.isEmpty(f)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.PICTURE", f);
            } else
                bundle.remove("com.zenrotro.notificationlistner.extra.PICTURE");
        }
        /**
         * Progress values are stored as strings without parsing or range checks; an empty value
         * removes the key, and getProgressCurr then returns an empty string.
         */
        public void setProgressCurr(String p) {
		    if (!TextUtils.isEmpty(p)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.PROGRESS_CURR", p);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.PROGRESS_CURR");
		}
        public void setProgressMax(String p) {
		    if (!TextUtils.isEmpty(p)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.PROGRESS_MAX", p);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.PROGRESS_MAX");
		}
        public void setReplyChoices(String c) {
		    if (!TextUtils.isEmpty(c)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.REPLY_CHOICES", c);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.REPLY_CHOICES");
		}
        public void setReplyLabel(String c) {
		    if (!TextUtils.isEmpty(c)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.REPLY_LABEL", c);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.REPLY_LABEL");
		}
        public void setSmallIcon(String c) {
		    if (!TextUtils.isEmpty(c)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.SMALL_ICON", c);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.SMALL_ICON");
		}
		/**
		 * The time is kept as the given string; nothing here checks that it is a number of
		 * milliseconds.
		 */
		public void setTime(String millis) {
            if (!TextUtils.isEmpty(millis)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.TIME", millis);
            } else
                bundle.remove("com.zenrotro.notificationlistner.extra.TIME");
		}
		/**
		 * Wraps the caller's bundle itself and writes the current version code and the
		 * post-notification operation into it, overwriting any values already there and changing
		 * the caller's object too.
		 */
		public NotificationBundle(Context context, Bundle bundle) {
			this.bundle = bundle;
            bundle.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", AppInfo.getVersionCode(context));
            bundle.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.POST_NOTIFICATION.ordinal());
            // The flags come from key presence only, so a key holding an empty or null string
            // still counts as present here, whereas setId and setDeserializeText would have
            // removed it.
            if (bundle.containsKey("com.zenrotro.notificationlistner.extra.ID"))
                hasId = true;
            if (bundle.containsKey("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT"))
                hasDeserializeText = true;
		}

        public void setClickData(String data) {
            if (!TextUtils.isEmpty(data)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.CLICK_DATA", data);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.CLICK_DATA");
		}
        public void setDismissData(String data) {
            if (!TextUtils.isEmpty(data)) {
                bundle.putString("com.zenrotro.notificationlistner.extra.DISMISS_DATA", data);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.DISMISS_DATA");
		}
        public void setLargeIcon(String c) {
		    if (!TextUtils.isEmpty(c)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.LARGE_ICON", c);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.LARGE_ICON");
		}
        public void setLedColor(String c) {
		    if (!TextUtils.isEmpty(c)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.LED_COLOR", c);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.LED_COLOR");
		}
        public void setLedOff(String c) {
		    if (!TextUtils.isEmpty(c)) {
			    bundle.putString("com.zenrotro.notificationlistner.extra.LED_OFF", c);
		    } else
                bundle.remove("com.zenrotro.notificationlistner.extra.LED_OFF");
		}

        public String getProgressCurr() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.PROGRESS_CURR", "");
        }

        public boolean getProgressIndeterminate() {
            return bundle.getBoolean("com.zenrotro.notificationlistner.extra.PROGRESS_INDETERMINATE");
        }

        public String getProgressMax() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.PROGRESS_MAX", "");
        }

        public String getReplyChoices() {
            // Passes no default, so an absent key gives null here while the other string getters
            // give an empty string.
            return bundle.getString("com.zenrotro.notificationlistner.extra.REPLY_CHOICES");
        }

        public boolean getAutoClear() {
            return bundle.getBoolean("com.zenrotro.notificationlistner.extra.AUTO_CLEAR");
        }
        public void setProgressIndeterminate(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.PROGRESS_INDETERMINATE", b);
        }
        public String getGroupKey() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.GROUP_KEY", "");
        }

        public boolean getGroupSummary() {
            return bundle.getBoolean("com.zenrotro.notificationlistner.extra.GROUP_SUMMARY");
        }

        public boolean getLocalOnly() {
            return bundle.getBoolean("com.zenrotro.notificationlistner.extra.LOCAL_ONLY");
        }

        public boolean getMediaStyle() {
            return bundle.getBoolean("com.zenrotro.notificationlistner.extra.MEDIA_STYLE");
        }

        public String getNumber() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.NUMBER", "");
        }

        public boolean getPersistent() {
            return bundle.getBoolean("com.zenrotro.notificationlistner.extra.PERSISTENT");
        }

        public String getPicture() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.PICTURE", "");
        }

        /**
         * Each button index gets its own three keys built by appending the index, for example
         * button 2 uses BTN_TEXT_2, BTN_ICON_2 and BTN_DATA_2; text, icon and data are set or
         * removed independently, so clearing one leaves the other two.
         */
        public void setButton(int button, String icon, String text, String data) {
            if (!TextUtils.isEmpty(text))
                bundle.putString("com.zenrotro.notificationlistner.extra.BTN_TEXT_" + button, text);
            else
                bundle.remove("com.zenrotro.notificationlistner.extra.BTN_TEXT_" + button);
            if (!TextUtils.isEmpty(icon))
                bundle.putString("com.zenrotro.notificationlistner.extra.BTN_ICON_" + button, icon);
            else
                bundle.remove("com.zenrotro.notificationlistner.extra.BTN_ICON_" + button);
            if (!TextUtils.isEmpty(data))
                bundle.putString("com.zenrotro.notificationlistner.extra.BTN_DATA_" + button, data);
            else
                bundle.remove("com.zenrotro.notificationlistner.extra.BTN_DATA_" + button);
        }
        public void setChronometer(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.CHRONOMETER", b);
        }

        public String getClickData() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.CLICK_DATA", "");
        }

        public String getDismissData() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.DISMISS_DATA", "");
        }

		public void setSerializeImgs(boolean b) {
			bundle.putBoolean("com.zenrotro.notificationlistner.extra.SERIALIZE_IMGS", b);
		}

		public boolean getSerializeImgs() {
			return bundle.getBoolean("com.zenrotro.notificationlistner.extra.SERIALIZE_IMGS");
		}
        /**
         * Reads the per-index key written by setButton; an index never set, or one whose icon was
         * cleared, gives an empty string.
         */
        public String getButtonIcon(int button) {
            return bundle.getString("com.zenrotro.notificationlistner.extra.BTN_ICON_" + button, "");
        }

        public String getButtonText(int button) {
            return bundle.getString("com.zenrotro.notificationlistner.extra.BTN_TEXT_" + button, "");
        }

        public String getCloneKey() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.CLONE_KEY", "");
        }

        public void setColorized(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.COLORIZED", b);
        }

        public void setGroupSummary(boolean b) {
            bundle.putBoolean("com.zenrotro.notificationlistner.extra.GROUP_SUMMARY", b);
        }

        public String getIconBackColor() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.ICON_BCK_COLOR", "");
        }
        
        /**
         * Restores the bundle, and rebuilds hasId and hasDeserializeText from the keys present, as
         * the (Context, Bundle) constructor does.
         */
        protected NotificationBundle(Parcel in) {
            bundle = in.readBundle(NotificationBundle.class.getClassLoader());
            if (bundle.containsKey("com.zenrotro.notificationlistner.extra.ID"))
                hasId = true;
            if (bundle.containsKey("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT"))
                hasDeserializeText = true;
        }

        public String getButtonData(int button) {
            return bundle.getString("com.zenrotro.notificationlistner.extra.BTN_DATA_" + button, "");
        }

        public String getSmallIcon() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.SMALL_ICON", "");
        }

        public String getSound() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.SOUND", "");
        }

        public int getSubAction() {
            // Defaults to 1 when no sub-action is stored, whereas toBundle and isActionEnabled
            // read a missing value as -1, so for a fresh bundle this reports 1 while
            // isActionEnabled returns false.
            return bundle.getInt("com.zenrotro.notificationlistner.extra.SUB_ACTION", 1);
        }

        public String getSubtext() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.SUBTEXT", "");
        }

        public String getSummaryText() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.SUMMARY_TEXT", "");
        }

        public String getText() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.TEXT", "");
        }
        public String getTicker() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.TICKER", "");
        }
        public String getTime() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.TIME", "");
        }
        public String getReplyLabel() {
            return bundle.getString("com.zenrotro.notificationlistner.extra.REPLY_LABEL", "");
        }
		
		/**
		 * Visibility, timeout, title and vibration pattern all follow the string-setter rule, and
		 * their values are not validated here.
		 */
		public void setVisibility(String c) {
		        if (!TextUtils.isEmpty(c)) {
			        bundle.putString("com.zenrotro.notificationlistner.extra.VISIBILITY", c);
		        } else
                        bundle.remove("com.zenrotro.notificationlistner.extra.VISIBILITY");
		}
		
		public void setTimeout(String c) {
		        if (!TextUtils.isEmpty(c)) {
			        bundle.putString("com.zenrotro.notificationlistner.extra.TIMEOUT", c);
		        } else
                        bundle.remove("com.zenrotro.notificationlistner.extra.TIMEOUT");
		}
        public void setTitle(String c) {
		        if (!TextUtils.isEmpty(c)) {
			        bundle.putString("com.zenrotro.notificationlistner.extra.TITLE", c);
		        } else
                        bundle.remove("com.zenrotro.notificationlistner.extra.TITLE");
		}
		public void setVibrate(String c) {
		        if (!TextUtils.isEmpty(c)) {
			        bundle.putString("com.zenrotro.notificationlistner.extra.VIBRATE", c);
		        } else
                        bundle.remove("com.zenrotro.notificationlistner.extra.VIBRATE");
		}
		
		public String getTimeout() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.TIMEOUT", "");
		}
        public String getTitle() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.TITLE", "");
		}
        public String getVibrate() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.VIBRATE", "");
		}
		public String getVisibility() {
			return bundle.getString("com.zenrotro.notificationlistner.extra.VISIBILITY", "");
		}

        // Sub-action 6 only carries the serialized text, so a reduced bundle is built for it
        public Bundle toBundle() {
            // A missing SUB_ACTION reads as -1 and takes the default branch.
            int subAction = bundle.getInt("com.zenrotro.notificationlistner.extra.SUB_ACTION", -1);
                switch (subAction) {
                    case 6:
                        Bundle b = new Bundle();
                        // The version is copied from the wrapped bundle and reads 0 if that key is
                        // absent; every other extra, such as title or buttons, is left out.
                        b.putInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE", bundle.getInt("com.zenrotro.notificationlistener.extra.INT_VERSION_CODE"));
                        b.putInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.POST_NOTIFICATION.ordinal());
                        // Copied even when absent, in which case the reduced bundle holds this key
                        // with a null string.
                        b.putString("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT", bundle.getString("com.zenrotro.notificationlistner.extra.DESERIALIZE_TEXT"));
                        b.putInt("com.zenrotro.notificationlistner.extra.SUB_ACTION", 6);
                        return b;
                    default:
                        // Returns the wrapped bundle itself rather than a copy, so later setter
                        // calls on this object also change what the caller holds.
                        return bundle;
                }
            }
        // Whether the current sub-action has the data it needs
        public boolean isActionEnabled() {
            int subAction = bundle.getInt("com.zenrotro.notificationlistner.extra.SUB_ACTION", -1);
            switch (subAction) {
                // Sub-actions 1, 2 and 5 need an ID, so they are enabled only once setId has
                // stored a non-empty one or a restored bundle carried the key.
                case 1:
                case 2:
                case 5:
                    return hasId;
                case 6:
                    return hasDeserializeText;
                // Sub-action 3 needs no extra data and is always enabled.
                case 3:
                    return true;
            }
            // Any other value, including 4 and the -1 read for a missing sub-action, is disabled.
            return false;
        }	
	}
}
