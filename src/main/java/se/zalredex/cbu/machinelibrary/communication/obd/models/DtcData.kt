/*
 * Holds one diagnostic trouble code record: the code bytes and status from a source address, plus
 * optional occurrence counts, times and machine hours.
 */
package se.zalredex.cbu.machinelibrary.communication.obd.models

data class DtcData(
    var id: Long = 0,
    var sourceAddress: Byte,
    var dtc: ByteArray,
    var status: Byte,
    var occurrenceCounter: Int? = null,
    var lastOccurrence: Long? = null,
    var firstOccurrence: Long? = null,
    var machineHours: Double? = null,
) {
    // The dtc array is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DtcData

        // id is part of equality, so two records with identical code bytes and status but
        // different ids are not equal.
        if (id != other.id) return false
        if (sourceAddress != other.sourceAddress) return false
        if (!dtc.contentEquals(other.dtc)) return false
        if (status != other.status) return false
        if (occurrenceCounter != other.occurrenceCounter) return false
        if (lastOccurrence != other.lastOccurrence) return false
        if (firstOccurrence != other.firstOccurrence) return false
        if (machineHours != other.machineHours) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        // The Byte is widened to Int, keeping its sign, so a byte of 0xFF adds -1 rather than 255.
        result = 31 * result + sourceAddress
        result = 31 * result + dtc.contentHashCode()
        result = 31 * result + status
        // A null counter skips this step entirely instead of folding in 0, while the nullable
        // fields below add 0; equal objects still hash alike, since equals requires both counters
        // to match.
        occurrenceCounter?.let { result = 31 * result + it }
        result = 31 * result + (lastOccurrence?.hashCode() ?: 0)
        result = 31 * result + (firstOccurrence?.hashCode() ?: 0)
        result = 31 * result + (machineHours?.hashCode() ?: 0)
        return result
    }
}
