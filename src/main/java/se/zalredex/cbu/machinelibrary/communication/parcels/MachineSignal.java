/*
 * Carries one typed signal sample across a Binder boundary as a Parcelable. The public constructor
 * picks the SignalType from the boxed value's class. writeToParcel writes the type's ordinal, then
 * the value in that type's wire form, then the timestamp. CREATOR reads them back through the
 * private constructor in the same order. equals and hashCode compare value, type and timestamp
 * together.
 */
package se.zalredex.cbu.machinelibrary.communication.parcels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One sample of a signal: its value, whose runtime type {@link #signalType} names, and the time it
 * was taken.
 */
public class MachineSignal implements Parcelable {
    /**
     * The ordinal is what travels in the parcel and is mapped back by position, so reordering or
     * inserting constants changes which type a sent ordinal decodes to.
     */
    public enum SignalType { INT, FLOAT, LONG, BOOLEAN, DOUBLE }

    /**
     * Always one of the five boxed types that matches signalType, since both are set from the same
     * value.
     */
    public final Object value;
    public final SignalType signalType;
    public final long timestamp;

    /**
     * @param value an Integer, Float, Long, Boolean or Double; its type gives signalType
     */
    public MachineSignal(Object value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
        // A null value, or any other class such as Short, fails every check and throws
        // IllegalArgumentException. 7 gives INT and 7L gives LONG.
        if (value instanceof Integer) signalType = SignalType.INT;
        else if (value instanceof Float) signalType = SignalType.FLOAT;
        else if (value instanceof Long) signalType = SignalType.LONG;
        else if (value instanceof Boolean) signalType = SignalType.BOOLEAN;
        else if (value instanceof Double) signalType = SignalType.DOUBLE;
        else throw new IllegalArgumentException("Unsupported signal value: " + value);
    }

    private MachineSignal(Parcel in) {
        // Must mirror writeToParcel's order exactly. An ordinal outside the enum throws
        // ArrayIndexOutOfBoundsException.
        signalType = SignalType.values()[in.readInt()];
        switch (signalType) {
            case INT: value = in.readInt(); break;
            case FLOAT: value = in.readFloat(); break;
            case LONG: value = in.readLong(); break;
            // Booleans travel as an int, and any non-zero int reads back as true.
            case BOOLEAN: value = in.readInt() != 0; break;
            // Only DOUBLE reaches this branch, because the other four constants are handled above.
            default: value = in.readDouble(); break;
        }
        // The timestamp comes last, after the variable-width value.
        timestamp = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes first, so the Parcel constructor knows how to read the value.
        dest.writeInt(signalType.ordinal());
        switch (signalType) {
            // These casts cannot fail for objects built by the constructors, which chose
            // signalType from the same value.
            case INT: dest.writeInt((Integer) value); break;
            case FLOAT: dest.writeFloat((Float) value); break;
            case LONG: dest.writeLong((Long) value); break;
            case BOOLEAN: dest.writeInt((Boolean) value ? 1 : 0); break;
            default: dest.writeDouble((Double) value); break;
        }
        dest.writeLong(timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MachineSignal other = (MachineSignal) obj;
        // Boxed equals is used here, so Integer 1 and Long 1 differ, NaN equals NaN, and 0.0
        // differs from -0.0.
        return timestamp == other.timestamp && signalType == other.signalType && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal samples land in the same bucket.
        return Objects.hash(value, signalType, timestamp);
    }

    @Override
    public String toString() {
        // For example, a Double 1.5 taken at 0 prints as DOUBLE:1.5@0.
        return signalType + ":" + value + "@" + timestamp;
    }

    /**
     * Android's Parcel machinery finds this field by name to rebuild instances on the receiving
     * side.
     */
    public static final Creator<MachineSignal> CREATOR = new Creator<MachineSignal>() {
        @Override
        public MachineSignal createFromParcel(Parcel source) {
            return new MachineSignal(source);
        }

        @Override
        public MachineSignal[] newArray(int size) {
            return new MachineSignal[size];
        }
    };
}
