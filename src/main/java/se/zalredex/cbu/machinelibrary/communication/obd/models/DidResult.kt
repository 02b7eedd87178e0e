/*
 * Holds one data identifier read from the address given by sourceAddress, together with the bytes
 * returned for it, and compares and hashes by byte content.
 */
package se.zalredex.cbu.machinelibrary.communication.obd.models

data class DidResult(
    val sourceAddress: Byte,
    val did: ByteArray,
    val result: ByteArray
) {
    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DidResult

        if (sourceAddress != other.sourceAddress) return false
        if (!did.contentEquals(other.did)) return false
        if (!result.contentEquals(other.result)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sourceAddress.hashCode()
        result = 31 * result + did.contentHashCode()
        result = 31 * result + this.result.contentHashCode()
        return result
    }
}
