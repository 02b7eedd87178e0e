/*
 * Tests UdsManager and ObdManager against the machine host's simulated ECUs. It covers raw UDS
 * calls and how they fill a ByteArrayWrapper, decoding identification DIDs into ECU components,
 * DID reads that drop negative answers, and DTC reads with extended data. It also covers failure
 * when the service dies mid-request or the ECU is unknown. The properties are built in order: the
 * host is installed, UdsManager is created and its connection delivered, and only then is
 * ObdManager wrapped around it.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalredex.cbu.machinelibrary.communication.IUdsApi
import se.zalredex.cbu.machinelibrary.communication.IUdsResponsesReceivedCallback
import se.zalredex.cbu.machinelibrary.communication.MachineServiceConnection
import se.zalredex.cbu.machinelibrary.communication.UdsManager
import se.zalredex.cbu.machinelibrary.communication.obd.models.DidResult
import se.zalredex.cbu.machinelibrary.communication.obd.models.ECU
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponent
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType.CSW1
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType.CSW2
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType.DST1
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType.DST2
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType.HARDWARE
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType.MSW
import se.zalredex.cbu.machinelibrary.communication.obd.models.EcuComponentType.SERIAL_NUMBER
import se.zalredex.cbu.machinelibrary.communication.parcels.ByteArrayWrapper
import se.zalredex.cbu.machineservice.MachineHosts

@RunWith(RobolectricTestRunner::class)
class ObdManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val machine = MachineHosts.install(app).machineService
    /**
     * Under Robolectric the UDS connection arrives through the main looper, so it is idled before
     * any test calls UdsManager.
     */
    private val uds = UdsManager(app).also { shadowOf(Looper.getMainLooper()).idle() }
    private val obd = ObdManager(uds)

    private val vin = 0xF190
    private val vinBytes = byteArrayOf(0xF1.toByte(), 0x90.toByte())
    private val dtc = byteArrayOf(0x0A, 0x1B, 0x2C)

    /**
     * Concatenates parts: a String adds its default-charset bytes, an Int adds its low byte, and a
     * ByteArray is appended as is. Any other type throws ClassCastException. bytes(0x62, vinBytes,
     * "VIN1") gives 62 F1 90 followed by the four characters.
     */
    private fun bytes(vararg parts: Any): ByteArray = parts.fold(ByteArray(0)) { all, part ->
        all + when (part) {
            is String -> part.toByteArray()
            is Int -> byteArrayOf(part.toByte())
            else -> part as ByteArray
        }
    }

    /** F191: five bytes of make, the module count, one skipped byte, number, revision, serial. */
    private fun hardware(number: String, revision: String, serial: String) = bytes("MAKE1", 1, 0, number, revision, serial)

    @Test
    fun udsCallsReachTheEcusAndFillTheWrapper() = runBlocking<Unit> {
        machine.parameters["speedLimit"] = byteArrayOf(1, 2, 3, 4)
        machine.ecu(0x41).dids[vin] = bytes("VIN1")
        machine.ecu(0x24).dids[vin] = bytes("VIN2")
        machine.ecu(0x41).dtcs[0x0A1B2C] = 0x09
        val param = ByteArrayWrapper(ByteArray(0))
        // The wrapper is an out-parameter: its empty array is replaced by the parameter's four
        // bytes.
        assertTrue(uds.readParamData("speedLimit", false, param, 4))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), param.data)
        val unsized = ByteArrayWrapper(ByteArray(0))
        assertTrue(uds.readParamDataWithoutSize("speedLimit", true, unsized))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), unsized.data)
        // The host records the flag under the DTC name, so the call can be checked from the host's
        // side.
        assertTrue(uds.setDtcStatus("P0100", true))
        assertEquals(true, machine.dtcStatusFlags["P0100"])

        // Results come wrapped in a Kotlin Result. getOrThrow surfaces a failure, and single()
        // asserts exactly one ECU answered.
        val did = uds.requestDid(0x41, vinBytes).getOrThrow().single()
        assertEquals(0x41.toByte(), did.sourceAddress)
        // The response begins with the response SID, then echoes the requested DID before the
        // payload.
        assertArrayEquals(bytes(0x62, vinBytes, "VIN1"), did.data)
        // 0xFF is addressed to every node, so both ECUs holding the DID reply, in this order.
        assertEquals(listOf<Byte>(0x41, 0x24), uds.requestDids(0xFF.toByte(), listOf(vinBytes)).getOrThrow().map { it.sourceAddress })
        // The expected bytes put the single stored DTC and its 0x09 status after a three-byte
        // header.
        assertArrayEquals(bytes(0x59, 0x02, 0xFF, dtc, 0x09), uds.requestDtcs(0x41, 0x01).getOrThrow().single().data)
        assertArrayEquals(bytes(0x59, 0x06, dtc, 0x09), uds.readDTCExtendedDataRecordByDTCNumber(0x41, dtc).getOrThrow().single().data)
        uds.close()
    }

    @Test
    fun readEcuDataGivesEachEcuItsHardwareSerialAndSoftware() = runBlocking<Unit> {
        // ECU 0x41 has a serial and hardware DID plus two modules in each of F181 and F182. The
        // hardware component joins number and revision: "12345678" + "A01" gives "12345678A01".
        machine.ecu(0x41).dids.apply {
            put(0xF191, hardware("12345678", "A01", "00012345"))
            // Each list starts with a module count, and each module is a leading byte followed by
            // its number and revision.
            put(0xF181, bytes(2, 6, "SW000001", "B02", 6, "SW000002", "C03"))
            put(0xF182, bytes(2, 7, "DS000001", "A01", 8, "DS000002", "A02"))
        }
        machine.ecu(0x24).dids.apply {
            put(0xF191, hardware("HW000002", "B01", "00000002"))
            // The one module 0x24 lists under F181 is expected back as MSW rather than CSW1.
            put(0xF181, bytes(1, 5, "MSW00001", "A01"))
        }
        assertEquals(
            listOf(
                ECU(0x41, listOf(
                    EcuComponent(SERIAL_NUMBER, "00012345"), EcuComponent(HARDWARE, "12345678A01"),
                    EcuComponent(CSW1, "SW000001B02"), EcuComponent(CSW2, "SW000002C03"),
                    EcuComponent(DST1, "DS000001A01"), EcuComponent(DST2, "DS000002A02"),
                )),
                ECU(0x24, listOf(
                    EcuComponent(SERIAL_NUMBER, "00000002"), EcuComponent(HARDWARE, "HW000002B01"),
                    EcuComponent(MSW, "MSW00001A01"),
                )),
            ),
            obd.readEcuData(byteArrayOf(0x41, 0x24)),
        )
    }

    @Test
    fun invalidSerialsNumbersAndRevisionsAreLeftOut() = runBlocking<Unit> {
        machine.ecu(0x41).dids.apply {
            // The serial "SERIAL12" is expected to be dropped, while the hardware on the same ECU
            // is kept.
            put(0xF191, hardware("HW000001", "A01", "SERIAL12"))
            // The first module's number and the second's revision are malformed, so only the third
            // module survives, and it is then numbered CSW1.
            put(0xF181, bytes(3, 6, "sw-bad!!", "A01", 6, "SW000003", "a1x", 6, "SW000004", "D04"))
        }
        // Here only the hardware number is bad, so that component goes but the serial stays.
        machine.ecu(0x24).dids[0xF191] = hardware("hw-bad!!", "A01", "00000001")
        // Announces two modules but carries one.
        machine.ecu(0x24).dids[0xF181] = bytes(2, 5, "MSW00001", "A01")
        assertEquals(
            listOf(
                ECU(0x41, listOf(EcuComponent(HARDWARE, "HW000001A01"), EcuComponent(CSW1, "SW000004D04"))),
                ECU(0x24, listOf(EcuComponent(SERIAL_NUMBER, "00000001"), EcuComponent(MSW, "MSW00001A01"))),
            ),
            obd.readEcuData(byteArrayOf(0x41, 0x24)),
        )
    }

    @Test
    fun readDidsGivesEachPayloadAndDropsNegativeResponses() = runBlocking<Unit> {
        machine.ecu(0x41).dids[vin] = bytes("VIN1")
        val absent = byteArrayOf(0xF1.toByte(), 0xA0.toByte())
        // The absent DID produces a negative response, which readDids drops, leaving only the VIN
        // result.
        assertEquals(listOf(DidResult(0x41, vinBytes, bytes("VIN1"))), obd.readDids(0x41, listOf(vinBytes, absent)))
    }

    @Test
    fun readDtcsDecodesTheExtendedDataAndFiltersInactiveOnes() = runBlocking<Unit> {
        machine.ecu(0x41).apply {
            dtcs[0x0A1B2C] = 0x09
            dtcs[0x0A1B2D] = 0x50
            // First occurrence 2025-06-15 12:30:20 (day and second in quarters), last occurrence
            // not available, fault detection counter, occurrence counter 300, 70000 machine hours.
            extendedData[0x0A1B2C] = bytes(
                0x10, 40, 6, 60, 12, 30, 80, 0x11, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF,
                0x30, 0x7F, 0x20, 0x01, 0x2C, 0x13, 0x00, 0x01, 0x11, 0x70,
            )
        }
        val active = obd.readDtcs(byteArrayOf(0x41), false, ObdManager.STATUS_MASK_ALL).single()
        assertArrayEquals(dtc, active.dtc)
        assertEquals(0x09.toByte(), active.status)
        // Occurrence times are epoch milliseconds read as UTC.
        assertEquals(LocalDateTime.of(2025, 6, 15, 12, 30, 20).toEpochSecond(ZoneOffset.UTC) * 1000, active.firstOccurrence)
        // The last-occurrence bytes are all 0xFF, which decodes to null rather than a time.
        assertNull(active.lastOccurrence)
        assertEquals(300, active.occurrenceCounter)
        assertEquals(70000.0, active.machineHours)

        val all = obd.readDtcs(byteArrayOf(0x41), true, ObdManager.STATUS_MASK_ALL)
        assertEquals(listOf<Byte>(0x09, 0x50), all.map { it.status })
    }

    @Test
    fun aDisconnectFailsTheRequestStillWaitingForItsReply() = runBlocking<Unit> {
        val asked = CountDownLatch(1)
        // This service never answers requestDid. It counts down asked, so the test knows the
        // request really reached it.
        val unanswered = object : IUdsApi.Stub() {
            override fun readParamData(name: String, ram: Boolean, data: ByteArrayWrapper, size: Int) = false
            override fun readParamDataWithoutSize(name: String, ram: Boolean, data: ByteArrayWrapper) = false
            override fun setDtcStatus(name: String, status: Boolean) = false
            override fun requestDid(mid: Byte, did: ByteArray, callback: IUdsResponsesReceivedCallback) = asked.countDown()
            override fun requestDids(mid: Byte, dids: List<ByteArrayWrapper>, callback: IUdsResponsesReceivedCallback) = Unit
            override fun requestDtcs(mid: Byte, mask: Byte, callback: IUdsResponsesReceivedCallback) = Unit
            override fun requestDTCExtendedDataRecordByDTCNumber(mid: Byte, dtc: ByteArray, callback: IUdsResponsesReceivedCallback) = Unit
        }
        val component = ComponentName(MachineServiceConnection.SERVICE_PACKAGE, MachineServiceConnection.SERVICE_CLASS)
        val intent = Intent().setComponent(component).setAction(UdsManager.UDS_MANAGER_BIND_ACTION)
        // Bind intents for the UDS action now resolve to the unanswering stub instead of the
        // machine host.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, unanswered)
        val dying = UdsManager(app).also { shadowOf(Looper.getMainLooper()).idle() }
        // The request runs on the IO dispatcher so this coroutine stays free to disconnect while
        // the request waits.
        val request = async(Dispatchers.IO) { dying.requestDid(0x41, vinBytes) }
        assertTrue(asked.await(2, TimeUnit.SECONDS))
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(component) }
        // The 2000 ms timeout makes a hang fail the test; the disconnect must end the wait with a
        // failed Result.
        assertTrue(withTimeout(2000) { request.await() }.isFailure)
    }

    @Test
    fun anEcuErrorGivesAnEmptyResult() = runBlocking<Unit> {
        // The host has no ECU at 0x77, so the raw call fails, and each ObdManager method turns
        // that failure into an empty result.
        assertTrue(uds.requestDid(0x77, vinBytes).isFailure)
        assertEquals(emptyList<ECU>(), obd.readEcuData(byteArrayOf(0x77)))
        assertEquals(emptyList<DidResult>(), obd.readDids(0x77, listOf(vinBytes)))
        assertEquals(0, obd.readDtcs(byteArrayOf(0x77), true, ObdManager.STATUS_MASK_ALL).size)
    }
}
