package se.zalredex.cbu.machinelibrary.communication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal
import se.zalredex.cbu.machinelibrary.internal.ThreadPerTaskExecutor

class MachineSignalsHandler(private val context: Context) {

    @Volatile
    private var serviceLatch: CountDownLatch = CountDownLatch(NUM_SERVICES)
    /**
     * Non-null only while the service is connected; set and cleared only in serviceConnection.
     */
    @Volatile
    private var mSignalsBinder: ISignals? = null

    private val connectionExecutor = ThreadPerTaskExecutor()
    /**
     * CopyOnWriteArraySet lets connection callbacks iterate on a binder or executor thread while
     * listeners are added or removed elsewhere. Each forEach sees a snapshot, so a listener may
     * remove itself inside its callback.
     */
    private val connectionListeners = CopyOnWriteArraySet<IServiceConnectionListener>()
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private var reconnectJob: Job? = null
    /**
     * Counts reconnects scheduled since the last successful connection; capped at
     * MAX_RECONNECT_ATTEMPTS.
     */
    internal var reconnectAttempts = 0
    /**
     * The binder wrappers made for each listener, keyed by listener and kind, so that unregistering
     * hands the service the same binders that registering gave it.
     */
    private val aidlWrappers = ConcurrentHashMap<Pair<Any, String>, Any>()

    private fun isConnected(): Boolean {
        // Same as isBound, but placed here for semantic redundancy.
        return mSignalsBinder != null
    }

    private fun isBound(): Boolean {
        // Same as isConnected, but placed here for semantic redundancy.
        return mSignalsBinder != null
    }

    /**
     * Registers a listener to be notified when a connection to the Machine Service is established or lost.
     * If already bound to the service, immediately invokes `onServiceConnected`; otherwise, invokes `onServiceDisconnected`.
     *
     * @param connectionListener The listener to register for connection status updates.
     */
    fun setConnectionListener(connectionListener: IServiceConnectionListener): Unit = synchronized(connectionListeners) {
        // add returns false for a listener already in the set, so registering it again fires no
        // callback. A new listener receives the current state at once, on the caller's thread.
        // The connection callbacks hold the same lock, so that report never follows a newer one.
        if (connectionListeners.add(connectionListener)) {
            Log.i(LOG_TAG, "Connection listener added: $connectionListener")
            // If already bound or connected fire event
            if (isBound()) {
                connectionListener.onServiceConnected()
            } else {
                connectionListener.onServiceDisconnected()
            }
        }
    }

    /**
     * Removes a previously registered connection listener.
     * Once removed, the listener will no longer receive updates regarding connection status changes.
     *
     * @param connectionListener The listener to remove.
     */
    fun removeConnectionListener(connectionListener: IServiceConnectionListener) {
        if (connectionListeners.remove(connectionListener)) {
            Log.i(LOG_TAG, "Connection listener removed: $connectionListener")
        }
    }


    /**
     * Reads a signal value by its ID, supporting machine, event, and virtual signals.
     * Waits up to SERVICE_BIND_TIMEOUT_S seconds for the machine service to be bound before reading signal values.
     * If the service is not bound in time, the method returns EMPTY_SIGNAL.
     *
     * @param signalId The unique 64-bit ID of the signal to read:
     *                 - < 0: Event signals
     *                 - >= OFFSET: Virtual signals
     *                 - 0..OFFSET: Machine signals
     * @return The signal value as a `MachineSignal` object. Returns `EMPTY_SIGNAL` if:
     *         - The service is not bound or is lost
     *         - The signal ID is invalid
     *         - An error occurs during the read operation.
     */
    fun readSignal(signalId: Long): MachineSignal {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.w(LOG_TAG, "Service not bound, cannot read signal $signalId")
            return EMPTY_SIGNAL
        }

