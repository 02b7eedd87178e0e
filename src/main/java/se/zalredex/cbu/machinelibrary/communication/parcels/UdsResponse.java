package se.zalredex.cbu.machinelibrary.communication.parcels;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ECU's answer to a UDS request: the ECU's source address and the response bytes, starting
 * with the response SID (or 0x7F for a negative response). data may be null.
 */
public class UdsResponse implements Parcelable {
    public final byte sourceAddress;
    public final byte[] data;

    public UdsResponse(byte sourceAddress, byte[] data) {
        this.sourceAddress = sourceAddress;
        this.data = data;
    }

    private UdsResponse(Parcel in) {
        sourceAddress = in.readByte();
        data = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(sourceAddress);
        dest.writeByteArray(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UdsResponse> CREATOR = new Creator<UdsResponse>() {
        @Override
        public UdsResponse createFromParcel(Parcel source) {
            return new UdsResponse(source);
        }

        @Override
        public UdsResponse[] newArray(int size) {
            return new UdsResponse[size];
        }
    };
}
