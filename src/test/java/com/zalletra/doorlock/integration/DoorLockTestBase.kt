/*
 * Base for the door-lock tests. checkedInWith configures the check-in repositories and checks a
 * guest in. It then rewrites the backend's app configuration to enable door locks with one
 * provider and reloads EntityConfig, so that DoorLockManager picks the provider up. The manager is
 * resolved from Koin lazily, and state reads its current value from stateObs.
 */
package com.zalletra.doorlock.integration

import com.zalletra.app.EntityConfig
import com.zalletra.checkinnonius.CheckinTestBase
import kotlinx.coroutines.runBlocking
import org.koin.standalone.StandAloneContext

/** A guest checked in to room 101 at an entity whose door locks are of one provider, loaded as the app loads them. */
abstract class DoorLockTestBase : CheckinTestBase() {
    val manager by lazy { StandAloneContext.getKoin().koinContext.get<DoorLockManager>() }

    fun state(): DoorLockStatus = manager.stateObs.blockingFirst()

    /** Checks in and loads the entity configuration naming [provider] (and the [extra] settings); the manager's state once known. */
    fun checkedInWith(provider: DoorLockProviders, extra: String = ""): DoorLockStatus {
        configure()
        checkIn()
        // The check-in above comes first; this edits the entity configuration on the backend,
        // which EntityConfig.load then fetches.
        backend.app.apps[1233]!!.getAsJsonObject("appConfiguration").apply {
            addProperty("hasDoorLock", true)
            addProperty("backendNonius", backend.url)
            // extra is spliced in right after the provider, so it must begin with a comma.
            addProperty("additionalConfigs", """{"doorlock_provider": "$provider"$extra}""")
        }
        EntityConfig.load().blockingAwait()
        // NotSetup or Ready means the manager has finished loading the provider.
        waitFor { state().let { it is DoorLockStatus.NotSetup || it is DoorLockStatus.Ready } }
        return state()
    }

    /** As [checkedInWith], then the key set up through the manager. */
    fun readyWith(provider: DoorLockProviders) {
        backend.doorLock.assignAfterMs = 0
        // A manager that is already Ready skips setup.
        if (checkedInWith(provider) is DoorLockStatus.NotSetup) runBlocking { manager.setup() }
    }
}
