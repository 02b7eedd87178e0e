/*
 * Part of the machine-service stand-in (see MachineService.kt): one kind of signal kept in memory,
 * with the listeners registered for its ids.
 */
package se.zalredex.cbu.machineservice

import android.os.IBinder
import java.util.concurrent.ConcurrentHashMap
import se.zalredex.cbu.machinelibrary.communication.ISignalListener
import se.zalredex.cbu.machinelibrary.communication.ISignalReceivedListener
import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal

class SignalStore {
    private val values = ConcurrentHashMap<Int, MachineSignal>()
    private val changeListeners = ConcurrentHashMap<IBinder, Pair<ISignalListener, IntArray>>()
    private val receivedListeners = ConcurrentHashMap<IBinder, Pair<ISignalReceivedListener, IntArray>>()

    /** The last value written, or 0.0 for an id never written. */
    fun read(id: Int): MachineSignal = values[id] ?: MachineSignal(0.0, 0)

    /** Stores the value; change listeners hear it when it differs, received listeners always. */
    fun write(id: Int, value: Any): Boolean {
        val signal = MachineSignal(value, System.currentTimeMillis())
        val old = values.put(id, signal)
        if (old?.value != value) {
            changeListeners.values.filter { id in it.second }.forEach { it.first.onSignalChanged(id, signal) }
        }
        receivedListeners.values.filter { id in it.second }.forEach { it.first.onSignalReceived(id, signal) }
        return true
    }

    fun listen(listener: ISignalListener, ids: IntArray) {
        val binder = listener.asBinder()
        changeListeners[binder] = listener to ((changeListeners[binder]?.second ?: IntArray(0)) + ids)
    }

    fun unlisten(listener: ISignalListener) {
        changeListeners.remove(listener.asBinder())
    }

    fun listenReceived(listener: ISignalReceivedListener, ids: IntArray) {
        val binder = listener.asBinder()
        receivedListeners[binder] = listener to ((receivedListeners[binder]?.second ?: IntArray(0)) + ids)
    }

    fun unlistenReceived(listener: ISignalReceivedListener) {
        receivedListeners.remove(listener.asBinder())
    }
}
