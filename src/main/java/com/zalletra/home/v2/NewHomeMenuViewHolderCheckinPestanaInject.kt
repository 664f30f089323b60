/*
 * Works as a no-argument function that returns the Pestana check-in repository, looked up through
 * the given Koin component with the name, scope and parameters passed to the constructor.
 */
package com.zalletra.home.v2

import com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

/**
 * Resolves the [CheckinPestanaRepositoryInterface] from the Koin registry of [component] each time it is invoked.
 */
class NewHomeMenuViewHolderCheckinPestanaInject(private val component: KoinComponent, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition) : () -> CheckinPestanaRepositoryInterface {
    override fun invoke(): CheckinPestanaRepositoryInterface {
        // The lookup is repeated on every invocation, since this class stores no result.
        return component.getKoin().instanceRegistry.resolve(InstanceRequest(name, CheckinPestanaRepositoryInterface::class, scope, parameters))
    }
}
