/*
 * Tests GslManager against the machine host. It covers reading and writing GSL, machine and raw
 * signals, the three listener kinds, per-bus CAN frame queues, and behaviour when the service
 * can't be bound. machine and gsl are lazy so a test can make the bind fail before anything is
 * built. gsl goes through machine first so the host is installed before GslManager binds.
 */
package se.zalredex.cbu.machinelibrary.communication

import android.os.Build
import android.os.Looper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import se.zalredex.cbu.machinelibrary.communication.parcels.CanBus
import se.zalredex.cbu.machinelibrary.communication.parcels.GflMsg
import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal
import se.zalredex.cbu.machinelibrary.internal.GflException
import se.zalredex.cbu.machineservice.MachineHosts

@RunWith(RobolectricTestRunner::class)
class GslManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val machine by lazy { MachineHosts.install(app).machineService }
    private val gsl by lazy { machine.let { GslManager(app) } }

    @Test
    fun readsAndWritesGslMachineAndRawSignals() {
        assertTrue(gsl.writeSignal(3, 1.5))
        assertEquals(1.5, gsl.readSignal(3).value)
        assertTrue(gsl.writeMachineSignal(4, 2.5))
        assertEquals(2.5, gsl.readMachineSignal(4)?.value)
        // Each of the five boxed types must keep its type through GslManager.
        listOf<Any>(7, 1.5f, 9L, true, 4.25).forEachIndexed { i, value ->
            val signal = MachineSignal(value, 0)
            assertTrue(gsl.writeMachineSignal(10 + i, signal))
            assertEquals(signal.signalType, gsl.readMachineSignal(10 + i)?.signalType)
            // Reads straight from the host to show it stored the original boxed value, not a
            // converted double.
            assertEquals(value, machine.machineSignals.read(10 + i).value)
        }
        assertTrue(gsl.writeRawSignal(5, byteArrayOf(1, 2)))
        assertArrayEquals(byteArrayOf(1, 2), gsl.readRawSignal(5))
        gsl.close()
        // close must unbind the connection it made, so it no longer appears among Robolectric's
        // bound connections.
        assertFalse(gsl.mGslConnection in shadowOf(app).boundServiceConnections)
    }

    @Test
    fun belowApi29AMainThreadCallBeforeTheConnectionFailsAtOnce() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 28 by reflection and restored in finally, so later tests in the
        // same JVM see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            val started = System.nanoTime()
            // The connection has not arrived yet on the main thread, so this write must fail
            // rather than wait.
            assertFalse(gsl.writeSignal(3, 1.5))
            // The elapsed time must stay under one second, 1_000_000_000 ns, proving the call did
            // not block waiting for a bind.
            assertTrue(System.nanoTime() - started < 1_000_000_000L)
            // Idling the main looper delivers the pending connection, after which the same write
            // succeeds.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(gsl.writeSignal(3, 1.5))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun listenersHearChangesAndReceptionsUntilUnregistered() {
        val heard = mutableListOf<String>()
        val gslListener = object : ISignalListener.Stub() {
            override fun onSignalChanged(signalId: Int, machineSignal: MachineSignal) { heard += "gsl $signalId" }
        }
        val machineListener = object : ISignalListener.Stub() {
            override fun onSignalChanged(signalId: Int, machineSignal: MachineSignal) { heard += "machine $signalId" }
        }
        val receivedListener = object : ISignalReceivedListener.Stub() {
            override fun onSignalReceived(signalId: Int, machineSignal: MachineSignal) { heard += "received $signalId" }
        }
        gsl.registerGSLListener(gslListener, intArrayOf(3))
        gsl.registerMachineSignalListener(machineListener, intArrayOf(4))
        gsl.registerMachineSignalReceivedListener(receivedListener, intArrayOf(4))
        gsl.writeSignal(3, 1.0)
        gsl.writeMachineSignal(4, 2.0)
        // The same value written again counts as a change for no listener, but as a second
        // reception.
        gsl.writeMachineSignal(4, 2.0)
        gsl.unregisterGSLListener(gslListener)
        gsl.unregisterMachineSignalListener(machineListener)
        gsl.unregisterMachineSignalReceivedListener(receivedListener)
        // These writes come after unregistering, so they must add nothing to heard.
        gsl.writeSignal(3, 5.0)
        gsl.writeMachineSignal(4, 6.0)
        // The change listeners appear once each, while the reception listener appears once per
        // write to signal 4.
        assertEquals(listOf("gsl 3", "machine 4", "received 4", "received 4"), heard)
    }

    @Test
    fun framesComeBackOldestFirstOnlyToTheirBusAndIdUntilUnregistered() {
        // The same CAN id is registered on two buses. !! asserts that registration returned a
        // handler.
        val handler = gsl.registerFrame(CanBus.CAN1, 0x18FF, true, 4)!!
        val otherBus = gsl.registerFrame(CanBus.CAN2, 0x18FF, true, 4)!!
        (1..2).forEach { assertTrue(gsl.writeFrame(CanBus.CAN1, 0x18FF, true, byteArrayOf(it.toByte()))) }
        // Frames queue per handler and come out oldest first, so byte 1 comes before byte 2.
        assertArrayEquals(byteArrayOf(1), gsl.readGflMsg(handler).msg)
        @Suppress("DEPRECATION")
        assertArrayEquals(byteArrayOf(2), gsl.readFrame(handler))
        assertEquals("No frame available", assertThrows(GflException::class.java) { gsl.readGflMsg(handler) }.message)
        // Both frames were written on CAN1, so the CAN2 handler's queue stays empty.
        assertThrows(GflException::class.java) { gsl.readGflMsg(otherBus) }
        assertTrue(gsl.unregisterFrame(handler))
        gsl.writeFrame(CanBus.CAN1, 0x18FF, true, byteArrayOf(4))
        // After unregistering, new frames are no longer queued for the handler.
        assertThrows(GflException::class.java) { gsl.readGflMsg(handler) }
        // Two GflMsg built from separate arrays collapse to one set entry, so equality and hashing
        // follow the array contents.
        assertEquals(1, setOf(GflMsg(5, byteArrayOf(1)), GflMsg(5, byteArrayOf(1))).size)
    }

    @Test
    fun withoutTheServiceReadsAreEmptyAndFramesThrow() {
        // Binding for the GSL action now fails. The lazy machine is never touched, so no host is
        // installed either.
        shadowOf(app).declareActionUnbindable(GslManager.GSL_MANAGER_BIND_ACTION)
        val unbound = GslManager(app)
        // An unconnected read returns a sample of 0.0 at time 0 rather than throwing.
        assertEquals(MachineSignal(0.0, 0), unbound.readSignal(3))
        assertEquals(false, unbound.writeFrame(CanBus.CAN1, 1, false, byteArrayOf(1)))
        val e = assertThrows(GflException::class.java) { unbound.readGflMsg(null) }
        // With no connection, readGflMsg reports the connection error even though the handler is
        // null.
        assertEquals("Gfl service not connected", e.message)
    }
}
