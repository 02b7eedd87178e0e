package se.zalredex.cbu.machinelibrary.units

/**
 * Interface for listening to unit system changes.
 */
fun interface UnitChangeListener {
    /**
     * Invoked with the current system once when first added, then after each change.
     */
    fun onUnitSystemChanged(unitSystem: UnitSystem)
}
