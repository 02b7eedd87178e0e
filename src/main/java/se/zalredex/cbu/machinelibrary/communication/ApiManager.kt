package se.zalredex.cbu.machinelibrary.communication

import android.content.Context
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import se.zalredex.cbu.machinelibrary.sound.SoundControllerHandler

/**
 * Central entry point for the machine library API.
 *
 * ```kotlin
 * val apiManager = ApiManager(applicationContext).also { api ->
 *     api.setConnectionListener(object : IServiceConnectionListener {
 *         override fun onServiceConnected()    { Log.i(TAG, "API ready") }
 *         override fun onServiceDisconnected() { Log.w(TAG, "API disconnected") }
 *     })
 * }
 * ```
 *
 * Managers are created lazily on first access.
 */
class ApiManager(appContext: Context) {

    private val signalsHandler = MachineSignalsHandler(appContext)
    /**
     * Kotlin's default lazy is synchronized, so each manager is built only once, even under
     * concurrent first access.
     */
    private val udsHolder  = lazy { UdsManager(appContext) }
    private val gslHolder  = lazy { GslManager(appContext) }
    private val soundHolder = lazy { SoundControllerHandler(appContext) }

    private val connected = AtomicBoolean(false)

    // Volatile so updates from the service callbacks are visible to callers
    // on other threads.
    @Volatile private var latch = CountDownLatch(NUM_SERVICES)
    @Volatile private var listener: IServiceConnectionListener? = null

    init {
        signalsHandler.setConnectionListener(object : IServiceConnectionListener {
            override fun onServiceConnected() {
                Log.i(TAG, "Machine service connected")
                // Set before the countdown, so a caller released by awaitConnection already sees
                // isConnected() as true.
                connected.set(true)
                // Extra connects without a disconnect do nothing here, because counting down a
                // latch at zero has no effect.
                latch.countDown()
                listener?.onServiceConnected()
            }

            override fun onServiceDisconnected() {
                Log.w(TAG, "Machine service disconnected")
                connected.set(false)
                // A fresh latch makes later awaitConnection calls block until the next connect.
                // Threads already waiting on a latch that was never counted down keep waiting on
                // that old one until they time out.
                latch = CountDownLatch(NUM_SERVICES)
                listener?.onServiceDisconnected()
            }
        })
    }

    // ── Connection management ─────────────────────────────────────────────────

    /**
     * Registers a [listener] to receive service connection events.
     * Immediately reports the current connection state to it.
     */
    fun setConnectionListener(listener: IServiceConnectionListener) {
        this.listener = listener
        // A connect or disconnect that arrives between these two lines can reach the listener
        // twice.
        if (isConnected()) listener.onServiceConnected() else listener.onServiceDisconnected()
    }

    /** `true` once the machine service connection has been established. */
    fun isConnected(): Boolean = connected.get()

    /**
     * Blocks the **current thread** (up to [SERVICE_TIMEOUT_SECONDS]) until the machine service
     * is connected.  Returns `true` if connected within the timeout, `false` otherwise.
     */
    fun awaitConnection(): Boolean {
        return try {
            latch.await(SERVICE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Log.e(TAG, "awaitConnection interrupted", e)
            // Restores the interrupt flag that the exception cleared, so the caller can still see
            // the interrupt.
            Thread.currentThread().interrupt()
            false
        }
    }

    // ── Managers ──────────────────────────────────────────────────────────────

    /** Direct access to the underlying signal layer. */
    val machineSignalsHandler: MachineSignalsHandler get() = signalsHandler

    /** UDS manager. */
    val udsManager: UdsManager get() = udsHolder.value

    /** GSL manager. */
    val gslManager: GslManager get() = gslHolder.value

    /** Sound controller handler. */
    val soundControllerHandler: SoundControllerHandler get() = soundHolder.value

    // ── Constants ─────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "ApiManager"
        private const val SERVICE_TIMEOUT_SECONDS = 2L
        /**
         * One connect callback releases all waiters.
         */
        private const val NUM_SERVICES = 1
    }
}