        return try {
            when {
                SignalIdConverter.isMachineSignal(signalId) -> {
                    // Read machine signals
                    val machineSignalId = SignalIdConverter.longToMachineSignalId(signalId)
                    // onServiceDisconnected can clear mSignalsBinder after waitForBind returned,
                    // so a null binder here falls back to EMPTY_SIGNAL instead of throwing.
                    mSignalsBinder?.readSignal(machineSignalId) ?: EMPTY_SIGNAL
                }

                SignalIdConverter.isEventSignal(signalId) -> {
                    // Read event signals
                    val eventId = SignalIdConverter.longToEventId(signalId)
                    mSignalsBinder?.readEvent(eventId) ?: EMPTY_SIGNAL
                }

                SignalIdConverter.isVirtualSignal(signalId) -> {
                    val virtualId = SignalIdConverter.longToVirtualId(signalId)
                    mSignalsBinder?.readVirtualSignal(virtualId) ?: EMPTY_SIGNAL
                }

                else -> {
                    Log.w(LOG_TAG, "Invalid signalId for read: $signalId")
                    EMPTY_SIGNAL
                }
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in readSignal($signalId): ${e.message}")
            EMPTY_SIGNAL
        }
    }


    /**
     * Helper to write a machine signal based on its signal type.
     * @param signalId The ID of the machine signal.
     * @param signal The `MachineSignal` containing the value to write.
     * @return `true` if the write operation is successful, `false` otherwise.
     */
    private fun writeMachineSignal(signalId: Int, signal: MachineSignal): Boolean {
        return try {
            // The cast in each branch must match the runtime type of signal.value. A mismatch
            // throws ClassCastException, which neither this method nor writeSignal catches, since
            // both catch only RemoteException.
            when (signal.signalType) {
                MachineSignal.SignalType.DOUBLE -> {
                    mSignalsBinder?.writeSignal(signalId, signal.value as Double) ?: false
                }
                MachineSignal.SignalType.INT -> {
                    mSignalsBinder?.writeSignalInt(signalId, signal.value as Int) ?: false
                }
                MachineSignal.SignalType.FLOAT -> {
                    mSignalsBinder?.writeSignalFloat(signalId, signal.value as Float) ?: false
                }
                MachineSignal.SignalType.LONG -> {
                    mSignalsBinder?.writeSignalLong(signalId, signal.value as Long) ?: false
                }
                MachineSignal.SignalType.BOOLEAN -> {
                    mSignalsBinder?.writeSignalBool(signalId, signal.value as Boolean) ?: false
                }
                else -> {
                    Log.w(LOG_TAG, "Unsupported signal type for writeMachineSignal: ${signal.signalType}")
                    false
                }
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in writeMachineSignal($signalId): ${e.message}")
            false
        }
    }

    /**
     * Writes a signal value with its specific type by its ID, supporting machine signals and virtual signals.
     * Waits up to SERVICE_BIND_TIMEOUT_S seconds for the machine service to be bound before writing values.
     * If the service is not bound in time, the method returns false.
     *
     * @param signalId The ID of the signal to write:
     *        - >= OFFSET: Virtual signals
     *        - 0..OFFSET: Machine signals
     * @param signal The `MachineSignal` containing the value object.
     * @return `true` if the signal was successfully written, `false` otherwise, including if:
     *         - The service is not bound
     *         - The signal ID represents an event signal (which cannot be written)
     *         - The value type doesn't match the expected type for the signal
     */
    fun writeSignal(signalId: Long, signal: MachineSignal): Boolean {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.w(LOG_TAG, "Service not bound, cannot write signal $signalId")
            return false
        }

        return try {
            when {
                SignalIdConverter.isMachineSignal(signalId) -> {
                    val machineSignalId = SignalIdConverter.longToMachineSignalId(signalId)
                    writeMachineSignal(machineSignalId, signal)
                }
                SignalIdConverter.isEventSignal(signalId) -> {
                    Log.w(LOG_TAG, "Writing to event signal is not allowed: $signalId")
                    false
                }
                SignalIdConverter.isVirtualSignal(signalId) -> {
                    // For virtual signals, expect a Double value
                    if (signal.value !is Double) {
                        Log.w(LOG_TAG, "Invalid signal value type for virtual signal: expected Double, got ${signal.value!!::class.java.simpleName}")
                        return false
                    }
                    val virtualId = SignalIdConverter.longToVirtualId(signalId)
                    mSignalsBinder?.writeVirtualSignal(virtualId, signal.value, false) ?: false
                }
                else -> {
                    Log.w(LOG_TAG, "Invalid signalId for write: $signalId")
                    false
                }
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in writeSignal($signalId): ${e.message}")
            false
        }
    }

    /**
     * Writes a double value to a signal by its ID, supporting machine signals and virtual signals.
     * Waits up to SERVICE_BIND_TIMEOUT_S seconds for the machine service to be bound before writing values.
     * If the service is not bound in time, the method returns false.
     *
     * @param signalId The ID of the signal to write:
     *        - >= OFFSET: Virtual signals
     *        - 0..OFFSET: Machine signals
     * @param value The double value to write
     * @return `true` if the signal was successfully written, `false` otherwise, including if:
     *         - The service is not bound
     *         - The signal ID represents an event signal (which cannot be written)
     */
    fun writeSignal(signalId: Long, value: Double): Boolean {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.w(LOG_TAG, "Service not bound, cannot write signal $signalId")
            return false
        }

        return try {
            when {
                SignalIdConverter.isMachineSignal(signalId) -> {
                    val machineSignalId = SignalIdConverter.longToMachineSignalId(signalId)
                    mSignalsBinder?.writeSignal(machineSignalId, value) ?: false
                }
                SignalIdConverter.isEventSignal(signalId) -> {
                    Log.w(LOG_TAG, "Writing to event signal is not allowed: $signalId")
                    false
                }
                SignalIdConverter.isVirtualSignal(signalId) -> {
                    val virtualId = SignalIdConverter.longToVirtualId(signalId)
                    mSignalsBinder?.writeVirtualSignal(virtualId, value, false) ?: false
                }
                else -> {
                    Log.w(LOG_TAG, "Invalid signalId for write: $signalId")
                    false
                }
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in writeSignal($signalId): ${e.message}")
            false
        }
    }

    /**
     * Sends a pulse command to a virtual signal, allowing it to be received multiple times.
     * This ensures that getting the same signal/pulse value multiple times is not sampled incorrectly.
     * The virtual signal is first updated with the new value, then reset to zero.
     * This differs from `writeSignal(signalId, value)` by applying a pulse-reset sequence
     * that ensures the value is detectable even if sampled at different times.
     *
     * @param signalId The ID of the virtual signal to send a command to
     * @param value The double value to write to the virtual signal
     * @return `true` if the signal was successfully written (both before and after reset), `false` otherwise
     */
    fun writeVirtualSignalCommand(signalId: Long, value: Double): Boolean {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.w(LOG_TAG, "Service not bound, cannot write virtual signal command $signalId")
            return false
        }

        return try {
            // The ID is converted as a virtual ID without a range check. Both writes are always
            // attempted, so the reset to 0.0 is sent even if the first write reports false. A
            // RemoteException from the first write skips the reset. The result is true only when
            // both writes report success.
            val virtualId = SignalIdConverter.longToVirtualId(signalId)
            // Send command two times to ensure that high and then low value gets through.
            val valueWritten = mSignalsBinder?.writeVirtualSignal(virtualId, value, false) ?: false
            val resetWritten = mSignalsBinder?.writeVirtualSignal(virtualId, 0.0, true) ?: false
            valueWritten && resetWritten
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in writeVirtualSignalCommand($signalId): ${e.message}", e)
            false
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Unexpected exception in writeVirtualSignalCommand($signalId): ${e.message}", e)
            false
        }
    }

