package se.zalredex.cbu.machinelibrary.communication;

import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal;

/** Told of a change of a signal that it was registered for. */
oneway interface ISignalListener {
    void onSignalChanged(int signalId, in MachineSignal machineSignal);
}
