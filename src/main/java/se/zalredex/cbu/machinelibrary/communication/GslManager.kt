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

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import se.zalredex.cbu.machinelibrary.communication.parcels.CanBus
import se.zalredex.cbu.machinelibrary.communication.parcels.GflHandler
import se.zalredex.cbu.machinelibrary.communication.parcels.GflMsg
import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal
import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal.SignalType
import se.zalredex.cbu.machinelibrary.internal.GflException
import se.zalredex.cbu.machinelibrary.internal.ThreadPerTaskExecutor

/**
 * Manager for handling bindings to the GSL service.
 * Simplifies the binding process and provides easy access to methods.
 * Includes self-healing capabilities to reconnect on disconnection.
 */
class GslManager(private val context: Context) {

    companion object {
        const val GSL_MANAGER_BIND_ACTION = "BIND_GSL_MANAGER"
        private const val TAG = "GslManager"
        /**
         * Shared fallback returned by reads that fail or time out, so callers cannot tell a
         * failure from a real reading equal to it.
         */
        private val EMPTY_SIGNAL = MachineSignal(0.0, 0)
        /**
         * A frame equal to this default message is treated by readGflMsg as "no frame available".
         */
        private val EMPTY_FRAME = GflMsg()
        /**
         * Explicit component plus action, so the bind only reaches the service class named in
         * MachineServiceConnection.
         */
        private val BIND_INTENT = Intent().setClassName(
            MachineServiceConnection.SERVICE_PACKAGE,
            MachineServiceConnection.SERVICE_CLASS
        ).setAction(GSL_MANAGER_BIND_ACTION)

        /**
         * With 10 attempts, a run of disconnects spends at least 10 × 5 s = 50 s in delays before
         * giving up.
         */
        private const val RECONNECT_DELAY_MS = 5000L
        private const val MAX_RECONNECT_ATTEMPTS = 10
        /**
         * The latch needs exactly one countDown per bind: from onServiceConnected, a failed
         * bindService call or a bind exception.
         */
        private const val NUM_GSL_SERVICES = 1
    }

    // Points to the GSL service extending the interface
    @Volatile
    private var mGslBinder: IGsl? = null

    // Timeout time for connecting to the GSL service
    private val gslServiceTimeout: Long = 2

    // Latch used to signal when the bind is complete.
    // Defined as volatile as it is reset every time the service is bound/reconnected.
    @Volatile
    private var gslServiceLatch = CountDownLatch(NUM_GSL_SERVICES)

    /**
     * Used only on API 29+, where bindService delivers the connection callbacks on this executor
     * instead of the main thread.
     */
    private val gslConnectionExecutor = ThreadPerTaskExecutor()

    private var connectionListener: IServiceConnectionListener? = null

    // Coroutine scope for managing the reconnection job
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var reconnectJob: Job? = null
    private var reconnectAttempts = 0

    /**
     * Sets the listener for connection state changes and notifies it of the current state.
     */
    fun setConnectionListener(connectionListener: IServiceConnectionListener) {
        // The listener is told the current state at once, so one set after the bind completed
        // still sees the connected state.
        this.connectionListener = connectionListener
        if (isConnected()) {
            this.connectionListener?.onServiceConnected()
        } else {
            this.connectionListener?.onServiceDisconnected()
        }
    }

    val mGslConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.i(TAG, "Connected to GSL service")
            mGslBinder = IGsl.Stub.asInterface(service)
            // Released before the listener is notified, so threads blocked in waitForBind proceed
            // as soon as the binder is set.
            gslServiceLatch.countDown()
            connectionListener?.onServiceConnected()

