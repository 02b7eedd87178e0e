/*
 * Pairs a byte array with the byte order it should be read in, so both can pass through an Android
 * Parcel. The array is written first and the order as an int flag second. CREATOR rebuilds a new
 * instance through the Parcel constructor, while readFromParcel refills an existing one in the
 * same order.
 */
package se.zalredex.cbu.machinelibrary.communication.parcels;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteOrder;

public class ByteArrayWrapper implements Parcelable{
    public byte[] data;
    public ByteOrder byteOrder;

    /**
     * The byte order defaults to big-endian.
     */
    public ByteArrayWrapper(byte[] data) {
        this(data, ByteOrder.BIG_ENDIAN);
    }

    public ByteArrayWrapper(byte[] data, ByteOrder byteOrder) {
        this.data = data;
        this.byteOrder = byteOrder;
    }

    protected ByteArrayWrapper(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
        // Only BIG_ENDIAN writes 0, and every other value, including null, writes 1.
        dest.writeInt(byteOrder == ByteOrder.BIG_ENDIAN ? 0 : 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
        data = in.createByteArray();
        int order = in.readInt();
        // Flag 0 reads back as big-endian, and any other value reads back as little-endian.
        byteOrder = order == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    public static final Creator<ByteArrayWrapper> CREATOR = new Creator<ByteArrayWrapper>() {
        @Override
        public ByteArrayWrapper createFromParcel(Parcel in) {
            return new ByteArrayWrapper(in);
        }

        @Override
        public ByteArrayWrapper[] newArray(int size) {
            return new ByteArrayWrapper[size];
        }
    };
}
