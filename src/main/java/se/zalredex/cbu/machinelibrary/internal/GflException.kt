/*
 * Defines an exception type that hands its nullable message unchanged to Exception.
 */
package se.zalredex.cbu.machinelibrary.internal

class GflException(errorMessage: String?) : Exception(errorMessage)
