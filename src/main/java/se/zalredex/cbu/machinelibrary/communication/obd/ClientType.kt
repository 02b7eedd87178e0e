/*
 * Pairs each client type with a one-byte code; both codes are negative.
 */
package se.zalredex.cbu.machinelibrary.communication.obd

enum class ClientType(val code: Byte) {
    ON_BOARD(-12),
    OFF_BOARD(-14),
}
