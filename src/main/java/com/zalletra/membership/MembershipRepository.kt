/*
 * Holds membership login state and exposes it as Rx streams: settings, an authentication flag, a
 * home shortcut and a status-bar name. refreshConfig pushes per-entity settings and, when the
 * entity changes, restores a login from a name cached in AppStorage. login sends credentials to
 * Flutter over a method channel. On a response without an error, it marks the user authenticated,
 * publishes the name and caches it. clearAuthentication undoes this. The BehaviorSubjects keep the
 * latest state, so late subscribers get it at once.
 */
package com.zalletra.membership

import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.Optional
import com.carlosefonseca.common.utils.Log
import com.google.gson.Gson
import com.zalletra.app.EntitySettingsStatus
import com.zalletra.app.t
import com.zalletra.common.ShortcutItem
import com.zalletra.common.objects.AppStorage
import com.zalletra.common.objects.getAsString
import com.zalletra.common.objects.remove
import com.zalletra.flutterModule.FlutterIntegrationInterface
import com.zalletra.guest.AppInfo
import com.zalletra.home.v2.NewHomeMenuSection.MembershipStatusBar
import com.jakewharton.rx.replayingShare
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.BehaviorSubject
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class MembershipRepository : MembershipRepositoryInterface, KoinComponent {

    /**
     * Entity whose settings were last applied. It stays null until refreshConfig first runs and is
     * the storage key for the cached name.
     */
    private var currentEntityId: Int? = null

    private val CHANNEL = "Membership/membership"
    private val flutterEngineKey: String = "flutter_engine"

    val gson = Gson()

    /**
     * Starts false, so subscribers see the user as signed out until a login or a cached name sets
     * it.
     */
    private val isAuthenticatedSubject = BehaviorSubject.createDefault(false)
    override val isAuthenticated: Observable<Boolean> by lazy {
        isAuthenticatedSubject
    }

    /**
     * Copy of the last settings pushed, compared in refreshConfig so that equal settings are not
     * emitted again.
     */
    private var currentSettings = MembershipSettings(enabled = false)
    override val settings: BehaviorSubject<MembershipSettings> = BehaviorSubject.createDefault(currentSettings)

    private val membershipIsEnabled: Observable<Boolean> by lazy {
        settings.map(MembershipIsEnabledFunction)
    }

    private object MembershipIsEnabledFunction : io.reactivex.functions.Function<MembershipSettings, Boolean> {
        override fun apply(t: MembershipSettings): Boolean {
            return t.enabled
        }

    }

    /**
     * Built during construction from the subjects above, so those must be declared first. A
     * shortcut is produced only while the combined Boolean is true, and distinctUntilChanged stops
     * a repeated value from rebuilding it.
     */
    override val shortcutObservable: Observable<Optional<ShortcutItem>> =
            Observable.combineLatest(
                    membershipIsEnabled,
                    isAuthenticated,
                    MembershipCombineFunction()
            )
                    .distinctUntilChanged()
                    .map {
                        val shortcutItem = if (it) {
                            // Resolves the configured icon name to a drawable id; Android's
                            // getIdentifier returns 0 when no such drawable exists.
                            createShortcut(
                                    CFApp.storedContext.resources.getIdentifier(
                                            settings.value?.buttonIcon,
                                            "drawable",
                                            CFApp.storedContext.packageName
                                    )
                            )
                        } else {
                            null
                        }

                        // False emits an empty Optional rather than no item, so subscribers still
                        // see the change.
                        Optional(shortcutItem)
                    }


    private fun createShortcut(appIconResId: Int): ShortcutItem {
        // A tap opens the Flutter login route, and a long press does nothing.
        return ShortcutItem(t("label_title_membership"), appIconResId = appIconResId, action = {
            AppInfo.context.startActivity(flutterIntegration.flutterRouteIntent("/membership/login"))
        }, longAction = {})
    }

    override fun refreshConfig(entityId: Int, entitySettings: EntitySettingsStatus.EntitySettings): Completable =
            Completable.fromAction {
                val membership = entitySettings.appConfig.membership
                val newSettings = if (membership != null) {
                    Log.d(TAG, "Membership CARD configuration found. Loading it from the setting, Setting=$membership")
                    MembershipSettings(
                            enabled = membership.enabled,
                            buttonIcon = membership.buttonIcon,
                            authenticationUrl = membership.authenticationUrl,
                            statusBarLogoUrl = membership.statusBarLogoUrl
                    )
                } else {
                    // A missing membership block means membership is off, using the default button
                    // icon name.
                    MembershipSettings(enabled = false, buttonIcon = "membership_button", authenticationUrl = null, statusBarLogoUrl = null)
                }
                // New settings are emitted only when they differ from the last pushed ones under
                // !=.
                if (currentSettings != newSettings) {
                    settings.onNext(newSettings)
                    currentSettings = newSettings
                }

                // Runs on the first call and whenever the entity changes. Calls with 5, 5 and then
                // 7 check the cache for 5 and for 7 only.
                if (currentEntityId == null || currentEntityId != entityId) {
                    currentEntityId = entityId
                    reAuthFromCache(entityId)
                }
            }

    fun loginInFLutter(email: String, password: String): Single<MembershipAuthenticationResponse> {
        // The engine is looked up when this method is called, not when the Single is subscribed.
        val flutterEngine = FlutterEngineCache.getInstance().get(flutterEngineKey)
        val singleResponse: Single<MembershipAuthenticationResponse> = Single.create { emitter: SingleEmitter<MembershipAuthenticationResponse> ->
            if (flutterEngine == null) {
                print("No flutter engine configured")
                val error = MembershipError(3, "Not able to login.")
                // Without an engine the Single still succeeds, with error code 3, so callers
                // handle it like a failed login.
                emitter.onSuccess(MembershipAuthenticationResponse(null, error))
            } else {
                // The request goes to Flutter as JSON, and MembershipLoginResult turns the reply
                // into the Single's value.
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).invokeMethod(
                        "login", gson.toJson(MembershipRequest(email, password)),
                        MembershipLoginResult(emitter)
                )
            }

        }
        return singleResponse
    }

    override fun updateMembershipStatusBar(autthResponse: MembershipAuthenticationResponse) {
        // A response that carries an error changes nothing, so a failed login leaves the previous
        // state in place.
        if (autthResponse.error == null) {
            isAuthenticatedSubject.onNext(true)
            // A null part becomes empty and the name is trimmed, so firstname "Ana" and lastname
            // null give "Ana", and a name restored from the cache is stored again unchanged.
            val fullName = "${autthResponse.profile?.firstname ?: ""} ${autthResponse.profile?.lastname ?: ""}".trim()
            // Only the name is shown; the other four fields are empty strings.
            membershipStatusBarSubject.onNext(MembershipStatusBarWrapper(
                    MembershipStatusBar(
                            fullName,
                            "",
                            "",
                            "",
                            "")

            ))
            // Cached per entity so reAuthFromCache can restore it, and skipped when no entity has
            // been set yet.
            currentEntityId?.let {
                AppStorage.getInstance(CFApp.storedContext).set("membershipCard_name", fullName, it)
            }
        }
    }

    override fun login(email: String, password: String): Single<MembershipAuthenticationResponse> {
        // Login failures from Flutter arrive as successful values with an error, so they reach
        // updateMembershipStatusBar, which ignores them. doOnError only logs Rx errors.
        return loginInFLutter(email, password)
                .doOnSuccess { updateMembershipStatusBar(it) }
                .doOnError(MembershipLoginErrorConsumer)
    }

    override fun clearAuthentication(isFromFlutt: Boolean): Completable {
        // A sign-out that started in Flutter is not sent back there.
        if (!isFromFlutt) {
            val flutterEngine = FlutterEngineCache.getInstance().get(flutterEngineKey)
            if (flutterEngine == null) {
                print("No flutter engine configured")
            } else {
                // signOut is sent without a result handler, so its outcome is not observed.
                MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).invokeMethod(
                        "signOut", null
                )
            }
        }
        // The cached name is removed for the entity stored under currentEntityID in AppStorage,
        // not for the currentEntityId field held here.
        val key = AppStorage.getInstance(CFApp.storedContext).get("currentEntityID") as Int?
        if(key!=null) {
            AppStorage.getInstance(CFApp.storedContext).remove("membershipCard_name", key)
        }

        // State is reset when this method is called; the returned Completable is already complete
        // and does no work on subscription.
        isAuthenticatedSubject.onNext(false)
        membershipStatusBarSubject.onNext(MembershipStatusBarWrapper(null))
        return Completable.complete()
    }

    private fun reAuthFromCache(entityId: Int) {
        val cachedName = AppStorage.getInstance(CFApp.storedContext).getAsString("membershipCard_name", entityId)
        if (cachedName != null) {
            Log.d(TAG, "reAuthFromChache for entityId: $entityId)")
            // A cached name counts as a successful login. It is passed as the first name with an
            // empty last name, which also stores it again under the same entity.
            updateMembershipStatusBar(MembershipAuthenticationResponse(
                    MembershipProfile(
                            cachedName,
                            ""
                    ), null
            ))
        } else {
            // Without a cached name, the new entity starts signed out, clearing any state left
            // from the previous one.
            isAuthenticatedSubject.onNext(false)
            membershipStatusBarSubject.onNext(MembershipStatusBarWrapper(null))
        }
    }


    /**
     * Starts with an empty wrapper, so the status bar begins with no membership shown.
     */
    private val membershipStatusBarSubject = BehaviorSubject.createDefault(MembershipStatusBarWrapper(null))
    /**
     * distinctUntilChanged drops repeated wrappers. replayingShare shares one upstream
     * subscription and replays the latest value to each new subscriber.
     */
    override val membershipStatusBarObservable: Observable<Optional<MembershipStatusBar>> by lazy {
        membershipStatusBarSubject
                .distinctUntilChanged()
                .map(MapOptionalFunction())
                .replayingShare()
    }

    companion object {
        /**
         * Simple class name, also used by MembershipLoginErrorConsumer when logging.
         */
        internal val TAG = MembershipRepository::class.java.simpleName
    }

    private val flutterIntegration by inject<FlutterIntegrationInterface>() // Used only for when a shortcut is hit.
}
