// Stand-in for Koin 1.0 (no registry serves it): a small working container, called members only.
package org.koin.standalone

import org.koin.core.Koin
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRegistry
import org.koin.dsl.module.Module

/** Holds the started container. */
object StandAloneContext {
    var koinContext = KoinContext(InstanceRegistry(emptyList()))

    /** Replaces the container with one holding the definitions of [modules]. */
    fun startKoin(modules: List<Module>): Koin {
        // Takes only the modules, whereas Koin 1.0's startKoin also accepts property options and a
        // logger.
        koinContext = KoinContext(InstanceRegistry(modules.map { it() }))
        return getKoin()
    }

    fun getKoin() = Koin(koinContext)
}
