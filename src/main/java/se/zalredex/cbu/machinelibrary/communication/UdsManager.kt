/*
 * Wraps a bound Android service that exposes a UDS interface, so callers can read parameters, set
 * DTC status and send DID or DTC requests. Binding starts in the constructor, and the
 * ServiceConnection callbacks store the binder interface in udsApi. They also open the
 * CountDownLatch that blocking callers wait on in waitForBind. The synchronous calls return false
 * on any failure, while the suspend requests go through executeUdsCall, which turns the service's
 * asynchronous callback into a Result. A disconnect clears udsApi, fails the suspend calls still
 * waiting, resets the latch and schedules a delayed rebind; close cancels that rebind and unbinds.
 */
package se.zalredex.cbu.machinelibrary.communication

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import se.zalredex.cbu.machinelibrary.communication.parcels.ByteArrayWrapper
import se.zalredex.cbu.machinelibrary.communication.parcels.UdsResponse

class UdsManager(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    companion object {
        private const val LOG_TAG = "UdsManager"
        /**
         * Counted in seconds, since waitForBind passes TimeUnit.SECONDS, so a blocking caller
         * waits at most 2 s for a connection.
         */
        private const val SERVICE_TIMEOUT = 2L
        const val UDS_MANAGER_BIND_ACTION = "BIND_UDS_MANAGER"
        private const val RECONNECT_DELAY_MS = 5000L
        private const val MAX_RECONNECT_ATTEMPTS = 10
    }

    /**
     * Names the target package and class explicitly, so the bind reaches only that component; the
     * action is set on the same intent.
     */
    private val BIND_INTENT = Intent().apply {
        setClassName("se.zalredex.cbu.machineservice", "se.zalredex.cbu.machineservice.MachineService")
        action = UDS_MANAGER_BIND_ACTION
    }

    /**
     * Volatile because it is written by the connection callbacks and read from the IO threads that
     * make the calls.
     */
    @Volatile
    private var udsApi: IUdsApi? = null
    /**
     * UDS calls waiting for their reply; a disconnect fails them, as no reply will come.
     */
    private val pendingCalls = ConcurrentHashMap.newKeySet<CancellableContinuation<List<UdsResponse>>>()
    /**
     * Replaced with a fresh, closed latch on each disconnect, so it must be volatile for waiting
     * threads to see the new one; it is counted down on connect or on a failed bind attempt.
     */
    @Volatile
    private var serviceLatch = CountDownLatch(1)
    private var connectionListener: IServiceConnectionListener? = null
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private var reconnectJob: Job? = null
    /**
     * Counts the rebinds scheduled since the last successful connect; onServiceConnected sets it
     * back to 0.
     */
    private var reconnectAttempts = 0

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(LOG_TAG, "Connected to UdsManager")
            udsApi = IUdsApi.Stub.asInterface(service)
            // The latch opens only after udsApi is set, so a thread released from waitForBind
            // finds a non-null interface through isConnected.
            serviceLatch.countDown()
            connectionListener?.onServiceConnected()
            // A connect ends any pending retry and restarts the attempt count.
            reconnectJob?.cancel()
            reconnectAttempts = 0
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.w(LOG_TAG, "Disconnected from UdsManager")
            udsApi = null
            // Cancels each waiting call with a RemoteException, so the suspendCancellableCoroutine
            // in executeUdsCall throws and the call returns Result.failure.
            pendingCalls.forEach { it.cancel(RemoteException("Disconnected from UdsManager")) }
            // A new closed latch makes later waitForBind calls block until the next connect,
            // instead of passing straight through the old opened one.
            serviceLatch = CountDownLatch(1)
            connectionListener?.onServiceDisconnected()
            // With a limit of 10 and a delay of 5000 ms, ten disconnects with no connect between
            // them schedule ten rebinds, each at least 5 s after its disconnect; the eleventh
            // disconnect only logs.
            if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                reconnectJob =
                    coroutineScope.launch {
                        reconnectAttempts++
                        delay(RECONNECT_DELAY_MS)
                        Log.i(LOG_TAG, "Attempting to reconnect to UdsManager... (Attempt $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")
                        bindService()
                    }
            } else {
                Log.e(LOG_TAG, "Max reconnection attempts reached. Giving up.")
            }
        }
    }

    init {
        bindService()
    }

    private fun isBound(): Boolean = udsApi != null

    /**
     * Both conditions are needed because a failed bind also counts the latch down, so an open
     * latch alone does not mean the service is connected.
     */
    fun isConnected(): Boolean = isBound() && (serviceLatch.count == 0L)

    private fun bindService() {
        Log.i(LOG_TAG, "Binding to UdsManager")
        try {
            context.bindService(BIND_INTENT, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception while binding to UdsManager: ${e.message}")
            // Releases waiters right away, and isConnected still reports false because udsApi
            // stays null.
            serviceLatch.countDown()
        }
    }

    /**
     * Returns true only when connected; off the main thread it blocks up to SERVICE_TIMEOUT on the
     * latch first.
     */
    private fun waitForBind(): Boolean {
        // The connect callback runs on the main thread, so waiting there could only time out.
        if (Looper.myLooper() == Looper.getMainLooper()) return isConnected()
        try {
            if (!serviceLatch.await(SERVICE_TIMEOUT, TimeUnit.SECONDS)) {
                Log.w(LOG_TAG, "Service bind timeout")
                return false
            }
            return isConnected()
        } catch (e: InterruptedException) {
            Log.e(LOG_TAG, "Interrupted while waiting for service bind: ${e.message}")
            // Restores the interrupt flag that await cleared, so code further up the stack can
            // still see it.
            Thread.currentThread().interrupt()
            return false
        }
    }

    /**
     * Reports the current state to the new listener at once, so it does not have to wait for the
     * next connection change.
     */
    fun setConnectionListener(connectionListener: IServiceConnectionListener) {
        this.connectionListener = connectionListener
        if (isBound()) {
            this.connectionListener?.onServiceConnected()
        } else {
            this.connectionListener?.onServiceDisconnected()
        }
    }

    /**
     * Blocks for the bind; it returns false when there is no connection within the timeout, when
     * the remote call throws RemoteException, or when udsApi is null at call time, and otherwise
     * returns the service's result.
     */
    fun readParamData(
        parameterName: String,
        isRamParameter: Boolean,
        paramData: ByteArrayWrapper,
        parameterSize: Int,
    ): Boolean {
        if (waitForBind()) {
            try {
                return udsApi?.readParamData(parameterName, isRamParameter, paramData, parameterSize) ?: false
            } catch (e: RemoteException) {
                Log.e(LOG_TAG, "RemoteException in readParamData: ${e.message}")
            }
        } else {
            Log.e(LOG_TAG, "Service not bound, cannot perform readParamData")
        }
        return false
    }

    /**
     * Follows the same wait, call and false-on-failure path as readParamData, without the size
     * argument.
     */
    fun readParamDataWithoutSize(
        parameterName: String,
        isRamParameter: Boolean,
        paramData: ByteArrayWrapper,
    ): Boolean {
        if (waitForBind()) {
            try {
                return udsApi?.readParamDataWithoutSize(parameterName, isRamParameter, paramData) ?: false
            } catch (e: RemoteException) {
                Log.e(LOG_TAG, "RemoteException in readParamDataWithoutSize: ${e.message}")
            }
        } else {
            Log.e(LOG_TAG, "Service not bound, cannot perform readParamDataWithoutSize")
        }
        return false
    }

    /**
     * Uses the same connection check and false-on-failure handling as the parameter reads.
     */
    fun setDtcStatus(dtcName: String, status: Boolean): Boolean {
        if (waitForBind()) {
            try {
                return udsApi?.setDtcStatus(dtcName, status) ?: false
            } catch (e: RemoteException) {
                Log.e(LOG_TAG, "RemoteException in setDtcStatus: ${e.message}")
            }
        } else {
            Log.e(LOG_TAG, "Service not bound, cannot perform setDtcStatus")
        }
        return false
    }

    /**
     * Runs on ioDispatcher so the blocking latch wait in waitForBind does not hold the caller's
     * thread. apiCall must pass the given callback to the service, whose reply or error resumes
     * the suspended coroutine.
     */
    private suspend fun executeUdsCall(
        apiCall: (IUdsResponsesReceivedCallback) -> Unit,
    ): Result<List<UdsResponse>> =
        withContext(ioDispatcher) {
            if (!waitForBind()) {
                val errorMessage = "Service not bound, cannot perform UDS call"
                Log.e(LOG_TAG, errorMessage)
                return@withContext Result.failure(IllegalStateException(errorMessage))
            }

            try {
                val responses =
                    suspendCancellableCoroutine<List<UdsResponse>> { continuation ->
                        // Added before udsApi is checked, so a disconnect from here on fails it.
                        pendingCalls.add(continuation)
                        val callback =
                            object : IUdsResponsesReceivedCallback.Stub() {
                                override fun onUdsResponseReceived(responses: Array<UdsResponse>) {
                                    // The isActive check keeps only the first outcome, so a reply
                                    // arriving after a disconnect or a caller cancellation is
                                    // dropped instead of resuming again.
                                    if (continuation.isActive) {
                                        continuation.resume(responses.toList())
                                    }
                                }

                                override fun onUdsResponseError(errorMessage: String?) {
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(
                                            RemoteException(errorMessage ?: "Unknown UDS response error"),
                                        )
                                    }
                                }
                            }

                        try {
                            if (udsApi != null) {
                                apiCall(callback)
                            } else {
                                // This branch is reached when a disconnect lands between
                                // waitForBind and this point.
                                continuation.resumeWithException(IllegalStateException("UdsApi is null after service bind"))
                            }
                        } catch (e: RemoteException) {
                            continuation.resumeWithException(e)
                        }
                    }
                Result.success(responses)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Exception in UDS call: ${e.message}")
                Result.failure(e)
            } finally {
                // Removes this call's continuation, now completed or cancelled, along with any
                // others that have already finished, so the set holds only calls still waiting.
                pendingCalls.removeAll { !it.isActive }
            }
        }

    suspend fun requestDid(
        mid: Byte,
        did: ByteArray,
    ): Result<List<UdsResponse>> = executeUdsCall { callback -> udsApi?.requestDid(mid, did, callback) }

    suspend fun requestDids(
        mid: Byte,
        dids: List<ByteArray>,
    ): Result<List<UdsResponse>> = executeUdsCall { callback -> udsApi?.requestDids(mid, dids.map { ByteArrayWrapper(it) }.toMutableList(), callback) }

    suspend fun requestDtcs(
        mid: Byte,
        statusMask: Byte,
    ): Result<List<UdsResponse>> = executeUdsCall { callback -> udsApi?.requestDtcs(mid, statusMask, callback) }

    suspend fun readDTCExtendedDataRecordByDTCNumber(
        mid: Byte,
        dtc: ByteArray,
    ): Result<List<UdsResponse>> = executeUdsCall { callback -> udsApi?.requestDTCExtendedDataRecordByDTCNumber(mid, dtc, callback) }

    /**
     * Cancels a scheduled rebind first, so a rebind still waiting on its delay does not run after
     * the unbind; unbind errors are only logged.
     */
    fun close() {
        reconnectJob?.cancel()
        try {
            context.unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception while unbinding from UdsManager: ${e.message}")
        }
    }
}
