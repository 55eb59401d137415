/*
 * Holds one notification entry (a numeric id, an icon Uri, and text, action and data strings) and
 * moves it between processes as a Parcelable or into and out of JSON. Both public constructors
 * give every field a default, and the icon and string setters ignore null, so values built through
 * them stay non-null; fromJson also goes through those setters. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package app.notification;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationService;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class NotificationItem implements Parcelable {

    private Uri icon;
    private String text;
    private int itemId;
    private String data;
    private String action;

    /**
     * The defaults are id -1, empty strings and the bundled android drawable as icon; the -1
     * matches the fallback fromJson uses when "id" is absent.
     */
    public NotificationItem(@NonNull Context context) {
        itemId = -1;
        action = "";
        text = "";
        data = "";
        icon = NotificationService.getResourceUri(context, R.drawable.android);
    }

    public NotificationItem(@NonNull Context context, int id) {
        itemId = id;
        action = "";
        text = "";
        data = "";
        icon = NotificationService.getResourceUri(context, R.drawable.android);
    }

    public void setIcon(Uri ic) {
        if (ic != null) {
            icon = ic;
        }
    }

    public Uri getIcon() {
        return icon;
    }

    public void setText(String inputText) {
        if (inputText != null) {
            text = inputText;
        }
    }

    public String getText() {
        return text;
    }

    /**
     * The keys written here are the same ones fromJson reads back, so renaming one side alone
     * drops that field on a round trip.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", itemId);
        jsonObject.put("icon", icon);
        jsonObject.put("text", text);
        jsonObject.put("action", action);
        jsonObject.put("data", data);
        return jsonObject;
    }

    public static final Creator<NotificationItem> CREATOR = new Creator<NotificationItem>() {
        @Override
        public NotificationItem createFromParcel(Parcel in) {
            return new NotificationItem(in);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order is id, icon, text, action, data; the Parcel constructor reads in exactly
        // this order, so reordering either side shifts every later field.
        parcel.writeInt(itemId);
        parcel.writeParcelable(icon, i);
        parcel.writeString(text);
        parcel.writeString(action);
        parcel.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setAction(String act) {
        if (act != null) {
            action = act;
        }
    }

    public void setData(String dat) {
        if (dat != null) {
            data = dat;
        }
    }

    public int getItemId() {
        return itemId;
    }

    public String getData() {
        return data;
    }

    public void setItemId(int id) {
        itemId = id;
    }

    public static NotificationItem fromJson(@NonNull Context context, JSONObject jsonObject) {

        NotificationItem item = new NotificationItem(context);

        Uri newIcon = null;
        // getString throws when "icon" is absent, and the empty catch then leaves the icon at the
        // constructor's default resource Uri.
        try {
            newIcon = Uri.parse(jsonObject.getString("icon"));
        } catch (Exception ignored) {}

        if (newIcon != null) {
            item.setIcon(newIcon);
        }
        // Missing keys fall back to the constructor's defaults, so a JSON object with only "text"
        // gives id -1 and empty action and data.
        item.setItemId(jsonObject.optInt("id", -1));
        item.setText(jsonObject.optString("text", ""));
        item.setAction(jsonObject.optString("action", ""));
        item.setData(jsonObject.optString("data", ""));

        return item;
    }

    /**
     * Assigns the fields directly, so the setters' null guards do not apply to values read from a
     * Parcel.
     */
    protected NotificationItem(Parcel in) {
        itemId = in.readInt();
        icon = in.readParcelable(Uri.class.getClassLoader());
        text = in.readString();
        action = in.readString();
        data = in.readString();
    }
}
