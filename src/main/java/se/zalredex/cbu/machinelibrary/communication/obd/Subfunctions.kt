/*
 * Pairs each named subfunction with its one-byte code.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

enum class Subfunctions (val code: Byte) {
    DTC_BY_STATUS_MASK (0x02.toByte()),
    reportDTCExtendedDataRecordByDTCNumber(0x06.toByte()),

}
