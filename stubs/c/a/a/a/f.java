/*
 * Stand-in for an outside state-machine library that the app ships only in obfuscated form
 * (package c.a.a.a); no served package offers this API. f is the context a flow runs on: it holds
 * the current step and parcels the step's name, so that a flow can save and restore it.
 */
package c.a.a.a;

import android.os.Parcel;
import android.os.Parcelable;

public class f implements Parcelable {
    h step;
    String stepName;

    public f() {
    }

    protected f(Parcel in) {
        stepName = in.readString();
    }

    /** ctx as a type (a checked cast). */
    public static <T extends f> T a(f ctx, Class<T> type) {
        return type.cast(ctx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(step != null ? step.name : stepName);
    }

    public static final Creator<f> CREATOR = new Creator<f>() {
        @Override
        public f createFromParcel(Parcel source) {
            return new f(source);
        }

        @Override
        public f[] newArray(int size) {
            return new f[size];
        }
    };
}
