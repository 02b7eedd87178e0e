package se.zalredex.cbu.machinelibrary.communication

import android.content.Context
import android.content.Intent

/**
 * Allows to check if the machineservice feature is installed or not
 */
object MachineServiceConnection {

    /**
     * Must match the package and class used to build GslManager's bind intent, otherwise the
     * install check and the bind disagree.
     */
    const val SERVICE_PACKAGE = "se.zalredex.cbu.machineservice"

    const val SERVICE_CLASS = "se.zalredex.cbu.machineservice.MachineService"

    /**
     * Checks if machineservice is installed
     */
    fun isFeatureInstalled(context: Context): Boolean {
        val intent = Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASS)

        // resolveService returns null when no installed service matches this explicit component.
        return context.packageManager.resolveService(intent, 0) != null
    }
}
