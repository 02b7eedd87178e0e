/*
 * Plain JVM tests of MachineSignalDefinition decoding and encoding one 8-bit field that starts at
 * bit 4 and so spans two CAN payload bytes.
 */
package se.zalredex.cbu.machinelibrary.communication

import java.util.BitSet
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class MachineSignalDefinitionTest {
    /** An 8-bit field from bit 4, crossing the first two bytes, with factor 0.5 and offset -40. */
    private val field = MachineSignalDefinition(
        canId = 0x18FEF100u, canBus = 1u, bitPos = 4u, bitLen = 8u, factor = 0.5f, offset = -40f,
        maxVal = 255u, gslId = 12u, unitCode = 3u, machineSignalId = 5u,
    )
    /**
     * Bits 4 to 11 are the upper nibble of 0xF0 and the lower nibble of 0x0F, all set, so the raw
     * field is 255 and 0x77 lies outside it.
     */
    private val frame = byteArrayOf(0xF0.toByte(), 0x0F, 0x77)

    @Test
    fun decodesAFieldThatCrossesBytes() {
        assertEquals(255UL, field.readBits(frame))
        // 255 × 0.5 − 40 = 87.5, and toCanData inverts it: (87.5 + 40) / 0.5 = 255.
        assertEquals(87.5, field.getValue(frame), 1e-9)
        assertEquals(255L, field.toCanData(87.5))
        assertEquals(23L, field.copy(factor = 0.1f, offset = 0f).toCanData(2.3))
        // The raw copy is eight bytes long, and the third byte 0x77, which the field doesn't
        // cover, is not carried over.
        assertArrayEquals(byteArrayOf(0xF0.toByte(), 0x0F, 0, 0, 0, 0, 0, 0), field.readRawBits(frame))
        // toString formats decimals with the default locale, so it is fixed to US to get a point
        // separator.
        Locale.setDefault(Locale.US)
        assertEquals("0x18FEF100 : 1 : 4 : 8 : 0.5000 : -40.0000 : 87.5 : 12 : 3 : 0", field.toString())
    }

    @Test
    fun writtenBitsReadBackAndLeaveTheOtherBitsAlone() {
        // BitSet.valueOf is little-endian, so 0x0F holds bits 0 to 7. Writing 0xA5 puts 5 into
        // bits 4 to 7 (0x0F → 0x5F) and A into bits 8 to 11 (0xF0 → 0xFA).
        val bits = BitSet.valueOf(byteArrayOf(0x0F, 0xF0.toByte()))
        field.writeBits(bits, 0xA5)
        assertArrayEquals(byteArrayOf(0x5F, 0xFA.toByte()), bits.toByteArray())
        assertEquals(0xA5UL, field.readBits(bits.toByteArray()))

        val copy = BitSet.valueOf(byteArrayOf(0, 0, 0x33))
        field.writeRawBits(copy, field.readRawBits(bits.toByteArray()))
        // Only the field's bits are copied: 0x5F and 0xFA reduce to 0x50 and 0x0A, and the third
        // byte 0x33 stays.
        assertArrayEquals(byteArrayOf(0x50, 0x0A, 0x33), copy.toByteArray())
    }
}
