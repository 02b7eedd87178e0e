package se.zalredex.cbu.machinelibrary.units

import java.util.Locale

/**
 * Represents the supported unit systems.
 * Provides type-safe representation with built-in conversion utilities.
 */
enum class UnitSystem {
    METRIC,
    IMPERIAL;

    companion object {
        /**
         * Convert a string to a UnitSystem enum safely.
         * Defaults to METRIC for null or invalid values.
         */
        fun fromString(value: String?): UnitSystem {
            // Matching ignores case, so "IMPERIAL" maps to IMPERIAL; any other string, including
            // null, becomes METRIC.
            return when (value?.lowercase(Locale.ROOT)) {
                "metric" -> METRIC
                "imperial" -> IMPERIAL
                else -> METRIC // Default to metric for null or unknown values
            }
        }

        /**
         * Convert a UnitSystem enum to its string representation.
         */
        fun toString(unitSystem: UnitSystem): String {
            // Yields "metric" or "imperial", which fromString maps back to the same value.
            return unitSystem.name.lowercase(Locale.ROOT)
        }
    }
}
