/*
 * Maps node codes to enum entries and to ECU names.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

enum class Nodes(val code: Byte, val ecuName: String) {
    GPMECU1(0xD8.toByte(),""),
    GPMECU2(0xD9.toByte(),""),
    WECU(0x41.toByte(),"WECU"),
    SID(0X62.toByte(),""),
    EMS(0X10.toByte(),""),
    ACM(0X11.toByte(),""),
    HMICU(0x24.toByte(),"HMICU"),
    CCM(0X98.toByte(),""),
    FUNCTIONAL(0xFF.toByte(),"FUNCTIONAL");

    companion object {
        /**
         * The Int is truncated to a byte before comparing, so 0x1D8 matches GPMECU1; unknown codes
         * also fall back to GPMECU1.
         */
        fun fromCode(code: Int): Nodes {
            // Returnerar första posten om koden inte finns
            return entries.firstOrNull { it.code == code.toByte() } ?: entries.first()
        }
        /**
         * Returns null only for unknown codes; most entries return an empty name.
         */
        fun nameByCode(code: Byte): String?{
            return entries.firstOrNull { it.code == code }?.ecuName
        }
    }
}
