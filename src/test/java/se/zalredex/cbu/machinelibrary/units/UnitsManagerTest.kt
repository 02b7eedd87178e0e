/*
 * Tests UnitsManager against the UnitsProvider that MachineHosts registers. The singleton picks up
 * the provider's unit, and a new listener hears the current system at once. setUnitSystem writes
 * through to the provider, and an update made through the content resolver reaches listeners.
 * Removing the only listener drops the content observer. Without install the feature reports
 * unavailable. Results that may arrive later are polled with awaitUntil, which idles the main
 * looper between checks.
 */
package se.zalredex.cbu.machinelibrary.units

import android.content.ContentValues
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalredex.cbu.machineservice.MachineHosts

@RunWith(RobolectricTestRunner::class)
class UnitsManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same uri that setByAnotherApp updates and whose observers are counted at the end.
     */
    private val uri = Uri.parse("content://${UnitConstants.AUTHORITY}/${UnitConstants.PATH}")

    /** Each test gets its own application, so the singleton made for an earlier one is dropped. */
    @Before
    fun forgetTheInstance() {
        UnitsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper, where observers and listeners are called, until [done] holds. */
    private fun awaitUntil(done: () -> Boolean): Boolean {
        // At most 500 tries with 10 ms sleeps, about five seconds, before giving up with false;
        // the sleep gives work on other threads time to finish.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun setByAnotherApp(unit: String) {
        // The update goes through the application's content resolver rather than the manager, so
        // the provider stores it and notifies the uri's observers.
        app.contentResolver.update(uri, ContentValues().apply { put(UnitConstants.COLUMN_UNIT, unit) }, null, null)
    }

    @Test
    fun followsAndSetsTheUnitSystemUntilTheLastListenerGoes() {
        val provider = MachineHosts.install(app).unitsProvider
        // The provider starts at "metric", so it is switched before getInstance to make the first
        // value the manager reads distinguishable from that default.
        provider.unit = "imperial"
        assertTrue(UnitsManager.isFeatureAvailable(app))
        val units = UnitsManager.getInstance(app)
        assertTrue(awaitUntil { units.unitSystem == UnitSystem.IMPERIAL })

        val heard = mutableListOf<UnitSystem>()
        val listener = UnitChangeListener { heard += it }
        units.addUnitChangeListener(listener)
        // No polling here: the current system must already have been delivered by the time
        // addUnitChangeListener returns.
        assertEquals(listOf(UnitSystem.IMPERIAL), heard)
        units.setUnitSystem(UnitSystem.METRIC)
        assertTrue(awaitUntil { heard.lastOrNull() == UnitSystem.METRIC })
        assertEquals("metric", provider.unit)
        setByAnotherApp("imperial")
        assertTrue(awaitUntil { heard.lastOrNull() == UnitSystem.IMPERIAL })

        // While one listener is attached, exactly one observer is registered on the uri.
        assertEquals(1, shadowOf(app.contentResolver).getContentObservers(uri).size)
        units.removeUnitChangeListener(listener)
        assertTrue(shadowOf(app.contentResolver).getContentObservers(uri).isEmpty())
    }

    @Test
    fun theFeatureIsUnavailableWithoutTheProvider() {
        // No install in this test and a fresh application per test, so no provider is registered.
        assertFalse(UnitsManager.isFeatureAvailable(app))
    }
}
