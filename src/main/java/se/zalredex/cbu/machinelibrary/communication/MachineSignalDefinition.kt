package se.zalredex.cbu.machinelibrary.communication

import java.util.BitSet

data class MachineSignalDefinition(
    val canId : UInt,
    val canBus : UByte,
    val bitPos : UByte,
    val bitLen : UByte,
    val factor : Float,
    val offset : Float,
    val maxVal : UInt,
    val gslId : UShort,
    val unitCode : UShort,
    var timeout : Int = 0,
    val machineSignalId : UInt
){
    override fun toString(): String {
        return "0x%X : %s : %s : %s : %.4f : %.4f : %s : %s : %s : %s".format(
            canId.toInt(),
            canBus.toString(),
            bitPos.toString(),
            bitLen.toString(),
            factor,
            offset,
            maxVal.toFloat()*factor+offset,
            gslId.toString(),
            unitCode.toString(),
            timeout
        )
    }

    /**
     * Scales the raw field, e.g. raw 100, factor 0.5 and offset -40 give 10.0.
     */
    fun getValue(data: ByteArray): Double {
        return (readBits(data).toDouble() * factor) + offset
    }

    /**
     * Inverse of getValue; rounds to the nearest raw value, so a float factor such as 0.1 does
     * not leave it one step low.
     */
    fun toCanData(data: Double): Long {
        return Math.round(data.minus(offset) / factor)
    }

    fun readRawBits(src: ByteArray): ByteArray {
        return BitSet(64).let { bits ->
            bits.set(bitPos.toInt(), (bitPos + bitLen).toInt())    // set bits that is getting parsed
            bits.and(BitSet.valueOf(src))  // Bitwise And to extract only the bits that is getting parsed
            bits.toByteArray().copyOf(8) // truncate or pad to 8 bytes
        }
    }

    fun readBits(src : ByteArray) : ULong {
        return BitSet(64).let { bits ->
            bits.set(bitPos.toInt(), (bitPos + bitLen).toInt())    // set bits that is getting parsed
            bits.and(BitSet.valueOf(src))  // Bitwise And to extract only the bits that is getting parsed
            // foldRight makes the first byte least significant; e.g. bitPos 4, bitLen 8, bytes F0
            // 0F mask to 0xFF0, shifted to 255.
            bits.toByteArray().
            foldRight(0UL){byte, acc -> acc * 256UL + byte.toUByte()} shr bitPos.toInt()     // convert the little-endian bytes into a long and shift result right to remove unwanted zeros
        }
    }

    /**
     * Bit i of data goes to bitPos + i; bits outside the field stay unchanged.
     */
    fun writeBits(bitSet: BitSet, data: Long): BitSet {
        for (bit in 0 until bitLen.toInt()) {
            (1L shl bit).let { mask ->
                bitSet.set(bitPos.toInt() + bit, data.and(mask) == mask)
            }
        }
        return bitSet
    }

    /**
     * Copies bits at the same positions, unshifted, so data must be laid out like readRawBits
     * output.
     */
    fun writeRawBits(bitSet: BitSet, data: ByteArray): BitSet {
        val dataBits = BitSet.valueOf(data)
        for (bit in bitPos.toInt() until (bitPos + bitLen).toInt()) {
            bitSet.set(bit, dataBits.get(bit))
        }
        return bitSet
    }

}
