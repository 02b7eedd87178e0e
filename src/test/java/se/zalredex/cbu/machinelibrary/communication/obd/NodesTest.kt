/*
 * Checks Nodes lookups by address, including FUNCTIONAL for 0xFF, and that an unknown 0x55 gives
 * the first node from fromCode but no name from nameByCode.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NodesTest {
    @Test
    fun namesANodeByItsAddress() {
        assertEquals(Nodes.WECU, Nodes.fromCode(0x41))
        assertEquals(Nodes.CCM, Nodes.fromCode(0x98))
        assertEquals("HMICU", Nodes.nameByCode(0x24))
        assertEquals("FUNCTIONAL", Nodes.nameByCode(0xFF.toByte()))
    }

    @Test
    fun anUnknownCodeGivesTheFirstNodeAndNoName() {
        assertEquals(Nodes.GPMECU1, Nodes.fromCode(0x55))
        assertNull(Nodes.nameByCode(0x55))
    }
}
