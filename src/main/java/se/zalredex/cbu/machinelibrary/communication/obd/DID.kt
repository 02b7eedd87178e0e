/*
 * Maps two-byte data identifiers to named entries and back.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

enum class DID(val DID: ByteArray) {
    vehicleManufacturerECUHardwareNumber(byteArrayOf(0xF1.toByte(), 0x91.toByte())),
    vehicleManufacturerECUSoftwareNumber(byteArrayOf(0xF1.toByte(), 0x81.toByte())),
    vehicleManufacturerDST(byteArrayOf(0xF1.toByte(), 0x82.toByte()));

    companion object {
        /**
         * Compares array contents rather than references, so any equal array matches; returns null
         * for an unknown or wrong-length identifier.
         */
        fun fromDID(did: ByteArray): DID? {
            return entries.firstOrNull { it.DID.contentEquals(did) }
        }
    }

}
