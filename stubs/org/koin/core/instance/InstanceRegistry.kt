// Stand-in for Koin 1.0 (no registry serves it): a small working container, called members only.
package org.koin.core.instance

import org.koin.dsl.context.ModuleDefinition

/** The single instances of the modules' definitions, each built on first use. */
class InstanceRegistry(modules: List<ModuleDefinition>) {
    private val instances = modules.flatMap { it.definitions.entries }.associate { (key, create) -> key to lazy(create) }

    /**
     * A missing definition throws IllegalStateException here, where Koin 1.0 throws
     * NoBeanDefFoundException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> resolve(request: InstanceRequest): T =
        (instances[request.name to request.clazz] ?: error("No definition for ${request.clazz} named '${request.name}'")).value as T
}
