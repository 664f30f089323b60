/*
 * Reads the loaded entity, blocking until the status emits. Any other status makes the cast throw
 * ClassCastException.
 */
package com.zalletra.services

import com.zalletra.app.EntityConfig

/** The current entity: the one whose configuration is loaded. */
object EntityRepository {
    @JvmStatic fun getEntity(): Entity = (EntityConfig.status.blockingFirst() as EntityConfig.Status.Loaded).entity
}
