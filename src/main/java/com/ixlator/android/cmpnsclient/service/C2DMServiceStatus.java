/*
 * An immutable pair of the push service's mode and server URL that crosses process boundaries as a
 * Parcel; ICmpnsApiService.getStatus returns it.
 */
package com.ixlator.android.cmpnsclient.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the push service as the application asks for it: the mode it runs in and the URL of
 * the push server.
 */
public class C2DMServiceStatus implements Parcelable {

    private final C2DMServiceConfiguration.Mode mode;
    private final String url;

    public C2DMServiceStatus(C2DMServiceConfiguration.Mode mode, String url) {
        this.mode = mode;
        this.url = url;
    }

    /**
     * Reads in the order writeToParcel writes: the mode's enum name, or null for no mode, then the
     * URL. Reordering either side shifts every field, and a name that is not a Mode constant makes
     * valueOf throw IllegalArgumentException.
     */
    public C2DMServiceStatus(Parcel in) {
        String modeName = in.readString();
        this.mode = modeName == null ? null : C2DMServiceConfiguration.Mode.valueOf(modeName);
        this.url = in.readString();
    }

    public C2DMServiceConfiguration.Mode getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum travels as its name, so both processes must share the Mode constants.
        out.writeString(mode == null ? null : mode.name());
        out.writeString(url);
    }

    public static final Parcelable.Creator<C2DMServiceStatus> CREATOR = new Parcelable.Creator<C2DMServiceStatus>() {
        public C2DMServiceStatus createFromParcel(Parcel in) {
            return new C2DMServiceStatus(in);
        }

        public C2DMServiceStatus[] newArray(int size) {
            return new C2DMServiceStatus[size];
        }
    };

    @Override
    public String toString() {
        return "C2DMServiceStatus{mode=" + mode + ", url='" + url + "'}";
    }
}
