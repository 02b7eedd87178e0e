/*
 * Lists extended data record codes together with the byte count each record's response takes.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

enum class ExtendedDataContent(val code: Byte, val responseSize: Int = 0) {
    DTC_EXT_DATA_RECORD_FIRST_OCCURRENCE_TIMESTAMP(0x10, 6),
    DTC_EXT_DATA_RECORD_LAST_OCCURRENCE_TIMESTAMP(0x11, 6),
    DTC_EXT_DATA_RECORD_FIRST_OCCURRENCE_MH(0x12, 4),
    DTC_EXT_DATA_RECORD_LAST_OCCURRENCE_MH(0x13, 4),
    DTC_EXT_DATA_RECORD_OCCURRENCE_COUNTER(0x20, 2),
    DTC_EXT_DATA_RECORD_FAULT_DETECTION_COUNTER(0x30, 1),
    DTC_EXT_DATA_RECORD_HIGHEST_FAULT_DETECTION_COUNTER_VALUE(0x31, 1),
    /**
     * responseSize is left at its default of 0 here, so this entry has no fixed size.
     */
    DTC_EXT_DATA_ALL(0xFF.toByte());

    companion object {
        /**
         * Compares against the sign-extended byte, so this entry matches -1 rather than 255; all
         * other codes are below 0x80 and match as written.
         */
        fun fromCode(code: Int): ExtendedDataContent? {
            return entries.firstOrNull { it.code.toInt() == code }
        }
    }
}
