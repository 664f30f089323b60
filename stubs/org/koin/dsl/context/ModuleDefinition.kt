// Stand-in for Koin 1.0 (no registry serves it): a small working container, called members only.
package org.koin.dsl.context

import kotlin.reflect.KClass

/** The definitions of one module, by name and bound class. */
class ModuleDefinition {
    val definitions = mutableMapOf<Pair<String, KClass<*>>, () -> Any>()

    /**
     * Takes no name and no createOnStart or override flag, unlike Koin 1.0's single.
     */
    inline fun <reified T : Any> single(noinline definition: () -> T) {
        definitions["" to T::class] = definition
    }
}