    /**
     * Registers a signal listener to receive updates for one or more signals (machine, event, or virtual).
     * If the service is not bound in time, the method returns without registering the listener.
     *
     * @param signalListener The signal listener to register
     * @param signalIds Array of 64-bit signal IDs to register for updates
     */
    fun registerSignalListener(signalListener: ISignalsListener, signalIds: LongArray) {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.e(LOG_TAG, "Service not bound, cannot register signal listener")
            return
        }

        val (machineSignalIds, eventSignalIds, virtualSignalIds) = SignalIdConverter.partitionSignalIds(signalIds)
        Log.i(
            LOG_TAG,
            "Registering signal listener for machine IDs: ${machineSignalIds.joinToString(",")}, " +
                    "event IDs: ${eventSignalIds.joinToString(",")}, " +
                    "virtual IDs: ${virtualSignalIds.joinToString(",")}"
        )

        // Each signal type is registered in its own try, so a RemoteException for one type does
        // not stop registration of the others.
        try {
            if (machineSignalIds.isNotEmpty()) {
                mSignalsBinder?.registerMachineSignalListener(
                    toMachineAidlInterface(signalListener),
                    machineSignalIds
                )
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in registerSignalListener (registerMachineSignalListener): ${e.message}")
        }

        try {
            if (eventSignalIds.isNotEmpty()) {
                mSignalsBinder?.registerEventListener(
                    toEventAidlInterface(signalListener),
                    eventSignalIds
                )
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in registerSignalListener (registerEventListener): ${e.message}")
        }

        try {
            if (virtualSignalIds.isNotEmpty()) {
                mSignalsBinder?.registerVirtualSignalListener(
                    toVirtualAidlInterface(signalListener),
                    virtualSignalIds
                )
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in registerSignalListener (registerVirtualSignalListener): ${e.message}")
        }
    }

    /**
     * Unregisters a signal listener from all signal types (machine, event, and virtual) it was registered for.
     * This method attempts to unregister from all signal sources regardless of which ones were originally registered.
     * If the service is not bound in time, the method returns without unregistering the listener.
     *
     * @param signalListener The signal listener to unregister
     */
    fun unregisterSignalListener(signalListener: ISignalsListener) {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.e(LOG_TAG, "Service not bound, cannot unregister signal listener")
            return
        }

        // A RemoteException from the first unregister call skips the remaining two.
        try {
            mSignalsBinder?.unregisterMachineSignalListener(
                toMachineAidlInterface(signalListener)
            )
            mSignalsBinder?.unregisterEventListener(
                toEventAidlInterface(signalListener)
            )
            mSignalsBinder?.unregisterVirtualSignalListener(
                toVirtualAidlInterface(signalListener)
            )
            listOf("machine", "event", "virtual").forEach { aidlWrappers.remove(signalListener to it) }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in unregisterSignalListener: ${e.message}")
        }
    }

    /**
     * Registers a signal received listener to receive updates when signals are received (as opposed to state change).
     * This is useful for capturing signal transmission events even if the value doesn't change.
     * Supports machine, event, and virtual signals based on their respective ID types.
     * If the service is not bound in time, the method returns without registering the listener.
     *
     * @param signalReceivedListener The signal received listener to register
     * @param signalIds Array of 64-bit signal IDs to register for received updates:
     *                  - < 0: Event signals
     *                  - >= OFFSET: Virtual signals
     *                  - 0..OFFSET: Machine signals
     */
    fun registerSignalReceivedListener(signalReceivedListener: ISignalsReceivedListener, signalIds: LongArray) {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.e(LOG_TAG, "Service not bound, cannot register signal received listener")
            return
        }

        val (machineSignalIds, eventSignalIds, virtualSignalIds) = SignalIdConverter.partitionSignalIds(signalIds)
        Log.i(
            LOG_TAG,
            "Registering signal listener for machine IDs: ${machineSignalIds.joinToString(",")}, " +
                    "event IDs: ${eventSignalIds.joinToString(",")}, " +
                    "virtual IDs: ${virtualSignalIds.joinToString(",")}"
        )
        // Unlike registerSignalListener, one try covers all three registrations. A RemoteException
        // for machine IDs therefore skips the event and virtual registrations.
        try {
            if (machineSignalIds.isNotEmpty()) {
                mSignalsBinder?.registerSignalReceivedListener(
                    toMachineAidlInterface(signalReceivedListener),
                    machineSignalIds
                )
            }
            // Event and virtual IDs have no separate received-listener registration. They use the
            // same calls as change listeners, and the wrappers forward onSignalChanged as
            // onSignalReceived.
            if (eventSignalIds.isNotEmpty()) {
                mSignalsBinder?.registerEventListener(
                    toEventAidlInterface(signalReceivedListener),
                    eventSignalIds
                )
            }
            if (virtualSignalIds.isNotEmpty()) {
                mSignalsBinder?.registerVirtualSignalListener(
                    toVirtualAidlInterface(signalReceivedListener),
                    virtualSignalIds
                )
            }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in registerSignalReceivedListener: ${e.message}")
        }
    }

