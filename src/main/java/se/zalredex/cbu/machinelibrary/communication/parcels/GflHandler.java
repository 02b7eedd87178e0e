/*
 * Carries four final values that address a message (bus, instance, id and type) across a Parcel.
 * The bus is nested as its own Parcelable, followed by the three ints in a fixed order that the
 * private Parcel constructor reads back.
 */
package se.zalredex.cbu.machinelibrary.communication.parcels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * {@link GflHandler} and {@link GflMsg} contains all information that is needed for
 * sending and reading all kind of a message to/from the communication service.
 */
public class GflHandler implements Parcelable {
    public final CanBus bus;
    public final int instance;
    public final int id;
    public final int type;

    /**
     * The constructor takes instance before bus, unlike the field and parcel order.
     */
    public GflHandler(int instance, CanBus bus, int id, int type) {
        this.bus = bus;
        this.instance = instance;
        this.id = id;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(bus, flags);
        dest.writeInt(instance);
        dest.writeInt(id);
        dest.writeInt(type);
    }

    public static final Creator<GflHandler> CREATOR = new Creator<GflHandler>() {
        @Override
        public GflHandler createFromParcel(Parcel source) {
            return new GflHandler(source);
        }

        @Override
        public GflHandler[] newArray(int size) {
            return new GflHandler[size];
        }
    };

    private GflHandler(Parcel in) {
        // Passing CanBus's class loader lets readParcelable find the CanBus CREATOR. The reads
        // must match the write order of bus, instance, id, type.
        bus = in.readParcelable(CanBus.class.getClassLoader());
        instance = in.readInt();
        id = in.readInt();
        type = in.readInt();
    }

    @Override
    public String toString() {
        // For example, bus CAN1 with instance 2, id 5 and type 0 gives "CAN1:2:5:0". A null bus
        // throws NullPointerException.
        return bus.name() + ":" + instance + ":" + id + ":" + type;
    }
}
