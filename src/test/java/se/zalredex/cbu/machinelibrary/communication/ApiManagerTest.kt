package se.zalredex.cbu.machinelibrary.communication

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.zalredex.cbu.machineservice.MachineHosts

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun connectsToTheMachineServiceAndTellsTheListener() {
        MachineHosts.install(app)
        val events = mutableListOf<String>()
        val api = ApiManager(app)
        assertTrue(api.awaitConnection())
        assertTrue(api.isConnected())
        api.setConnectionListener(object : IServiceConnectionListener {
            override fun onServiceConnected() { events += "connected" }
            override fun onServiceDisconnected() { events += "disconnected" }
        })
        assertEquals(listOf("connected"), events)
        assertTrue(MachineServiceConnection.isFeatureInstalled(app))
        assertTrue(api.machineSignalsHandler.writeSignal(7L, 1.5))
        assertEquals(1.5, api.machineSignalsHandler.readSignal(7L).value)
    }

    @Test
    fun withoutTheServiceNothingIsInstalled() {
        assertFalse(MachineServiceConnection.isFeatureInstalled(app))
    }
}
