/*
 * Checks DistanceFormatter and SpeedFormatter output in both unit systems under the US locale. It
 * also checks that UnitSystem strings round-trip, that upper case is accepted, and that unknown or
 * null input falls back to METRIC.
 */
package se.zalredex.cbu.machinelibrary.units

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class FormattersTest {
    /**
     * The US locale fixes the grouping comma and decimal point expected in strings such as
     * "1,234.6 km".
     */
    @Before
    fun usLocale() = Locale.setDefault(Locale.US)

    @Test
    fun formatsDistanceAndSpeedInEachUnitSystem() {
        val distance = DistanceFormatter()
        assertEquals("10 m", distance.format(10.0, UnitSystem.METRIC))
        // 10 m / 0.3048 = 32.81 ft, shown with one decimal.
        assertEquals("32.8 ft", distance.format(10.0, UnitSystem.IMPERIAL))
        assertEquals("1,234.6 km", distance.formatKilometers(1234.56, UnitSystem.METRIC))
        // 100 km / 1.609344 = 62.14 mi, shown as 62.1; the same ratio gives 62 mph below with no
        // decimal.
        assertEquals("62.1 mi", distance.formatKilometers(100.0, UnitSystem.IMPERIAL))
        val speed = SpeedFormatter()
        assertEquals("100 km/h", speed.format(100.0, UnitSystem.METRIC))
        assertEquals("62 mph", speed.format(100.0, UnitSystem.IMPERIAL))
    }

    @Test
    fun unitSystemStringsRoundTripAndUnknownOnesFallBackToMetric() {
        UnitSystem.entries.forEach { assertEquals(it, UnitSystem.fromString(UnitSystem.toString(it))) }
        assertEquals("imperial", UnitSystem.toString(UnitSystem.IMPERIAL))
        assertEquals(UnitSystem.IMPERIAL, UnitSystem.fromString("IMPERIAL"))
        assertEquals(UnitSystem.METRIC, UnitSystem.fromString("furlongs"))
        assertEquals(UnitSystem.METRIC, UnitSystem.fromString(null))
    }
}
