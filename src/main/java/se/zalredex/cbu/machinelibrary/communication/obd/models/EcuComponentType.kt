/*
 * Lists the component kinds; declaration order fixes each constant's ordinal.
 */
package se.zalredex.cbu.machinelibrary.communication.obd.models

enum class EcuComponentType {
    UNKNOWN,
    MSW,
    HARDWARE,
    DST1,
    DST2,
    SERIAL_NUMBER,
    CSW1,
    CSW2,
}
