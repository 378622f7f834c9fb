/*
 * Parcelable wrapper around a single episode id string. It writes and reads exactly one string, so
 * lists of ids can be passed between components.
 */
package com.brisarix.zcast.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An episode id wrapped so a list of them can travel as a Parcelable ArrayList extra.
 */
public class ParcelableId implements Parcelable {

    private String id;

    public ParcelableId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only value written. createFromParcel must read in the same order, so adding a field
        // means changing both methods together.
        dest.writeString(id);
    }

    public static final Creator<ParcelableId> CREATOR = new Creator<ParcelableId>() {
        @Override
        public ParcelableId createFromParcel(Parcel in) {
            return new ParcelableId(in.readString());
        }

        @Override
        public ParcelableId[] newArray(int size) {
            return new ParcelableId[size];
        }
    };
}
