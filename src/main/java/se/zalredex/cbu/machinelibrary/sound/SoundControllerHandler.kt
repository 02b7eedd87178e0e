package se.zalredex.cbu.machinelibrary.sound

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.AssetFileDescriptor
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.util.Log

import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import se.zalredex.cbu.machinelibrary.communication.ISoundController
import se.zalredex.cbu.machinelibrary.internal.ThreadPerTaskExecutor

/**
 * Helper class to conveniently use the [ISoundController] interface by managing raw resource lifecycles.
 * 
 * This class handles service binding automatically and provides a simplified way to play sounds 
 * directly from your app's raw resources without dealing with ParcelFileDescriptors.
 */
class SoundControllerHandler(private val context: Context) {
    companion object {
        private const val LOG_TAG = "SoundControllerHandler"

        /**
         * Action string used to bind to the SoundController service.
         */
        const val SOUND_CONTROLLER_BIND_ACTION = "SOUND_CONTROLLER_BIND_ACTION"

        /**
         * Targets an explicit component plus action, and is shared by every handler instance.
         */
        private val BIND_INTENT = Intent()
            .setClassName("se.zalredex.cbu.machineservice", "se.zalredex.cbu.machineservice.MachineService")
            .setAction(SOUND_CONTROLLER_BIND_ACTION)
        
        private const val SERVICE_BIND_TIMEOUT_S = 2L
        /**
         * One connection callback is enough to release every caller blocked in waitForBind.
         */
        private const val NUM_SERVICES = 1

        // Reconnection constants
        private const val RECONNECT_DELAY_MS = 5000L
        private const val MAX_RECONNECT_ATTEMPTS = 10
    }

    @Volatile
    private var mSoundBinder: ISoundController? = null
    /**
     * bindService swaps in a new latch from the reconnect coroutine while other threads may be
     * awaiting it.
     */
    @Volatile
    private var serviceLatch = CountDownLatch(NUM_SERVICES)
    /**
     * On API 29+ the connection callbacks run on a fresh thread, so a main-thread caller blocked
     * in waitForBind can still be released.
     */
    private val connectionExecutor = ThreadPerTaskExecutor()

    // Coroutine components for reconnection
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private var reconnectJob: Job? = null
    /**
     * Counts disconnects since the last successful connect, which resets it to 0.
     */
    internal var reconnectAttempts = 0

