/*
 * Delays the lookup of the Nonius check-in repository until the function is invoked, using the
 * component, qualifier name, scope and parameters fixed at construction.
 */
package com.zalletra.home.v2

import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

/**
 * Resolves the [CheckinNoniusRepositoryInterface] from the Koin registry of [component] each time it is invoked.
 */
class NewHomeMenuViewHolderCheckinNoniusInject(private val component: KoinComponent, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition) : () -> CheckinNoniusRepositoryInterface {
    override fun invoke(): CheckinNoniusRepositoryInterface {
        // No instance is kept in this class; every call asks the registry again.
        return component.getKoin().instanceRegistry.resolve(InstanceRequest(name, CheckinNoniusRepositoryInterface::class, scope, parameters))
    }
}
