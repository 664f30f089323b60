/*
 * Loads the current entity's configuration and spreads it through the app. load() asks
 * ApiAppConfiguration for appId and wraps the answer as Status.Loaded. It writes the entity id and
 * PBX account to storage, publishes the status, then runs every settings consumer's refresh at
 * once. Subscribers of status see Loading, then Loaded. Consumers are looked up through Koin at
 * call time, so Koin must already be started.
 */
package com.zalletra.app

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.subscribeErrors
import com.carlosefonseca.common.utils.Log
import com.zalletra.Pin
import com.zalletra.api.ApiAppConfiguration
import com.zalletra.api.ApiClient
import com.zalletra.common.objects.AppStorage
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface
import com.zalletra.flutterModule.FlutterIntegrationInterface
import com.zalletra.membership.MembershipRepositoryInterface
import com.zalletra.doorlock.integration.DoorLockConfigLoader
import com.zalletra.doorlock.integration.DoorLockManager
import com.zalletra.services.Entity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

/** The current entity's configuration, loaded from the app backend. */
object EntityConfig : KoinComponent {
    val TAG: String = EntityConfig::class.java.simpleName

    sealed class Status {
        object Loading : Status()
        data class Loaded(val entity: Entity, val appId: Long, val settings: EntitySettingsStatus.EntitySettings) : Status()
    }

    /**
     * Starts as Loading so early subscribers get a value at once. Each subscription to load() sets
     * Loading again. A failed load leaves the status at Loading, since errors are never published
     * here.
     */
    private val statusSubject = BehaviorSubject.createDefault<Status>(Status.Loading)

    /** The latest status, replayed to each subscriber. */
    val status: Observable<Status> = statusSubject

    /** Loads the configuration of [appId], publishes it as [Status.Loaded], stores the entity id as "currentEntityID" and the PBX account, and hands the settings on. */
    fun load(appId: Long = Pin.appId()): Completable =
        ApiClient.create(ApiAppConfiguration::class.java).getConfiguration(appId)
            .doOnSubscribe { statusSubject.onNext(Status.Loading) }
            .map { Status.Loaded(it.entity, appId, EntitySettingsStatus.EntitySettings(it.appConfiguration)) }
            .doOnSuccess {
                Log.d(TAG, "Loaded $appId: ${it.entity}")
                AppStorage.getInstance(CFApp.storedContext).set("currentEntityID", it.entity.id)
                VoipCacheHelper.storeInCache(it.settings.appConfig.voiceConfiguration)
                // Comes after the storage writes and before the refreshes below start. When
                // subscribers see Loaded, those writes have been made, but the consumers have not
                // necessarily been refreshed yet.
                statusSubject.onNext(it)
            }
            .flatMapCompletable { refreshConfigs(it) }

    /** Hands [loaded] to each part that reads the settings (their refreshConfig, DoorLockConfigLoader). */
    private fun refreshConfigs(loaded: Status.Loaded): Completable = Completable.mergeArray(
        get<MembershipRepositoryInterface>().refreshConfig(loaded.entity.id, loaded.settings),
        get<CheckinNoniusRepositoryInterface>().refreshConfig(loaded.entity.id, loaded.settings),
        get<CheckinPestanaRepositoryInterface>().refreshConfig(loaded.settings),
        DoorLockConfigLoader.loadConfig(loaded.settings).flatMapCompletable {
            // Runs only once DoorLockConfigLoader.loadConfig yields its result, so the door lock
            // is refreshed after the others have started. mergeArray fails the whole load on the
            // first error among the consumers, and SplashScreen then shows it.
            get<DoorLockManager>().refreshConfig(it, loaded.settings)
        },
        // The Flutter engine takes its configuration on the main thread: handed on without waiting for it.
        Completable.fromAction { get<FlutterIntegrationInterface>().refreshConfig(loaded).subscribeErrors(TAG, "Flutter configuration") }
    )
}