    /**
     * Unregisters a signal received listener from all signal types (machine, event, and virtual) it was registered for.
     * This method attempts to unregister from all signal sources regardless of which ones were originally registered.
     * If the service is not bound in time, the method returns without unregistering the listener.
     *
     * @param signalReceivedListener The signal received listener to unregister
     */
    fun unregisterSignalReceivedListener(signalReceivedListener: ISignalsReceivedListener) {
        // Ensure service is bound before performing any operations
        if (!waitForBind()) {
            Log.e(LOG_TAG, "Service not bound, cannot unregister signal received listener")
            return
        }

        try {
            mSignalsBinder?.unregisterSignalReceivedListener(
                toMachineAidlInterface(signalReceivedListener)
            )
            mSignalsBinder?.unregisterEventListener(
                toEventAidlInterface(signalReceivedListener)
            )
            mSignalsBinder?.unregisterVirtualSignalListener(
                toVirtualAidlInterface(signalReceivedListener)
            )
            listOf("machineReceived", "eventReceived", "virtualReceived").forEach { aidlWrappers.remove(signalReceivedListener to it) }
        } catch (e: RemoteException) {
            Log.e(LOG_TAG, "RemoteException in unregisterSignalReceivedListener: ${e.message}")
        }
    }


    /**
     * Helper to wait for the service latch to be released.
     * Returns false on timeout or if the thread is interrupted while waiting.
     */
    private fun waitForBind(): Boolean {
        // Below API 29 the connect callback runs on the main thread, so waiting there could only
        // time out.
        if (Build.VERSION.SDK_INT < 29 && Looper.myLooper() == Looper.getMainLooper()) return isConnected()
        return try {
            // This blocks the calling thread for up to SERVICE_BIND_TIMEOUT_S (2 s) while a bind
            // is pending. An open latch alone does not mean success, because failed binds also
            // count it down, so the connection is checked after the wait.
            if (!serviceLatch.await(SERVICE_BIND_TIMEOUT_S, TimeUnit.SECONDS)) {
                Log.w(LOG_TAG, "Service bind timeout")
                false
            } else {
                isConnected()
            }
        } catch (e: InterruptedException) {
            Log.e(LOG_TAG, "Interrupted while waiting for service bind: ${e.message}")
            Thread.currentThread().interrupt() // Restore interrupted state
            false
        }
    }

