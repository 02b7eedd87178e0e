package se.zalredex.cbu.machinelibrary.example

import android.os.Looper
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalredex.cbu.machinelibrary.communication.ApiManager
import se.zalredex.cbu.machinelibrary.communication.IServiceConnectionListener
import se.zalredex.cbu.machinelibrary.communication.obd.Nodes
import se.zalredex.cbu.machinelibrary.communication.obd.ObdManager
import se.zalredex.cbu.machinelibrary.units.SpeedFormatter
import se.zalredex.cbu.machinelibrary.units.UnitSystem
import se.zalredex.cbu.machineservice.MachineHosts

/**
 * The README's example, run under Robolectric against the host stand-ins:
 * `mvn -q test -Dtest=ReadmeExample`. It connects as ApiManager's KDoc shows, writes and reads
 * back a machine signal, reads an ECU's DTCs through ObdManager and formats a speed.
 */
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val machine = MachineHosts.install(app).machineService
        // The machine's wheel ECU holds one active DTC, with a last occurrence on 2025-06-15
        // 12:30:20 UTC, 3 occurrences and 300 machine hours, and one inactive DTC (status 0x50).
        machine.ecu(Nodes.WECU.code.toInt()).apply {
            dtcs[0x0A1B2C] = 0x09
            dtcs[0x0A1B2D] = 0x50
            extendedData[0x0A1B2C] = byteArrayOf(0x11, 40, 6, 60, 12, 30, 80, 0x20, 0, 3, 0x13, 0, 0, 0x01, 0x2C)
        }

        val apiManager = ApiManager(app).also { api ->
            api.setConnectionListener(object : IServiceConnectionListener {
                override fun onServiceConnected() { println("API ready") }
                override fun onServiceDisconnected() { println("API disconnected") }
            })
        }
        println("connected: ${apiManager.awaitConnection()}")

        val signals = apiManager.machineSignalsHandler
        val speedSignal = 1001L
        println("write speed 88.5: ${signals.writeSignal(speedSignal, 88.5)}")
        val speed = signals.readSignal(speedSignal).value as Double
        println("read speed: $speed")
        println("formatted: ${SpeedFormatter().format(speed, UnitSystem.METRIC)}, " +
            SpeedFormatter().format(speed, UnitSystem.IMPERIAL))

        val obd = ObdManager(apiManager.udsManager)
        // Under Robolectric, UdsManager's connection arrives through the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        val dtcs = runBlocking { obd.readDtcs(byteArrayOf(Nodes.WECU.code), false, ObdManager.STATUS_MASK_ALL) }
        dtcs.forEach { dtc ->
            println("DTC %s from %s: status 0x%02X, last %s, count %d, %.0f h".format(
                dtc.dtc.toHexString(), Nodes.nameByCode(dtc.sourceAddress), dtc.status,
                dtc.lastOccurrence?.let { Instant.ofEpochMilli(it) }, dtc.occurrenceCounter, dtc.machineHours))
        }
        obd.close()
    }
}
