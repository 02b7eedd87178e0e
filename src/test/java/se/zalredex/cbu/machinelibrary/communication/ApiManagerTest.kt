/*
 * Tests ApiManager under Robolectric with the machine host installed. It checks waiting for the
 * connection, the listener callbacks, feature detection and one signal round trip through
 * machineSignalsHandler. A simulated service loss must reach only the listeners still registered
 * at that moment.
 */
package se.zalredex.cbu.machinelibrary.communication

import android.app.Application
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalredex.cbu.machineservice.MachineHosts

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun connectsToTheMachineServiceAndTellsTheListener() {
        // The host is installed before ApiManager is built, so its bind finds the service.
        MachineHosts.install(app)
        val events = mutableListOf<String>()
        val api = ApiManager(app)
        assertTrue(api.awaitConnection())
        assertTrue(api.isConnected())
        // A connect callback still running when the listener is set may reach it a second time.
        api.setConnectionListener(recorder(events))
        // Passes if the listener heard only connects, however many.
        assertEquals(listOf("connected"), events.distinct())
        assertTrue(MachineServiceConnection.isFeatureInstalled(app))
        assertTrue(api.machineSignalsHandler.writeSignal(7L, 1.5))
        assertEquals(1.5, api.machineSignalsHandler.readSignal(7L).value)
    }

    @Test
    fun aLostConnectionReachesTheListenersStillSet() {
        MachineHosts.install(app)
        val api = ApiManager(app)
        assertTrue(api.awaitConnection())
        val heard = mutableListOf<String>()
        val removed = mutableListOf<String>()
        api.setConnectionListener(recorder(heard))
        val removedListener = recorder(removed)
        api.machineSignalsHandler.setConnectionListener(removedListener)
        // This listener is removed before the loss, so it should keep only the connect it heard
        // when set.
        api.machineSignalsHandler.removeConnectionListener(removedListener)
        val component = ComponentName(MachineServiceConnection.SERVICE_PACKAGE, MachineServiceConnection.SERVICE_CLASS)
        // Robolectric records every binding, and calling onServiceDisconnected on each mimics the
        // service dying.
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(component) }
        assertFalse(api.isConnected())
        assertEquals(listOf("connected", "disconnected"), heard.distinct())
        // No distinct() here, so exactly one connect and no disconnect are required.
        assertEquals(listOf("connected"), removed)
    }

    private fun recorder(events: MutableList<String>) = object : IServiceConnectionListener {
        override fun onServiceConnected() { events += "connected" }
        override fun onServiceDisconnected() { events += "disconnected" }
    }

    @Test
    fun withoutTheServiceNothingIsInstalled() {
        // No MachineHosts.install in this test, so the feature is reported absent.
        assertFalse(MachineServiceConnection.isFeatureInstalled(app))
    }
}
