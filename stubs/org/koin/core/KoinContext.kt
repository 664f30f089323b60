// Stand-in for Koin 1.0 (no registry serves it): a small working container, called members only.
package org.koin.core

import org.koin.core.instance.InstanceRegistry
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition

/** Looks instances up by class in [instanceRegistry]. */
class KoinContext(val instanceRegistry: InstanceRegistry) {
    /**
     * Takes no name, scope or parameters, unlike Koin 1.0's get.
     */
    inline fun <reified T : Any> get(): T = instanceRegistry.resolve(InstanceRequest("", T::class, null, emptyParameterDefinition()))
}
