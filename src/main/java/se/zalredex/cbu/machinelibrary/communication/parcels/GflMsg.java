/*
 * Holds a timestamp in milliseconds and a byte payload in final fields and carries them across a
 * Parcel in that order. Messages compare by the timestamp and the payload contents, not by array
 * identity.
 */
package se.zalredex.cbu.machinelibrary.communication.parcels;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class GflMsg implements Parcelable {
    public final long timestamp;
    public final byte[] msg;

    /**
     * Builds an empty message with a zero timestamp and a zero-length payload rather than null.
     */
    public GflMsg() {
        this.timestamp = 0;
        this.msg = new byte[0];
    }

    public GflMsg(long timestampMillis, byte[] msg) {
        this.timestamp = timestampMillis;
        // The caller's array reference is kept without copying, so later changes to that array
        // show through this message.
        this.msg = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeByteArray(msg);
    }

    private GflMsg(Parcel in) {
        timestamp = in.readLong();
        msg = in.createByteArray();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // The check requires an exact class match, so a subclass instance never equals a GflMsg.
        if (getClass() != obj.getClass()) return false;
        GflMsg other = (GflMsg) obj;
        if (timestamp != other.timestamp) return false;
        // Arrays.equals compares contents, so two separate arrays {1,2} with the same timestamp
        // make equal messages.
        return Arrays.equals(msg, other.msg);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal messages hash alike.
        return 31 * Long.hashCode(timestamp) + Arrays.hashCode(msg);
    }

    @NonNull
    @Override
    public String toString() {
        // Eight bytes at timestamp 1000 print as "timestamp:1000, DataSize:8". The payload bytes
        // themselves are not shown.
        return "timestamp:" + timestamp + ", DataSize:" + msg.length;
    }

    public static final Creator<GflMsg> CREATOR = new Creator<GflMsg>() {
        @Override
        public GflMsg createFromParcel(Parcel source) {
            return new GflMsg(source);
        }

        @Override
        public GflMsg[] newArray(int size) {
            return new GflMsg[size];
        }
    };
}