    /**
     * Helpers to translate the listener between the internal ISignalListener AIDL interfaces and the external ISignalsListener interface.
     *
     * These helpers are needed because the internal AIDL interface (ISignalListener) uses 32-bit (Int) signal IDs
     * for machine signals, while the library's public ISignalsListener interface uses 64-bit (Long) signal IDs.
     * Additionally, the internal interface does not distinguish between different signal types, while the library's
     * API needs to handle machine, event, and virtual signals differently.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> wrapperOf(listener: Any, kind: String, create: () -> T): T =
        aidlWrappers.getOrPut(listener to kind, create) as T

    private fun toMachineAidlInterface(listener: ISignalsListener): ISignalListener.Stub {
        return wrapperOf(listener, "machine") { object : ISignalListener.Stub() {
            override fun onSignalChanged(signalId: Int, machineSignal: MachineSignal) {
                // Masking keeps the ID non-negative. A service ID of -10 reaches the listener as
                // 4294967286, which is in the machine range, never the event range.
                val signalIdLong = SignalIdConverter.intToMachineSignalId(signalId)
                listener.onSignalChanged(signalIdLong, machineSignal)
            }
        } }
    }
    private fun toEventAidlInterface(listener: ISignalsListener): ISignalListener.Stub {
        return wrapperOf(listener, "event") { object : ISignalListener.Stub() {
            override fun onSignalChanged(signalId: Int, machineSignal: MachineSignal) {
                // The service sends event IDs as positive ints; 5 reaches the listener as -5.
                val signalIdLong = SignalIdConverter.eventIdToLong(signalId)
                listener.onSignalChanged(signalIdLong, machineSignal)
            }
        } }
    }
    private fun toVirtualAidlInterface(listener: ISignalsListener): ISignalListener.Stub {
        return wrapperOf(listener, "virtual") { object : ISignalListener.Stub() {
            override fun onSignalChanged(signalId: Int, machineSignal: MachineSignal) {
                // A service ID of 3 reaches the listener as 10_000_000_003.
                val signalIdLong = SignalIdConverter.virtualIdToLong(signalId)
                listener.onSignalChanged(signalIdLong, machineSignal)
            }
        } }
    }

    private fun toMachineAidlInterface(listener: ISignalsReceivedListener): ISignalReceivedListener.Stub {
        return wrapperOf(listener, "machineReceived") { object : ISignalReceivedListener.Stub() {
            override fun onSignalReceived(signalId: Int, machineSignal: MachineSignal) {
                val signalIdLong = SignalIdConverter.intToMachineSignalId(signalId)
                listener.onSignalReceived(signalIdLong, machineSignal)
            }
        } }
    }
    private fun toEventAidlInterface(listener: ISignalsReceivedListener): ISignalListener.Stub {
        return wrapperOf(listener, "eventReceived") { object : ISignalListener.Stub() {
            override fun onSignalChanged(signalId: Int, machineSignal: MachineSignal) {
                val signalIdLong = SignalIdConverter.eventIdToLong(signalId)
                listener.onSignalReceived(signalIdLong, machineSignal)
            }
        } }
    }
    private fun toVirtualAidlInterface(listener: ISignalsReceivedListener): ISignalListener.Stub {
        return wrapperOf(listener, "virtualReceived") { object : ISignalListener.Stub() {
            override fun onSignalChanged(signalId: Int, machineSignal: MachineSignal) {
                val signalIdLong = SignalIdConverter.virtualIdToLong(signalId)
                listener.onSignalReceived(signalIdLong, machineSignal)
            }
        } }
    }


    /**
     * Object used to convert between legacy 32-bit signed and unsigned integer IDs,
     * as well as 64-bit signal IDs. Ensures correct handling of signal types across different
     * integer representations.
     *
     * Machine signals are represented by 32-bit signed integers (converted to 64-bit).
     * Virtual signals are distinguished by adding a large offset to their 32-bit representation.
     * Event signals are distinguished by using negative values.
     */
    object SignalIdConverter {
        /**
         * Machine IDs run from 0 up to this offset, virtual IDs start at it, and event IDs are
         * negative. Because 10_000_000_000 exceeds 2^32 (4294967296), every 32-bit virtual ID maps
         * above it: virtualIdToLong(3) is 10_000_000_003, and virtualIdToLong(-1) masks to
         * 4294967295 and gives 14_294_967_295. longToVirtualId reverses this by truncation:
         * 13_000_000_000 leaves 3_000_000_000, which wraps to -1_294_967_296 as an Int and masks
         * back to the same Long.
         */
        const val VIRTUAL_SIGNAL_ID_OFFSET = 10_000_000_000L // 10 billion, beyond 32-bit range

