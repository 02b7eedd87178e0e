/*
 * Contract for formatting a value and naming its unit per unit system.
 */
package se.zalredex.cbu.machinelibrary.units

interface UnitFormatter {
    fun format(value: Double, unitSystem: UnitSystem): String
    fun getUnit(unitSystem: UnitSystem): String
}
