package se.zalredex.cbu.machinelibrary.communication;

import se.zalredex.cbu.machinelibrary.communication.ISignalListener;
import se.zalredex.cbu.machinelibrary.communication.ISignalReceivedListener;
import se.zalredex.cbu.machinelibrary.communication.parcels.CanBus;
import se.zalredex.cbu.machinelibrary.communication.parcels.GflHandler;
import se.zalredex.cbu.machinelibrary.communication.parcels.GflMsg;
import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal;

/** The machine service's GSL signals and CAN frames, bound with BIND_GSL_MANAGER. */
interface IGsl {
    MachineSignal readSignal(int signalId);
    boolean writeSignal(int signalId, double value);
    MachineSignal readMachineSignal(int signalId);
    boolean writeMachineSignal(int signalId, double value);
    boolean writeMachineSignalInt(int signalId, int value);
    boolean writeMachineSignalFloat(int signalId, float value);
    boolean writeMachineSignalLong(int signalId, long value);
    boolean writeMachineSignalBool(int signalId, boolean value);
    byte[] readRawSignal(int signalId);
    boolean writeRawSignal(int signalId, in byte[] value);

    GflHandler registerFrame(in CanBus canBus, int frameId, boolean extended, byte maxQueueSize);
    byte[] readFrame(in GflHandler handler);
    GflMsg readGflMsg(in GflHandler handler);
    boolean writeFrame(in CanBus canBus, int frameId, boolean extended, in byte[] data);
    boolean unregisterFrame(in GflHandler handler);

    void registerGSLListener(ISignalListener listener, in int[] signalIds);
    void unregisterGSLListener(ISignalListener listener);
    void registerMachineSignalListener(ISignalListener listener, in int[] signalIds);
    void unregisterMachineSignalListener(ISignalListener listener);
    void registerSignalReceivedListener(ISignalReceivedListener listener, in int[] signalIds);
    void unregisterSignalReceivedListener(ISignalReceivedListener listener);
}