            // Reset reconnect state on successful connection
            reconnectJob?.cancel()
            // Only a successful connection resets the counter; failed rebinds keep counting
            // towards MAX_RECONNECT_ATTEMPTS.
            reconnectAttempts = 0
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "Lost connection to GSL service")
            // From here until the next rebind the old latch is already at zero, so calls fail fast
            // instead of waiting 2 s.
            mGslBinder = null
            connectionListener?.onServiceDisconnected()

            // Trigger automatic reconnection
            tryReconnect()
        }
    }

    /**
     * Creates a GslManager and binds to the necessary Gsl services
     */
    init {
        Log.d(TAG, "Created GslManager")
        bindGsl()
    }

    /**
     * A disconnect callback or a failed rebind schedules an attempt; the job is replaced so at
     * most one delayed rebind is pending.
     */
    private fun tryReconnect() {
        // Cancel any existing reconnect job
        reconnectJob?.cancel()

        reconnectJob = scope.launch {
            // Once the limit is hit, further disconnects only log; the manager stays unbound.
            if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                reconnectAttempts++
                Log.i(TAG, "Attempting to reconnect to GSL service... (Attempt $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")

                delay(RECONNECT_DELAY_MS)

                // Rebinding also resets the latch
                bindGsl()
            } else {
                Log.e(TAG, "Max reconnection attempts reached. Giving up.")
            }
        }
    }

    /**
     * Reads a signal from the GSL service via signal ID
     */
    fun readSignal(signalId: Int): MachineSignal {
        // Blocks for up to 2 s while a bind is pending, then falls back to EMPTY_SIGNAL on
        // timeout, disconnect or a remote failure.
        return if (waitForBind()) {
            try {
                mGslBinder?.readSignal(signalId) ?: EMPTY_SIGNAL
            } catch (e: RemoteException) {
                EMPTY_SIGNAL
            }
        } else {
            EMPTY_SIGNAL
        }
    }

    fun writeSignal(signalId: Int, value: Double): Boolean {
        return if (waitForBind()) {
            try {
                mGslBinder?.writeSignal(signalId, value) ?: false
            } catch (e: RemoteException) {
                false
            }
        } else {
            false
        }
    }

    /**
     * Reads a machine signal from the GSL service via signal ID.
     */
    fun readMachineSignal(signalId: Int): MachineSignal? {
        return if (waitForBind()) {
            try {
                // Null here means the binder was cleared between the wait and this call; the other
                // failure paths return EMPTY_SIGNAL.
                mGslBinder?.readMachineSignal(signalId)
            } catch (e: RemoteException) {
                Log.d(TAG, "GslManager readMachineSignal failed")
                EMPTY_SIGNAL
            }
        } else {
            Log.d(TAG, "GslManager not connected")
            EMPTY_SIGNAL
        }
    }

    fun writeMachineSignal(signalId: Int, value: Double): Boolean {
        return if (waitForBind()) {
            try {
                mGslBinder?.writeMachineSignal(signalId, value) ?: false
            } catch (e: RemoteException) {
                false
            }
        } else {
            false
        }
    }

    /**
     * Writes a signal of any type (Int, Long, Float, Boolean) via the GslManager.
     * This is a convenience method that handles the casting to the underlying AIDL interface.
     */
    fun writeMachineSignal(signalId: Int, signal: MachineSignal): Boolean {
        return if (waitForBind()) {
            try {
                // signal.value must have the runtime type matching signalType; a mismatch throws
                // ClassCastException, which only RemoteException handling does not catch.
                when (signal.signalType) {
                    SignalType.INT ->
                        mGslBinder?.writeMachineSignalInt(signalId, signal.value as Int) ?: false

                    SignalType.FLOAT ->
                        mGslBinder?.writeMachineSignalFloat(signalId, signal.value as Float) ?: false

                    SignalType.LONG ->
                        mGslBinder?.writeMachineSignalLong(signalId, signal.value as Long) ?: false

                    SignalType.BOOLEAN ->
                        mGslBinder?.writeMachineSignalBool(signalId, signal.value as Boolean) ?: false

                    SignalType.DOUBLE ->
                        mGslBinder?.writeMachineSignal(signalId, signal.value as Double) ?: false

                    else -> {
                        Log.w(TAG, "Unsupported signal type for writeMachineSignal: ${signal.signalType}")
                        false
                    }
                }
            } catch (e: RemoteException) {
                false
            }
        } else {
            false
        }
    }

    fun readRawSignal(signalId: Int): ByteArray {
        return if (waitForBind()) {
            try {
                mGslBinder?.readRawSignal(signalId) ?: byteArrayOf()
            } catch (e: RemoteException) {
                byteArrayOf()
            }
        } else {
            byteArrayOf()
        }
    }

    fun writeRawSignal(signalId: Int, value: ByteArray?): Boolean {
        return if (waitForBind()) {
            try {
                mGslBinder?.writeRawSignal(signalId, value) ?: false
            } catch (e: RemoteException) {
                false
            }
        } else {
            false
        }
    }

    fun registerFrame(canBus: CanBus?, frameId: Int, extended: Boolean,
                      maxQueueSize: Byte): GflHandler? {
        return if (waitForBind()) {
            try {
                mGslBinder?.registerFrame(canBus, frameId, extended, maxQueueSize)
            } catch (e: RemoteException) {
                null
            }
        } else {
            null
        }
    }

    @Deprecated("")
    fun readFrame(handler: GflHandler?): ByteArray {
        // Unlike most calls here, this does not wait for a pending bind; it returns an empty array
        // unless already connected.
        return if (isConnected()) {
            try {
                mGslBinder?.readFrame(handler) ?: byteArrayOf()
            } catch (e: RemoteException) {
                byteArrayOf()
            }
        } else {
            byteArrayOf()
        }
    }

    @Throws(GflException::class)
    fun readGflMsg(handler: GflHandler?): GflMsg {
        // Does not wait for a pending bind; every failure surfaces as GflException rather than a
        // fallback value.
        return if (isConnected()) {
            try {
                val frame = mGslBinder?.readGflMsg(handler)
                // Both null and a default-valued message mean the queue for this handler had
                // nothing to return.
                if (EMPTY_FRAME == frame || frame == null) {
                    throw GflException("No frame available")
                } else {
                    frame
                }
            } catch (e: RemoteException) {
                throw GflException("Failed to reach Gfl service")
            }
        } else throw GflException("Gfl service not connected")
    }

    fun writeFrame(canBus: CanBus?, frameId: Int, extended: Boolean, data: ByteArray?): Boolean {
        return if (waitForBind()) {
            try {
                mGslBinder?.writeFrame(canBus, frameId, extended, data) ?: false
            } catch (e: RemoteException) {
                false
            }
        } else {
            false
        }
    }

    fun unregisterFrame(handler: GflHandler?): Boolean {
        // Does not wait for a pending bind; returns false unless already connected.
        return if (isConnected()) {
            try {
                mGslBinder?.unregisterFrame(handler) ?: false
            } catch (e: RemoteException) {
                false
            }
        } else {
            false
        }
    }

    /**
     * Registers a listener for signal changes
     */
    fun registerGSLListener(signalListener: ISignalListener?, signalIds: IntArray?) {
        // Failures are only logged; the caller gets no indication that the listener was not
        // registered.
        if (waitForBind()) {
            try {
                mGslBinder?.registerGSLListener(signalListener, signalIds)
            } catch (e: RemoteException) {
                Log.d(TAG, "Failed to register GSL listener")
            }
        } else {
            Log.d(TAG, "GslManager not connected")
        }
    }

    /**
     * Unregisters a previously registered listener
     */
    fun unregisterGSLListener(signalListener: ISignalListener?) {
        if (waitForBind()) {
            try {
                mGslBinder?.unregisterGSLListener(signalListener)
            } catch (e: RemoteException) {
                Log.d(TAG, "Failed to unregister GSL listener")
            }
        }
    }

    /**
     * Registers a listener for machine signal changes
     */
    fun registerMachineSignalListener(signalListener: ISignalListener?, signalIds: IntArray?) {
        if (waitForBind()) {
            try {
                mGslBinder?.registerMachineSignalListener(signalListener, signalIds)
            } catch (e: RemoteException) {
                Log.d(TAG, "Failed to register GSL listener")
            }
        } else {
            Log.d(TAG, "GslManager not connected")
        }
    }

    /**
     * Unregisters a previously registered listener
     */
    fun unregisterMachineSignalListener(signalListener: ISignalListener?) {
        if (waitForBind()) {
            try {
                mGslBinder?.unregisterMachineSignalListener(signalListener)
            } catch (e: RemoteException) {
                Log.d(TAG, "Failed to unregister GSL listener")
            }
        }
    }

    /**
     * Registers a listener for machine signal received changes
     */
    fun registerMachineSignalReceivedListener(
        signalReceivedListener: ISignalReceivedListener?,
        signalIds: IntArray?
    ) {
        if (waitForBind()) {
            try {
                mGslBinder?.registerSignalReceivedListener(signalReceivedListener, signalIds)
            } catch (e: RemoteException) {
                Log.d(TAG, "Failed to register MachineSignalReceived listener")
            }
        } else {
            Log.d(TAG, "GslManager not connected")
        }
    }

    /**
     * Unregisters a previously registered listener for machine signal receives
     */
    fun unregisterMachineSignalReceivedListener(signalReceivedListener: ISignalReceivedListener?) {
        if (waitForBind()) {
            try {
                mGslBinder?.unregisterSignalReceivedListener(signalReceivedListener)
            } catch (e: RemoteException) {
                Log.d(TAG, "Failed to unregister MachineSignalReceived listener")
            }
        }
    }

    /**
     * Returns true if the Manager is currently bound to the Gsl services
     */
    fun isConnected(): Boolean {
        // Only reflects the binder reference; it turns null on the disconnect callback, not on a
        // failed bind.
        return mGslBinder != null
    }

    /**
     * Blocks the calling thread until the bind has completed or the timeout has passed
     */
    private fun waitForBind(): Boolean {
        // Waits at most gslServiceTimeout (2 s) on the latch of the most recent bind.
        // Below API 29 the connect callback runs on the main thread, so waiting there could only
        // time out.
        if (Build.VERSION.SDK_INT < 29 && Looper.myLooper() == Looper.getMainLooper()) return isConnected()
        return try {
            val success = gslServiceLatch.await(gslServiceTimeout, TimeUnit.SECONDS)
            if (!success)
                Log.w(TAG, "Service bind timeout")
            // The latch also reaches zero when binding fails, so the binder must be checked as
            // well.
            success && isConnected()
        } catch (e: InterruptedException) {
            Log.e(TAG, "Interrupted while waiting for service bind: ${e.message}")
            // Restores the interrupt flag so callers higher up can still see the interruption.
            Thread.currentThread().interrupt()
            false
        }
    }

    /**
     * Binds to services, initializes latch.
     * This is the core method used for both initial connection and reconnection.
     */
    private fun bindGsl() {
        Log.d(TAG, "Binding to GSL service")
        // Replaced before binding so calls made during the rebind wait for this bind, not the
        // already released previous one.
        gslServiceLatch = CountDownLatch(NUM_GSL_SERVICES)
        try {
            // The executor overload of bindService exists from API 29; older versions deliver
            // callbacks on the main thread.
            val bound = if (Build.VERSION.SDK_INT >= 29) {
                context.bindService(BIND_INTENT, Context.BIND_AUTO_CREATE, gslConnectionExecutor, mGslConnection)
            } else {
                context.bindService(BIND_INTENT, mGslConnection, Context.BIND_AUTO_CREATE)
            }
            
            if (!bound) {
                Log.e(TAG, "Bind service call failed immediately")
                // No callback will arrive for a failed bind, so waiters are released now and then
                // see isConnected() as false.
                gslServiceLatch.countDown()
                if (reconnectAttempts > 0) tryReconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception while binding to GSL service: ${e.message}")
            gslServiceLatch.countDown()
            if (reconnectAttempts > 0) tryReconnect()
        }
    }

    /**
     * Unbinds from the GSL service; a pending reconnect is cancelled first so it cannot bind again.
     */
    fun close() {
        reconnectJob?.cancel()
        try {
            context.unbindService(mGslConnection)
        } catch (e: Exception) {
            Log.e(TAG, "Exception while unbinding from GSL service: ${e.message}")
        }
    }
}
