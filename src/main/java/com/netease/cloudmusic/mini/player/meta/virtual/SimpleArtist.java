/*
 * Carries an artist's id and name through both Java serialization and Android Parcels.
 * writeToParcel writes the id and then the name, and CREATOR reads them back in that same order
 * into a fresh instance built by the no-arg constructor. The getters satisfy IArtist.
 */
package com.netease.cloudmusic.mini.player.meta.virtual;

import android.os.Parcel;
import android.os.Parcelable;

import com.netease.cloudmusic.mini.player.meta.artist.IArtist;

import java.io.Serializable;

/**
 * An artist's id and name, as SimpleMusicInfo carries them across processes in a Parcel list.
 */
public class SimpleArtist implements IArtist, Serializable, Parcelable {
    private static final long serialVersionUID = 1L;
    /**
     * The reads must match the order in writeToParcel exactly. Swapping one side without the other
     * would swap id and name after a round trip. Parcel's string calls carry null as null.
     */
    public static final Parcelable.Creator<SimpleArtist> CREATOR = new Parcelable.Creator<SimpleArtist>() {
        @Override
        public SimpleArtist createFromParcel(Parcel source) {
            SimpleArtist artist = new SimpleArtist();
            artist.id = source.readString();
            artist.name = source.readString();
            return artist;
        }

        @Override
        public SimpleArtist[] newArray(int size) {
            return new SimpleArtist[size];
        }
    };
    private String id;
    private String name;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only two Strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public String toString() {
        return "SimpleArtist{id='" + id + "', name='" + name + "'}";
    }
}
