/*
 * Pairs each of the two buses with a one-byte code.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

enum class Bus(val code: Byte) {
    CAN1(0x00),
    CAN2(0x01)
}
