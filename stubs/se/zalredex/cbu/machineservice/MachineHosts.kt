/*
 * Registers the host stand-ins (MachineService, UnitsProvider) with Robolectric for an
 * application: a binder for each of the machine service's four bind intents, the package manager's
 * entries that MachineServiceConnection.isFeatureInstalled and UnitsManager.isFeatureAvailable
 * look for, and the units provider under its authority.
 */
package se.zalredex.cbu.machineservice

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import se.zalredex.cbu.machinelibrary.communication.GslManager
import se.zalredex.cbu.machinelibrary.communication.MachineServiceConnection
import se.zalredex.cbu.machinelibrary.communication.MachineSignalsHandler
import se.zalredex.cbu.machinelibrary.communication.UdsManager
import se.zalredex.cbu.machinelibrary.sound.SoundControllerHandler
import se.zalredex.cbu.machinelibrary.units.UnitConstants
import se.zalredex.cbu.unitsprovider.UnitsProvider

object MachineHosts {
    class Hosts(val machineService: MachineService, val unitsProvider: UnitsProvider)

    fun install(application: Application): Hosts {
        val service = MachineService()
        val component = ComponentName(MachineServiceConnection.SERVICE_PACKAGE, MachineServiceConnection.SERVICE_CLASS)
        listOf(
            MachineSignalsHandler.MACHINE_SIGNALS_BIND_ACTION,
            GslManager.GSL_MANAGER_BIND_ACTION,
            UdsManager.UDS_MANAGER_BIND_ACTION,
            SoundControllerHandler.SOUND_CONTROLLER_BIND_ACTION,
        ).forEach { action ->
            val intent = Intent().setComponent(component).setAction(action)
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, component, service.onBind(intent)
            )
        }
        val packageManager = shadowOf(application.packageManager)
        packageManager.addServiceIfNotPresent(component)
        packageManager.addProviderIfNotPresent(
            ComponentName(UnitConstants.AUTHORITY, UnitsProvider::class.java.name)
        ).authority = UnitConstants.AUTHORITY
        val provider = Robolectric.buildContentProvider(UnitsProvider::class.java).create(UnitConstants.AUTHORITY).get()
        return Hosts(service, provider)
    }
}
