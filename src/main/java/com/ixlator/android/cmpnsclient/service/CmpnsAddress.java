/*
 * Holds one push server host and port, built from a port number or a port string, and passes it
 * between components as a Parcelable.
 */
package com.ixlator.android.cmpnsclient.service;

import android.os.Parcel;
import android.os.Parcelable;

public class CmpnsAddress implements Parcelable {

    public String ip;
    public int port;

    /**
     * Reads ip and then port, the same order writeToParcel writes them; changing the order on one
     * side alone would misread the parcel.
     */
    public CmpnsAddress(Parcel in) {
        this.ip = in.readString();
        this.port = in.readInt();
    }

    public CmpnsAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public CmpnsAddress(String ip, String port) {
        this.ip = ip;
        try {
            // A port string such as "abc" fails to parse; the stack trace is printed and port
            // keeps its default of 0.
            this.port = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ip);
        out.writeInt(port);
    }

    public static final Parcelable.Creator<CmpnsAddress> CREATOR = new Parcelable.Creator<CmpnsAddress>() {
        public CmpnsAddress createFromParcel(Parcel in) {
            return new CmpnsAddress(in);
        }

        public CmpnsAddress[] newArray(int size) {
            return new CmpnsAddress[size];
        }
    };
}
