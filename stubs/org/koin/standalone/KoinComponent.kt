// Stand-in for Koin 1.0 (no registry serves it): a small working container, called members only.
package org.koin.standalone

import org.koin.core.KoinContext

/** A class that looks its dependencies up in the started container. */
interface KoinComponent {
    fun getKoin(): KoinContext = StandAloneContext.koinContext
}

/**
 * inject and get take no name, scope or parameters, unlike Koin 1.0's.
 */
inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { get<T>() }

inline fun <reified T : Any> KoinComponent.get(): T = getKoin().get()
