/*
 * Tests MachineSignalsHandler's single long ID space, which splits into machine, event and virtual
 * ranges. It covers reads and writes in each range, which write kinds are refused, the pulse
 * command, and change versus reception listeners. It also checks the SignalIdConverter arithmetic
 * and behaviour without a bound service. Values are planted and checked directly in the installed
 * host's stores, so the handler is tested from both sides.
 */
package se.zalredex.cbu.machinelibrary.communication

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalredex.cbu.machinelibrary.communication.MachineSignalsHandler.SignalIdConverter
import se.zalredex.cbu.machinelibrary.communication.parcels.MachineSignal
import se.zalredex.cbu.machineservice.MachineHosts

@RunWith(RobolectricTestRunner::class)
class MachineSignalsHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val machine by lazy { MachineHosts.install(app).machineService }
    private val handler by lazy { machine.let { MachineSignalsHandler(app) } }

    /**
     * Virtual ids are offset upward, so host virtual signal 3 is addressed as offset + 3.
     */
    private val virtual3 = SignalIdConverter.VIRTUAL_SIGNAL_ID_OFFSET + 3

    @Test
    fun readsMachineEventAndVirtualSignalsByTheirIdRange() {
        machine.machineSignals.write(5, 1.0)
        machine.events.write(7, 2.0)
        machine.virtualSignals.write(3, 3.0)
        assertEquals(1.0, handler.readSignal(5L).value)
        // Events are addressed by negated id: host event 7 is read as -7.
        assertEquals(2.0, handler.readSignal(-7L).value)
        assertEquals(3.0, handler.readSignal(virtual3).value)
    }

    @Test
    fun writesDoublesTypedSignalsAndPulses() {
        assertTrue(handler.writeSignal(5L, 2.5))
        assertEquals(2.5, machine.machineSignals.read(5).value)
        // 9_000_000_000 does not fit in an Int, so a LONG that survives unchanged shows no
        // narrowing took place.
        listOf<Any>(7, 1.5f, 9_000_000_000L, true, 4.25).forEachIndexed { i, value ->
            val signal = MachineSignal(value, 0)
            assertTrue(handler.writeSignal(10L + i, signal))
            val stored = machine.machineSignals.read(10 + i)
            assertEquals(value, stored.value)
            assertEquals(signal.signalType, stored.signalType)
        }
        assertTrue(handler.writeSignal(virtual3, 6.0))
        // Virtual writes accept a plain double and a DOUBLE MachineSignal alike.
        assertTrue(handler.writeSignal(virtual3 + 1, MachineSignal(6.5, 0)))
        assertEquals(6.0, machine.virtualSignals.read(3).value)
        assertEquals(6.5, machine.virtualSignals.read(4).value)

        val pulse = mutableListOf<Any>()
        handler.registerSignalListener(object : ISignalsListener {
            override fun onSignalChanged(signalId: Long, machineSignal: MachineSignal) { pulse += machineSignal.value }
        }, longArrayOf(virtual3))
        assertTrue(handler.writeVirtualSignalCommand(virtual3, 1.0))
        // The command is seen as a pulse: the value written, then 0.0.
        assertEquals(listOf<Any>(1.0, 0.0), pulse)
    }

    @Test
    fun eventWritesAndVirtualWritesOfOtherTypesAreRefused() {
        assertFalse(handler.writeSignal(-7L, 1.0))
        // Events are read-only through the handler, whether written as a double or as a
        // MachineSignal.
        assertFalse(handler.writeSignal(-7L, MachineSignal(1.0, 0)))
        assertFalse(handler.writeSignal(virtual3, MachineSignal(3, 0)))
        // The refused INT write left virtual 3 at the host's 0.0.
        assertEquals(0.0, machine.virtualSignals.read(3).value)
    }

    @Test
    fun changeListenersHearTheirRangesIdUntilUnregistered() {
        val heard = mutableListOf<Pair<Long, Any>>()
        val listener = object : ISignalsListener {
            override fun onSignalChanged(signalId: Long, machineSignal: MachineSignal) {
                heard += signalId to machineSignal.value
            }
        }
        handler.registerSignalListener(listener, longArrayOf(5L, -7L, virtual3))
        writeToEachRangeAround { handler.unregisterSignalListener(listener) }
        // Signal 5 appears once although written twice with 1.0, because change listeners skip an
        // unchanged value. Nothing after unregistering is heard.
        assertEquals(listOf(5L to 1.0, -7L to 2.0, virtual3 to 3.0), heard)
    }

    @Test
    fun receivedListenersHearEveryWriteUntilUnregistered() {
        val heard = mutableListOf<Pair<Long, Any>>()
        val listener = object : ISignalsReceivedListener {
            override fun onSignalReceived(signalId: Long, machineSignal: MachineSignal) {
                heard += signalId to machineSignal.value
            }
        }
        handler.registerSignalReceivedListener(listener, longArrayOf(5L, -7L, virtual3))
        writeToEachRangeAround { handler.unregisterSignalReceivedListener(listener) }
        // Unlike change listeners, reception listeners hear both identical writes to signal 5.
        assertEquals(listOf(5L to 1.0, 5L to 1.0, -7L to 2.0, virtual3 to 3.0), heard)
    }

    /** Writes to machine signal 5 twice, event 7 and virtual 3, then again after [unregister]. */
    private fun writeToEachRangeAround(unregister: () -> Unit) {
        // The repeated equal value is what separates change listeners from reception listeners.
        machine.machineSignals.write(5, 1.0)
        machine.machineSignals.write(5, 1.0)
        machine.events.write(7, 2.0)
        machine.virtualSignals.write(3, 3.0)
        unregister()
        machine.machineSignals.write(5, 4.0)
        machine.events.write(7, 5.0)
        machine.virtualSignals.write(3, 6.0)
    }

    @Test
    fun idConverterSplitsTheThreeRangesAndConvertsBothWays() {
        with(SignalIdConverter) {
            // Machine ids run from 0 up to offset − 1, negative ids are events, and ids from the
            // offset upward are virtual.
            assertTrue(isMachineSignal(0) && isMachineSignal(VIRTUAL_SIGNAL_ID_OFFSET - 1))
            assertTrue(isEventSignal(-1) && !isMachineSignal(-1) && !isVirtualSignal(-1))
            assertTrue(isVirtualSignal(VIRTUAL_SIGNAL_ID_OFFSET) && !isMachineSignal(VIRTUAL_SIGNAL_ID_OFFSET))
            // Machine ids are unsigned 32-bit values held in an Int: 4_294_967_286 is 2^32 − 10,
            // which reads back as -10.
            assertEquals(-10, longToMachineSignalId(4_294_967_286L))
            assertEquals(4_294_967_286L, intToMachineSignalId(-10))
            assertEquals(5, longToEventId(-5L))
            assertEquals(-5L, eventIdToLong(5))
            assertEquals(3, longToVirtualId(virtual3))
            assertEquals(virtual3, virtualIdToLong(3))
            // -1 taken as unsigned is 4_294_967_295, so the offset works out to 10_000_000_000.
            assertEquals(14_294_967_295L, virtualIdToLong(-1))
            // Each range keeps its ids in input order, so 5 and 6 come out as [5, 6].
            val (machineIds, eventIds, virtualIds) = partitionSignalIds(longArrayOf(5, -7, virtual3, 6))
            assertArrayEquals(intArrayOf(5, 6), machineIds)
            assertArrayEquals(intArrayOf(7), eventIds)
            assertArrayEquals(intArrayOf(3), virtualIds)
        }
    }

    @Test
    fun withoutTheServiceReadsAreEmptyAndWritesFail() {
        // Binding for the handler's action fails, so every read gives EMPTY_SIGNAL and every
        // write, including the pulse, returns false.
        shadowOf(app).declareActionUnbindable(MachineSignalsHandler.MACHINE_SIGNALS_BIND_ACTION)
        val unbound = MachineSignalsHandler(app)
        assertEquals(MachineSignalsHandler.EMPTY_SIGNAL, unbound.readSignal(5L))
        assertFalse(unbound.writeSignal(5L, 1.0))
        assertFalse(unbound.writeSignal(5L, MachineSignal(1, 0)))
        assertFalse(unbound.writeVirtualSignalCommand(virtual3, 1.0))
    }
}
