/*
 * Callbacks GslManager invokes on bind changes and once on registration.
 */
package se.zalredex.cbu.machinelibrary.communication

interface IServiceConnectionListener {
    fun onServiceConnected()
    fun onServiceDisconnected()
}
