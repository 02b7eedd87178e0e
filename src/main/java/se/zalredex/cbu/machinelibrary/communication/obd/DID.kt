package se.zalredex.cbu.machinelibrary.communication.obd

enum class DID(val DID: ByteArray) {
    vehicleManufacturerECUHardwareNumber(byteArrayOf()),
    vehicleManufacturerECUSoftwareNumber(byteArrayOf()),
    vehicleManufacturerDST(byteArrayOf());

    companion object {
        fun fromDID(did: ByteArray): DID? {
            return entries.firstOrNull { it.DID.contentEquals(did) }
        }
    }

}