        /**
         * Converts a 32-bit signed int to an unsigned 64-bit long.
         * For example, -10 becomes 4294967286L (0xFFFFFFF6).
         */
        fun intToMachineSignalId(id: Int): Long = id.toLong() and 0xFFFFFFFFL

        /**
         * Converts a 64-bit long to a 32-bit signed int.
         * This will lose the high 32 bits of the long.
         * For example, 4294967286L (0xFFFFFFF6) becomes -10.
         */
        fun longToMachineSignalId(id: Long): Int = id.toInt()

        /**
         * Converts a 64-bit event ID to a 32-bit signed int.
         * The 64-bit ID is truncated to 32 bits and negated.
         * @param id The 64-bit event signal ID.
         * @return The 32-bit signed integer representation of the event ID.
         */
        fun longToEventId(id: Long): Int = -id.toInt()

        /**
         * Converts a 32-bit signed int event ID representation to a 64-bit event ID.
         * This reverses the operation performed by `longToEventId`, restoring the original 64-bit event ID.
         * @param eventId The 32-bit signed integer event signal ID.
         * @return The 64-bit event signal ID.
         */
        fun eventIdToLong(eventId: Int): Long = -eventId.toLong()

        /**
         * Converts a 64-bit virtual signal ID to a 32-bit signed int.
         * This subtracts the virtual signal offset from the given 64-bit ID to extract the corresponding 32-bit ID.
         * @param id The 64-bit virtual signal ID.
         * @return The 32-bit signed integer representation of the virtual signal ID.
         */
        fun longToVirtualId(id: Long): Int = (id - VIRTUAL_SIGNAL_ID_OFFSET).toInt()

        /**
         * Converts a 32-bit signed int virtual signal ID representation to a 64-bit virtual signal ID.
         * This adds the virtual signal offset to the given 32-bit ID to restore the original 64-bit ID.
         * @param virtualId The 32-bit signed integer virtual signal ID.
         * @return The 64-bit virtual signal ID.
         */
        fun virtualIdToLong(virtualId: Int): Long = VIRTUAL_SIGNAL_ID_OFFSET + (virtualId.toLong() and 0xFFFFFFFFL)

