/*
 * Turns a speed, treated as km/h, into whole-number display text, converting to miles per hour for
 * imperial and taking the label from getUnit.
 */
package se.zalredex.cbu.machinelibrary.units

import java.text.NumberFormat

class SpeedFormatter : UnitFormatter {
    private val numberFormat = NumberFormat.getInstance().apply {
        maximumFractionDigits = 0
    }

    override fun format(value: Double, unitSystem: UnitSystem): String {
        return when (unitSystem) {
            UnitSystem.IMPERIAL -> {
                // For example, 100 km/h gives 62.1371, which rounds to "62 mph".
                value.times(0.621371).let {
                    "${numberFormat.format(it)} ${getUnit(unitSystem)}"
                }
            }
            UnitSystem.METRIC -> "${numberFormat.format(value)} ${getUnit(unitSystem)}"
        }
    }

    override fun getUnit(unitSystem: UnitSystem): String {
        return when (unitSystem) {
            UnitSystem.IMPERIAL -> "mph"
            UnitSystem.METRIC -> "km/h"
        }
    }
}
