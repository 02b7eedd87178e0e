package se.zalredex.cbu.machinelibrary.communication;

import se.zalredex.cbu.machinelibrary.communication.ISignalListener;
import se.zalredex.cbu.machinelibrary.communication.ISignalReceivedListener;
import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal;

/** The machine service's signals, bound with MACHINE_SIGNALS_BIND_ACTION. */
interface ISignals {
    MachineSignal readSignal(int signalId);
    MachineSignal readEvent(int eventId);
    MachineSignal readVirtualSignal(int virtualId);

    boolean writeSignal(int signalId, double value);
    boolean writeSignalInt(int signalId, int value);
    boolean writeSignalFloat(int signalId, float value);
    boolean writeSignalLong(int signalId, long value);
    boolean writeSignalBool(int signalId, boolean value);
    boolean writeVirtualSignal(int virtualId, double value, boolean reset);

    void registerMachineSignalListener(ISignalListener listener, in int[] signalIds);
    void unregisterMachineSignalListener(ISignalListener listener);
    void registerEventListener(ISignalListener listener, in int[] eventIds);
    void unregisterEventListener(ISignalListener listener);
    void registerVirtualSignalListener(ISignalListener listener, in int[] virtualIds);
    void unregisterVirtualSignalListener(ISignalListener listener);
    void registerSignalReceivedListener(ISignalReceivedListener listener, in int[] signalIds);
    void unregisterSignalReceivedListener(ISignalReceivedListener listener);
}
