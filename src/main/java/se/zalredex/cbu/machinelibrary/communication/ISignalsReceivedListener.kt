/*
 * Callback delivering a received machine signal along with its Long ID.
 */
package se.zalredex.cbu.machinelibrary.communication

import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal

interface ISignalsReceivedListener {
    fun onSignalReceived(signalId: Long, machineSignal: MachineSignal)
}
