/*
 * Lists CAN bus identifiers and makes them parcelable by writing each constant's name and looking
 * it up again when read.
 */
package se.zalredex.cbu.machinelibrary.communication.parcels;

import android.os.Parcel;
import android.os.Parcelable;

public enum CanBus implements Parcelable {
    CAN4,CAN5,CAN6, CAN1, CAN2;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name is written rather than the ordinal, so parcels do not depend on declaration
        // order, and an unknown name makes valueOf throw IllegalArgumentException.
        dest.writeString(name());
    }

    public static final Creator<CanBus> CREATOR = new Creator<CanBus>() {
        @Override
        public CanBus createFromParcel(Parcel source) {
            return CanBus.valueOf(source.readString());
        }

        @Override
        public CanBus[] newArray(int size) {
            return new CanBus[size];
        }
    };
}
