package se.zalredex.cbu.machinelibrary.communication

import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal

/**
 * Callback interface to implement to receive updates when a signal has been modified
 */
interface ISignalsListener {
    /**
     * Signal IDs are Long here, unlike IGSLSignalsListener, which uses Int.
     */
    fun onSignalChanged(signalId: Long, machineSignal: MachineSignal)
}
