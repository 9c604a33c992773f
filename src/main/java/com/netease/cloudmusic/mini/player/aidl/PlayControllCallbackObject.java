/*
 * Wraps one Serializable value so that it can travel in a Parcel as the optional payload of the
 * callback transaction. The value is written with Java serialization and rebuilt through CREATOR
 * on the receiving side.
 */
package com.netease.cloudmusic.mini.player.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PlayControllCallbackObject implements Parcelable {

    /**
     * May be null, because writeSerializable accepts null and readSerializable then returns null.
     */
    public Serializable obj;

    public PlayControllCallbackObject(Serializable obj) {
        this.obj = obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(obj);
    }

    public PlayControllCallbackObject(Parcel parcel) {
        // Must read exactly what writeToParcel wrote, which is the single serialized value.
        obj = parcel.readSerializable();
    }
    public static final Parcelable.Creator<PlayControllCallbackObject> CREATOR = new Creator<PlayControllCallbackObject>() {

        @Override
        public PlayControllCallbackObject createFromParcel(Parcel p) {
            return new PlayControllCallbackObject(p);
        }

        @Override
        public PlayControllCallbackObject[] newArray(int size) {
            return new PlayControllCallbackObject[size];
        }
    };
}
