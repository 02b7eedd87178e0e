/*
 * Turns a distance into display text with its unit. The input is treated as meters and converted
 * to feet for imperial, and a separate path shows kilometer values as km or miles. One
 * locale-dependent NumberFormat shared by all paths rounds every output to at most one decimal.
 */
package se.zalredex.cbu.machinelibrary.units

import java.text.NumberFormat

class DistanceFormatter : UnitFormatter {
    private val numberFormat = NumberFormat.getInstance().apply {
        maximumFractionDigits = 1
    }

    override fun format(value: Double, unitSystem: UnitSystem): String {
        return when (unitSystem) {
            UnitSystem.IMPERIAL -> {
                // For example, 10.0 m times 3.28084 gives 32.8084, printed as "32.8 ft" in an
                // English locale.
                value.times(3.28084).let {
                    "${numberFormat.format(it)} ${getUnit(unitSystem)}"
                }
            }
            UnitSystem.METRIC -> "${numberFormat.format(value)} ${getUnit(unitSystem)}"
        }
    }

    override fun getUnit(unitSystem: UnitSystem): String {
        return when (unitSystem) {
            UnitSystem.IMPERIAL -> "ft"
            UnitSystem.METRIC -> "m"
        }
    }

    /**
     * Formats a value given in kilometers as kilometers or miles
     */
    fun formatKilometers(valueInKm: Double, unitSystem: UnitSystem): String {
        return when (unitSystem) {
            UnitSystem.IMPERIAL -> {
                // Convert kilometers to miles
                val miles = valueInKm * 0.621371
                "${numberFormat.format(miles)} mi"
            }
            UnitSystem.METRIC -> "${numberFormat.format(valueInKm)} km"
        }
    }
}