        /**
         * Determines if a 64-bit ID represents a event signal.
         * In the 64 bit domain, event signals use negative values.
         * @param signalId The 64-bit ID to check.
         * @return true if the ID represents a event signal, false otherwise.
         */
        fun isEventSignal(signalId: Long): Boolean {
            // Event IDs cross to the service as positive ints: longToEventId(-5) is 5, and
            // eventIdToLong(5) gives -5 again.
            return signalId < 0
        }

        /**
         * Determines if a 64-bit ID represents a virtual signal.
         * @param signalId The 64-bit ID to check.
         * @return true if the ID represents a virtual signal, false otherwise.
         */
        fun isVirtualSignal(signalId: Long): Boolean {
            return signalId >= VIRTUAL_SIGNAL_ID_OFFSET
        }

        /**
         * Determines if a 64-bit ID represents a machine signal.
         * Machine signals are the non-negative IDs below VIRTUAL_SIGNAL_ID_OFFSET.
         * @param signalId The 64-bit ID to check.
         * @return true if the ID represents a machine signal, false otherwise.
         */
        fun isMachineSignal(signalId: Long): Boolean {
            // The three predicates place every Long in exactly one group, so the order of the when
            // branches in readSignal, writeSignal and partitionSignalIds does not change the
            // result. longToMachineSignalId keeps only the low 32 bits, so only machine IDs up to
            // 4294967295 survive the round trip to Int and back.
            return !isEventSignal(signalId) && !isVirtualSignal(signalId)
        }

        /**
         * Partitions a LongArray of signal IDs into three separate IntArray instances: machine signal IDs, event signal IDs, and virtual signal IDs.
         * This function is used to prepare signal IDs for AIDL communication, where different types of signals need to be handled separately.
         * It leverages `SignalIdConverter` to convert from the 64-bit long representation to the 32-bit int representation required by the AIDL interface,
         * accounting for the different ranges used to represent machine signals (unsigned int), event signals (negative), and virtual signals (offset).
         * @param signalIds The array of 64-bit signal IDs to partition.
         * @return A Triple containing three IntArray instances: the first for machine signal IDs, the second for event signal IDs, and the third for virtual signal IDs.
         */
        internal fun partitionSignalIds(signalIds: LongArray): Triple<IntArray, IntArray, IntArray> {
            val machineSignalIds = mutableListOf<Int>()
            val eventSignalIds = mutableListOf<Int>()
            val virtualSignalIds = mutableListOf<Int>()

            // Input order is kept within each output array and duplicates are not removed. An
            // empty input yields three empty arrays, and the register methods skip empty arrays.
            for (id in signalIds) {
                when {
                    isMachineSignal(id) -> {
                        machineSignalIds.add(longToMachineSignalId(id))
                    }
                    isEventSignal(id) -> {
                        eventSignalIds.add(longToEventId(id))
                    }
                    isVirtualSignal(id) -> {
                        virtualSignalIds.add(longToVirtualId(id))
                    }
                    else -> {
                        Log.w(LOG_TAG, "Unknown signal ID type in partitionSignalIds: $id")
                    }
                }
            }

            return Triple(
                machineSignalIds.toIntArray(),
                eventSignalIds.toIntArray(),
                virtualSignalIds.toIntArray()
            )
        }
    }