    private fun isConnected() = (mSoundBinder != null)

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.i(LOG_TAG, "Connected to SoundController service")
            mSoundBinder = ISoundController.Stub.asInterface(service)
            // The binder is assigned before the countdown so released waiters see it as non-null.
            serviceLatch.countDown()
            // Cancel any ongoing reconnect attempts
            reconnectJob?.cancel()
            reconnectAttempts = 0
        }

        // Each disconnect schedules one rebind after 5 s; after 10 disconnects with no connect in
        // between, retrying stops.
        override fun onServiceDisconnected(name: ComponentName) {
            Log.w(LOG_TAG, "Lost connection to SoundController service $name")
            mSoundBinder = null

            // Start reconnection loop
            if (reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                reconnectAttempts++
                reconnectJob = coroutineScope.launch {
                    delay(RECONNECT_DELAY_MS)
                    Log.i(LOG_TAG, "Attempting to reconnect to SoundController... (Attempt $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")
                    bindService()
                }
            } else {
                Log.e(LOG_TAG, "Max reconnection attempts reached. Giving up.")
            }
        }
    }

    /**
     * Binding starts at construction so that the first call usually finds the latch already
     * released.
     */
    init {
        // Bind when created and stay bound
        bindService()
    }

    /**
     * Starts audio playback for a sound from a raw resource.
     * @param soundId custom identifier for this sound instance
     * @param resId raw resource ID (e.g., R.raw.my_sound)
     * @param loop whether to loop playback
     * @param usage AudioControllerHelper.USAGE_* hint
     */
    fun startAudioFromRaw(
        soundId: Int,
        resId: Int,
        loop: Boolean = false,
        usage: Int,
    ): Boolean {
        // Can block the calling thread for up to SERVICE_BIND_TIMEOUT_S (2 s).
        if (waitForBind()) {
            var afd: AssetFileDescriptor? = null
            var pfd: ParcelFileDescriptor? = null
            try {
                afd = context.resources.openRawResourceFd(resId)
                // Dup so binder can close its own copy without affecting our afd
                pfd = ParcelFileDescriptor.dup(afd.fileDescriptor)
                // A raw resource sits inside the APK, so the service must read only length bytes
                // from startOffset. If the binder is null, the result is false.
                val started = mSoundBinder?.startAudio(
                    soundId,
                    pfd,
                    afd.startOffset,
                    afd.length,
                    loop,
                    usage
                ) ?: false
                Log.d(LOG_TAG, "Requested audio start soundId=$soundId resId=$resId usage=$usage loop=$loop")
                return started
            } catch (e: IOException) {
                Log.e(LOG_TAG, "Failed to open raw resource: ${e.message}", e)
                return false
            } catch (e: RemoteException) {
                Log.e(LOG_TAG, "RemoteException during startAudio: ${e.message}", e)
                return false
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Exception during startAudio: ${e.message}", e)
                return false
            } finally {
                // Close our own descriptors; binder has its own dup
                try {
                    afd?.close()
                    pfd?.close()
                } catch (e: IOException) {
                    Log.w(LOG_TAG, "Failed to close descriptors: ${e.message}")
                }
            }
        } else {
            Log.i(LOG_TAG, "Service not bound, cannot start audio")
            return false
        }
    }

    /**
     * Stop playback for a sound.
     * @param soundId previously used soundId
     */
    fun stopAudio(soundId: Int): Boolean {
        if (waitForBind()) {
            return try {
                // A null binder skips the call yet still returns true, so true only means no
                // RemoteException.
                mSoundBinder?.stopAudio(soundId)
                Log.d(LOG_TAG, "Requested audio stop soundId=$soundId")
                true
            } catch (e: RemoteException) {
                Log.e(LOG_TAG, "RemoteException during stopAudio: ${e.message}", e)
                false
            }
        } else {
            Log.i(LOG_TAG, "Service not bound, cannot stop audio")
            return false
        }
    }

    /**
     * Stop all active audio sessions managed by the sound controller service.
     */
    fun stopAllAudio(): Boolean {
        if (waitForBind()) {
            return try {
                mSoundBinder?.stopAllAudio()
                Log.d(LOG_TAG, "Requested stopAllAudio")
                true
            } catch (e: RemoteException) {
                Log.e(LOG_TAG, "RemoteException during stopAllAudio: ${e.message}", e)
                false
            }
        } else {
            Log.i(LOG_TAG, "Service not bound, cannot stop all audio")
            return false
        }
    }

    private fun waitForBind(): Boolean {
        // Below API 29 the connect callback runs on the main thread, so waiting there could only
        // time out.
        if (Build.VERSION.SDK_INT < 29 && Looper.myLooper() == Looper.getMainLooper()) return isConnected()
        try {
            // Returns at once if the latch is already zero. A failed bind also counts it down, so
            // isConnected makes the final call.
            if (!serviceLatch.await(SERVICE_BIND_TIMEOUT_S, TimeUnit.SECONDS)) {
                Log.w(LOG_TAG, "Service bind timeout")
                return false
            }
            return isConnected()
        } catch (e: InterruptedException) {
            Log.e(LOG_TAG, "Interrupted while waiting for service bind: ${e.message}")
            // Restores the interrupt flag for code further up the stack.
            Thread.currentThread().interrupt()
            return false
        }
    }

    internal fun bindService() {
        Log.d(LOG_TAG, "Binding to SoundController service")

        // Reset latch to allow waiting for new connection
        serviceLatch = CountDownLatch(NUM_SERVICES)

        try {
            // The executor overload of bindService exists from API 29.
            val result = if (Build.VERSION.SDK_INT >= 29) {
                context.bindService(
                    BIND_INTENT,
                    Context.BIND_AUTO_CREATE,
                    connectionExecutor,
                    serviceConnection
                )
            } else {
                context.bindService(
                    BIND_INTENT,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }
            // Releasing the latch lets waitForBind return without waiting out the timeout. It then
            // reports false because no binder is set.
            if (!result) {
                Log.e(LOG_TAG, "Bind service call failed immediately")
                serviceLatch.countDown() // Release immediately if bind fails instantly
            }
            Log.i(LOG_TAG, "Bind service result: $result")
        } catch (e: Exception) {
             Log.e(LOG_TAG, "Exception while binding to SoundController service: ${e.message}")
             serviceLatch.countDown() // Release on exception
        }
    }

    /**
     * Unbinds from the SoundController service; a pending reconnect is cancelled first so it
     * cannot bind again.
     */
    fun close() {
        reconnectJob?.cancel()
        try {
            context.unbindService(serviceConnection)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Exception while unbinding from SoundController service: ${e.message}")
        }
    }
}
