package app.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identity is the key alone; label and iconRes are ignored by equals and hashCode, so two keys with
 * different labels collide in sets and maps.
 */
public class NotificationKey implements Parcelable {

    private String label;
    private String key;
    private int iconRes;

    public NotificationKey() {
        label = "";
        key = "";
        iconRes = 0;
    }

    public void setKey(String k) {
        key = k;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        // If the object is compared with itself then return true
        if (this == o) {
            return true;
        }

        // Check if o is exactly a NotificationKey or not
        if (o == null || o.getClass() != NotificationKey.class)
            return false;

        // typecast o to NotificationKey so that we can compare data members
        NotificationKey c = (NotificationKey) o;

        // Compare the data members and return accordingly
        return key.equals(c.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public static final Creator<NotificationKey> CREATOR = new Creator<NotificationKey>() {
        @Override
        public NotificationKey createFromParcel(Parcel in) {
            return new NotificationKey(in);
        }

        @Override
        public NotificationKey[] newArray(int size) {
            return new NotificationKey[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(iconRes);
        // Field order must match the Parcel constructor: label, iconRes, key.
        dest.writeString(key);
    }

    /**
     * A null label is ignored, so the label stays non-null unless set from a Parcel.
     */
    public void setLabel(CharSequence l) {
        if (l != null) {
            label = l.toString();
        }
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int c) {
        iconRes = c;
    }

    /**
     * Parcel strings may come back null, breaking equals and hashCode, which assume a non-null
     * key.
     */
    protected NotificationKey(Parcel in) {
        label = in.readString();
        iconRes = in.readInt();
        key = in.readString();
    }
}
