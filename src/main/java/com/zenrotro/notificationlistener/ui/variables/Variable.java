/*
 * A name and value pair that can be written to a Parcel, so lists of them can travel in a Bundle.
 * toString gives the value, which is the text an ArrayAdapter shows for each row.
 */
package com.zenrotro.notificationlistener.ui.variables;

import android.os.Parcel;
import android.os.Parcelable;

public class Variable implements Parcelable {
    private String name;
    private String value;
    public Variable() {
        this.name = "";
        this.value = "";
    }

    public String getName() {
        return name;
    }

    /**
     * A null argument leaves that field null, unlike the no-argument constructor, which uses empty
     * strings.
     */
    public Variable(String name, String value) {
        if (name!=null)
            this.name = name;
        if (value!=null)
            this.value = value;
    }


    @Override
    public String toString() {
        return value;
    }

    /**
     * Reads name then value, the same order writeToParcel writes them.
     */
    protected Variable(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Variable> CREATOR = new Creator<Variable>() {
        @Override
        public Variable createFromParcel(Parcel in) {
            return new Variable(in);
        }

        @Override
        public Variable[] newArray(int size) {
            return new Variable[size];
        }
    };
}