    /** Service connection, implemented as an anonymous instance. */
    private val serviceConnection = object : ServiceConnection {
        // On API 29 and later this runs on a connectionExecutor thread, on older levels on the
        // main thread. Connection listeners are called synchronously on that thread.
        override fun onServiceConnected(name: ComponentName, service: IBinder) = synchronized(connectionListeners) {
            Log.i(LOG_TAG, "Connected to MachineService")
            // The binder must be set before the latch opens. waitForBind returns isConnected()
            // right after await, so swapping these two lines would let a released waiter see null
            // and fail.
            mSignalsBinder = ISignals.Stub.asInterface(service)
            serviceLatch.countDown()
            // Notify all connection listeners of the connection
            connectionListeners.forEach { it.onServiceConnected() }
            // Reset reconnect attempts on successful connection
            reconnectJob?.cancel()
            // Cancelling reconnectJob stops a pending delayed bindService. Resetting the counter
            // gives each later disconnection a fresh budget of MAX_RECONNECT_ATTEMPTS.
            reconnectAttempts = 0
        }

        override fun onServiceDisconnected(name: ComponentName): Unit = synchronized(connectionListeners) {
            Log.w(LOG_TAG, "Lost connection to MachineService $name")
            // The latch is still open from the earlier connection, so waitForBind returns false at
            // once until bindService installs a new latch. Calls made during the
            // RECONNECT_DELAY_MS wait therefore fail fast instead of blocking.
            mSignalsBinder = null
            // Notify all connection listeners of the disconnection
            connectionListeners.forEach { it.onServiceDisconnected() }

            // Attempt to reconnect only if not exceeded max attempts
            if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                // The counter resets only in onServiceConnected, so at most MAX_RECONNECT_ATTEMPTS
                // rebinds are made across consecutive disconnections, each one RECONNECT_DELAY_MS
                // after its disconnection. Retries are scheduled only from here; a bind that fails
                // inside bindService does not schedule another.
                reconnectAttempts++
                reconnectJob = coroutineScope.launch {
                    delay(RECONNECT_DELAY_MS) // Wait before reconnecting
                    Log.i(LOG_TAG, "Attempting to reconnect to MachineService... (Attempt $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")
                    bindService() // Attempt to bind again
                }
            } else {
                Log.e(LOG_TAG, "Max reconnection attempts reached. Giving up.")
            }
        }
    }

    // Runs after serviceConnection is initialized, so binding uses a valid connection
    init {
        bindService()
    }

    internal fun bindService() {
        Log.d(LOG_TAG, "Binding to MachineService")
        // Reset the latch for a new service connection attempt
        serviceLatch = CountDownLatch(NUM_SERVICES)
        try {
            // The Executor overload of Context.bindService exists from API 29. There the
            // connection callbacks run on connectionExecutor; on older levels they run on the main
            // thread.
            val isBound = if (Build.VERSION.SDK_INT >= 29) {
                context.bindService(
                    BIND_INTENT,
                    Context.BIND_AUTO_CREATE,
                    connectionExecutor,
                    serviceConnection
                )
            } else {
                context.bindService(
                    BIND_INTENT, serviceConnection, Context.BIND_AUTO_CREATE)
            }
            // Counting down here lets waitForBind return false at once, since mSignalsBinder stays
            // null, instead of waiting out the full timeout.
            if (!isBound) {
                Log.e(LOG_TAG, "Bind service call failed immediately")
                // Count down the latch immediately to prevent hanging threads
                serviceLatch.countDown()
            }
            Log.i(LOG_TAG, "Bind service result: $isBound")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception while binding to MachineService: ${e.message}")
            // Any exception from bindService is handled like a failed bind, so waiters are
            // released rather than timing out.
            serviceLatch.countDown() // Ensure the latch is released if an exception occurs
        }
    }

    /**
     * Unbinds from the MachineService; a pending reconnect is cancelled first so it cannot bind
     * again.
     */
    fun close() {
        reconnectJob?.cancel()
        try {
            context.unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception while unbinding from MachineService: ${e.message}")
        }
    }



    companion object {
        private const val LOG_TAG = "MachineSignalsHandler"
        /**
         * Each bind has a single outcome, so one countDown, from a connection or a failed bind,
         * releases all waiters.
         */
        private const val NUM_SERVICES = 1
        private const val SERVICE_BIND_TIMEOUT_S = 2L
        private const val RECONNECT_DELAY_MS: Long = 5000 // 5 seconds delay between reconnection attempts
        /**
         * With RECONNECT_DELAY_MS at 5000, ten attempts give about 50 s of retrying after repeated
         * disconnections.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 10

        // Action used when binding to the service
        const val MACHINE_SIGNALS_BIND_ACTION = "MACHINE_SIGNALS_BIND_ACTION"

        /** Intent to use when binding to the service. */
        private val BIND_INTENT: Intent = Intent()
            .setClassName("se.zalredex.cbu.machineservice",
                "se.zalredex.cbu.machineservice.MachineService")
            .setAction(MACHINE_SIGNALS_BIND_ACTION)

        // A no-signal signal
        val EMPTY_SIGNAL = MachineSignal(0.0, 0)
    }
}
