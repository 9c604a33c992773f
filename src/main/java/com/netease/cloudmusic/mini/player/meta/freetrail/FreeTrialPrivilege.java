/*
 * Trial privilege holding a reason code and two nullable consumable flags, transferable by Java
 * serialization or as an Android Parcelable. Every field may be null, so the parcel format marks
 * absence explicitly. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them, and CREATOR rebuilds instances through that constructor.
 */
package com.netease.cloudmusic.mini.player.meta.freetrail;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * description : 试听权限信息
 */
public class FreeTrialPrivilege implements Serializable, Parcelable {
    private static final long serialVersionUID = -6196124390471184287L;
    private Integer cannotListenReason;
    /**
     * 资源是否可听, true 可听, 否则 false
     */
    private Boolean resConsumable;
    /**
     * 用户是否可听, true 可听, 否则 false
     */
    private Boolean userConsumable;

    public FreeTrialPrivilege() {
    }

    protected FreeTrialPrivilege(Parcel in) {
        // A leading 0 byte means the reason was null and no int follows; any other byte means an
        // int comes next.
        if (in.readByte() == 0) {
            cannotListenReason = null;
        } else {
            cannotListenReason = in.readInt();
        }
        byte resConsumableVal = in.readByte();
        // Tri-state byte: 0 becomes null, 1 becomes true, and any other value, 2 as written,
        // becomes false.
        resConsumable = resConsumableVal == 0 ? null : resConsumableVal == 1;
        byte userConsumableVal = in.readByte();
        userConsumable = userConsumableVal == 0 ? null : userConsumableVal == 1;
    }

    public static final Creator<FreeTrialPrivilege> CREATOR = new Creator<FreeTrialPrivilege>() {
        @Override
        public FreeTrialPrivilege createFromParcel(Parcel in) {
            return new FreeTrialPrivilege(in);
        }

        @Override
        public FreeTrialPrivilege[] newArray(int size) {
            return new FreeTrialPrivilege[size];
        }
    };

    public Integer getCannotListenReason() {
        return cannotListenReason;
    }

    public void setCannotListenReason(Integer cannotListenReason) {
        this.cannotListenReason = cannotListenReason;
    }

    public Boolean getResConsumable() {
        return resConsumable;
    }

    public void setResConsumable(Boolean resConsumable) {
        this.resConsumable = resConsumable;
    }

    public Boolean getUserConsumable() {
        return userConsumable;
    }

    public void setUserConsumable(Boolean userConsumable) {
        this.userConsumable = userConsumable;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes a presence byte before the int so the reader knows whether an int follows.
        if (cannotListenReason == null) {
            parcel.writeByte((byte) 0);
        } else {
            parcel.writeByte((byte) 1);
            parcel.writeInt(cannotListenReason);
        }
        // Nullable Boolean as one byte: null gives 0, true gives 1, false gives 2. For example,
        // resConsumable false writes 2, which the constructor reads back as false.
        parcel.writeByte((byte) (resConsumable == null ? 0 : resConsumable ? 1 : 2));
        parcel.writeByte((byte) (userConsumable == null ? 0 : userConsumable ? 1 : 2));
    }
}
