package se.zalredex.cbu.machinelibrary.units

/**
 * Constants describing the units content provider contract used by [UnitsManager].
 */
object UnitConstants {
    /**
     * Also checked by isFeatureAvailable to detect whether the provider is installed.
     */
    const val AUTHORITY = "se.zalredex.cbu.unitsprovider"
    const val PATH = "units"
    const val COLUMN_UNIT = "unit"
}
