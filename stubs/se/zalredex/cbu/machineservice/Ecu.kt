/*
 * Part of the machine-service stand-in (see MachineService.kt): one ECU as data that the example
 * or a test fills in, answering UDS (ISO 14229) requests the way an ECU frames them.
 */
package se.zalredex.cbu.machineservice

class Ecu(val address: Byte) {
    /** Payloads by their 16-bit DID, e.g. 0xF191. */
    val dids = LinkedHashMap<Int, ByteArray>()
    /** Status bytes by their 24-bit DTC. */
    val dtcs = LinkedHashMap<Int, Byte>()
    /** Extended-data records (record number, then its bytes, one record after another) by DTC. */
    val extendedData = HashMap<Int, ByteArray>()

    /** ReadDataByIdentifier (0x22) for one DID. */
    fun readDid(did: ByteArray): ByteArray {
        val payload = dids[did.toCode()] ?: return negative(READ_DATA_BY_IDENTIFIER)
        return byteArrayOf((READ_DATA_BY_IDENTIFIER + POSITIVE).toByte()) + did + payload
    }

    /** ReadDTCInformation (0x19), reportDTCByStatusMask (0x02). */
    fun readDtcs(statusMask: Byte): ByteArray {
        val header = byteArrayOf((READ_DTC_INFORMATION + POSITIVE).toByte(), BY_STATUS_MASK, 0xFF.toByte())
        return dtcs.filter { (_, status) -> status.toInt() and statusMask.toInt() != 0 }
            .entries.fold(header) { frame, (code, status) -> frame + code.toDtcBytes() + status }
    }

    /** ReadDTCInformation (0x19), reportDTCExtendedDataRecordByDTCNumber (0x06). */
    fun readExtendedData(dtc: ByteArray): ByteArray {
        val status = dtcs[dtc.toCode()] ?: return negative(READ_DTC_INFORMATION)
        return byteArrayOf((READ_DTC_INFORMATION + POSITIVE).toByte(), EXTENDED_DATA_BY_DTC) + dtc + status +
            (extendedData[dtc.toCode()] ?: ByteArray(0))
    }

    private fun negative(sid: Int) = byteArrayOf(0x7F, sid.toByte(), REQUEST_OUT_OF_RANGE)

    private fun ByteArray.toCode() = fold(0) { code, byte -> code shl 8 or (byte.toInt() and 0xFF) }

    private fun Int.toDtcBytes() = byteArrayOf((this shr 16).toByte(), (this shr 8).toByte(), toByte())

    private companion object {
        const val POSITIVE = 0x40
        const val READ_DATA_BY_IDENTIFIER = 0x22
        const val READ_DTC_INFORMATION = 0x19
        const val BY_STATUS_MASK: Byte = 0x02
        const val EXTENDED_DATA_BY_DTC: Byte = 0x06
        const val REQUEST_OUT_OF_RANGE: Byte = 0x31
    }
}
