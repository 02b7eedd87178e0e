package se.zalredex.cbu.machinelibrary.communication

import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal

/**
 * Callback interface to implement to receive updates when a signal has been modified
 */
interface IGSLSignalsListener {
    /**
     * Same callback shape as ISignalsListener but with an Int signal ID.
     */
    fun onSignalChanged(signalId: Int, machineSignal: MachineSignal)
}
