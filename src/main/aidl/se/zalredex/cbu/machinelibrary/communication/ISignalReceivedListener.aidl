package se.zalredex.cbu.machinelibrary.communication;

import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal;

/** Told of every reception of a signal that it was registered for, changed or not. */
oneway interface ISignalReceivedListener {
    void onSignalReceived(int signalId, in MachineSignal machineSignal);
}
