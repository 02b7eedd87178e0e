/*
 * Pairs a component kind with its version text, compared by both.
 */
package se.zalredex.cbu.machinelibrary.communication.obd.models

data class EcuComponent(
    var type: EcuComponentType,
    var version: String
)
