/*
 * Holds the playables for the player and round-trips them through a Parcel. The Parcel constructor
 * reads the list back in the order writeToParcel wrote it.
 */
package com.welvofen.privirel.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Playable;

/**
 * Ordered list of playables handed to the player. Items are written to a Parcel as values, so each
 * must be Parcelable or Serializable.
 */
public class Playlist implements Parcelable {
    private final List<Playable> items;

    public Playlist(List<? extends Playable> items) {
        // Copies the given list, so later changes to it leave the playlist unchanged.
        this.items = new ArrayList<>(items);
    }

    protected Playlist(Parcel in) {
        items = new ArrayList<>();
        // Playlist's class loader is used to resolve the classes of Parcelable items when they are
        // read back.
        in.readList(items, Playlist.class.getClassLoader());
    }

    public Playable getItem(int index) {
        return items.get(index);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * Returns the internal list itself, so changes made through it change the playlist.
     */
    public List<Playable> getItems() {
        return items;
    }

    public void appendItem(Playable item) {
        items.add(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
