/*
 * Groups the components reported by one source address; equality and hashing cover both the
 * address and the component list.
 */
package se.zalredex.cbu.machinelibrary.communication.obd.models

data class ECU(
    var sourceAddress: Byte,
    var ecuComponents: List<EcuComponent>
) {
    /**
     * Looks only at the components, so an ECU with an address but no components counts as empty.
     */
    fun isEmpty() = ecuComponents.isEmpty()
    fun isNotEmpty() = !isEmpty()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ECU

        if (sourceAddress != other.sourceAddress) return false
        // List equality compares element by element in order, so the same components in a
        // different order are unequal.
        if (ecuComponents != other.ecuComponents) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sourceAddress.hashCode()
        result = 31 * result + ecuComponents.hashCode()
        return result
    }
}
