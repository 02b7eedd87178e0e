/*
 * Tests SoundControllerHandler against the in-memory machine service that MachineHosts.install
 * binds for the application. Starting a raw resource must store that resource's exact file bytes
 * under its sound id in machine.sounds. Stopping one id or all of them must remove the matching
 * entries, and an id with no resource behind it must return false. On API 28, a call made before
 * the connection is up must return false within a second, then succeed once the main looper has
 * run.
 */
package se.zalredex.cbu.machinelibrary.sound

import android.os.Build
import android.os.Looper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import se.zalredex.cbu.machinelibrary.test.R
import se.zalredex.cbu.machineservice.MachineHosts

@RunWith(RobolectricTestRunner::class)
class SoundControllerHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kotlin runs property initializers top to bottom, so the bind intents are registered before
     * the handler on the next line is constructed.
     */
    private val machine = MachineHosts.install(app).machineService
    private val sound = SoundControllerHandler(app)

    @Test
    fun playsARawResourceAndStopsOneOrAll() {
        assertTrue(sound.startAudioFromRaw(1, R.raw.beep, usage = AudioControllerHelper.USAGE_ALARM))
        // The service stores the bytes it reads from the descriptor at the given offset and
        // length, so equality with the file shows the whole resource was passed; the path is
        // relative to the test's working directory.
        assertArrayEquals(File("src/test/res/raw/beep.wav").readBytes(), machine.sounds[1])
        assertTrue(sound.startAudioFromRaw(2, R.raw.beep, true, AudioControllerHelper.USAGE_SAFETY))
        assertTrue(sound.stopAudio(1))
        assertEquals(setOf(2), machine.sounds.keys)
        assertTrue(sound.stopAllAudio())
        assertTrue(machine.sounds.isEmpty())
    }

    @Test
    fun belowApi29AMainThreadCallBeforeTheConnectionFailsAtOnce() {
        val sdk = Build.VERSION.SDK_INT
        // The constant is overwritten before the handler is built so that its construction sees
        // level 28; the finally block restores it for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val early = SoundControllerHandler(app)
            val started = System.nanoTime()
            assertFalse(early.stopAllAudio())
            // 1_000_000_000 ns is one second.
            assertTrue(System.nanoTime() - started < 1_000_000_000L)
            // Idling runs what Robolectric has posted to the main looper, including the service
            // connection callback, after which the same call returns true.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(early.stopAllAudio())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun anIdThatNamesNoResourceGivesFalse() {
        assertFalse(sound.startAudioFromRaw(3, 0x7f0fffff, usage = AudioControllerHelper.USAGE_NOTIFICATION))
        assertTrue(machine.sounds.isEmpty())
    }
}
