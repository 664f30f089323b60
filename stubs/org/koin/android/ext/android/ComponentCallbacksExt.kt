// Stand-in for Koin 1.0 (no registry serves it): a small working container, called members only.
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import org.koin.standalone.StandAloneContext

/**
 * Takes no name, scope or parameters, unlike Koin 1.0's inject.
 */
inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { StandAloneContext.koinContext.get<T>() }
