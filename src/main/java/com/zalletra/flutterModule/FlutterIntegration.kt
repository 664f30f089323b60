/*
 * Connects the Android app to one Flutter engine, stored in FlutterEngineCache under
 * flutterEngineKey. startEngine creates the engine only if none is cached. Creation registers
 * plugins, starts Dart at "/configuration" and sets up the user and membership channels.
 * configEngine, refreshConfig, changeLanguage and checkoutFlutterUser send data over method
 * channels to whatever engine is cached, and do nothing if there is none. flutterRouteIntent
 * pushes a route onto that engine and returns an intent that attaches a transparent
 * FlutterActivity to it. A boolean subject drives a shared observable that emits the room-control
 * shortcut or an empty Optional.
 */
package com.zalletra.flutterModule

import android.content.Context
import android.content.Intent
import androidx.annotation.ColorInt
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.Optional
import com.carlosefonseca.common.utils.CodeUtils
import com.carlosefonseca.common.utils.Log
import com.google.gson.Gson
import com.zalletra.R
import com.zalletra.app.AppObservables
import com.zalletra.app.EntityConfig
import com.zalletra.app.t
import com.zalletra.checkinnonius.CheckinDialogConfig
import com.zalletra.checkinnonius.CheckinNoniusDialogActivity
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.common.ShortcutItem
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.membership.MembershipAuthenticationResponse
import com.zalletra.membership.MembershipProfile
import com.zalletra.membership.MembershipRepositoryInterface
import com.jakewharton.rx.replayingShare
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import pt.beware.common.Localization

class FlutterIntegration: FlutterIntegrationInterface , KoinComponent {

    /**
     * Injected lazily through Koin. getUser and refreshConfig call blockingFirst on its user
     * observable, so both wait until a user is emitted.
     */
    private val userRepo : UserRepositoryInterface by inject()
    /**
     * Assigned once in init from the replayingShare chain, so every subscriber shares one upstream
     * and receives the latest value.
     */
    override val shortcutObservable: Observable<Optional<ShortcutItem>>

    /**
     * Every cache lookup and put uses this key, so all channel calls reach the engine stored under
     * it.
     */
    val flutterEngineKey = "flutter_engine"
    val gson : Gson

    /**
     * Starts at false, so the first value on shortcutObservable is an empty Optional.
     */
    private val isShortcutEnabledSubject = BehaviorSubject.createDefault(false)
    private val membershipRepo : MembershipRepositoryInterface by inject()
    private val checkinManager : CheckinNoniusRepositoryInterface by inject()

    override fun setShortcutEnabled(enable: Boolean) = isShortcutEnabledSubject.onNext(enable)

    override fun flutterRouteIntent(route: String?): Intent {
        // A null route is sent as the string "null". If no engine is cached, the safe call skips
        // pushRoute.
        var flutterEngine = FlutterEngineCache.getInstance().get(flutterEngineKey)
        flutterEngine?.navigationChannel?.pushRoute(route.toString())
        FlutterEngineCache
            .getInstance()
            .put(flutterEngineKey,flutterEngine)
        // The intent is built from the application context, and Android needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        return FlutterActivity
            .withCachedEngine(flutterEngineKey)
            .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
            .build(CFApp.storedContext)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Calling this more than once reuses the cached engine. Creation is posted to the UI thread
     * because Flutter engines must be built on the main thread.
     */
    fun startEngine(): Completable = Completable.fromAction {
        if (FlutterEngineCache.getInstance().get(flutterEngineKey) == null)
            CodeUtils.runOnUIThread {createNewEngine()}
    }

    init {
        // distinctUntilChanged means a new ShortcutItem is built only when the flag really
        // changes; sending true twice gives one shortcut.
        isShortcutEnabledSubject.map { it }
            .distinctUntilChanged()
            .map { enable -> Optional(if (enable) createShortcut() else null) }
            .replayingShare().also {
                shortcutObservable = it
            }
        gson = Gson()
    }

    fun createNewEngine(){
            FlutterEngine(CFApp.storedContext).also{engine ->
                 GeneratedPluginRegistrant.registerWith(engine)
                 // The initial route has to be set before executeDartEntrypoint, because Dart
                 // reads it when it starts.
                 engine.navigationChannel.setInitialRoute("/configuration")
                 engine.dartExecutor.executeDartEntrypoint(
                     DartExecutor.DartEntrypoint.createDefault()
                 )
                 // Channel handlers are attached before the engine goes into the cache, so later
                 // callers always get a wired engine.
                 getUser(engine)
                 membership(engine)
                FlutterEngineCache
                    .getInstance()
                    .put(flutterEngineKey,engine)
             }
    }


    private fun membership(flutterEngine: FlutterEngine){
        val MEMBERSHIP_CHANEL = "Membership/membership"
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, MEMBERSHIP_CHANEL).apply {
            // Runs once per engine creation. Authentication is cleared only when Dart answers
            // exactly false; null, true, errors and notImplemented leave it as it is.
            invokeMethod("tokenValidate" ,null , object : MethodChannel.Result {

                override fun success(data: Any?) {
                    if (data != null && data == false){
                        membershipRepo.clearAuthentication(true)
                    }
                }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
            // loginFromRegister expects a map argument. For unknown methods the call is logged and
            // the result is never answered.
            setMethodCallHandler { call, result ->
                when(call.method){
                    "loginFromRegister" ->{
                        loginShipMateFromRegister(call.arguments as Map<*, *>)
                        result.success("Success")
                    }
                    "signOut" ->{
                        membershipRepo.clearAuthentication(true)
                        result.success("Success")
                    }
                    else -> { Log.i("new method came", call.method )
                    }
                }
            }
        }
    }

    /**
     * A missing firstName or lastName key turns into the text "null", because toString is called
     * on a null value.
     */
    private fun loginShipMateFromRegister(profileMap: Map<*,*>){
        membershipRepo.updateMembershipStatusBar(MembershipAuthenticationResponse(
            MembershipProfile(
                profileMap["firstName"].toString(),
                profileMap["lastName"].toString()), null))
    }

    private fun getUser(flutterEngine: FlutterEngine){
        val USER_CHANEL = "GetUserChanel/getUser"
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, USER_CHANEL).apply {
            setMethodCallHandler { call, result ->
                when(call.method){
                    "getUser" -> {
                        // Runs on the channel's handler thread and waits there until the user
                        // observable emits, then returns its access token to Dart.
                        result.success((userRepo.userObservable.blockingFirst()).accessToken)
                    }
                    else -> { Log.i("new method came", call.method )}
                }
            }
        }
    }

    /**
     * The config JSON is sent on the main thread after startEngine completes. If no engine is
     * cached at that point, only a message is printed and the Completable still completes.
     */
    override fun configEngine(config: AppConfigurationToFlutter): Completable {
         return startEngine()
             .observeOn(AndroidSchedulers.mainThread())
             .doOnComplete {
                 FlutterEngineCache
                     .getInstance()
                     .get(flutterEngineKey)
                     ?.also { flutterEngine ->
                         MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "AppConfigChannel/config").apply {
                                 invokeMethod("config", gson.toJson(config))
                         }
                     } ?: System.out.print("No flutter engine configured")
             }
    }

    /**
     * Fire-and-forget: no reply is read, and nothing is sent when no engine is cached.
     */
    override fun changeLanguage(config: ConfigLangFlutter) {
        FlutterEngineCache
        .getInstance()
        .get(flutterEngineKey)?.apply {
            MethodChannel(this.dartExecutor.binaryMessenger, "ChangeLang/newLang")
            .apply {
                invokeMethod("newLang", gson.toJson(config))
            }
        }
    }

    /** return format: `R,G,B ` (255,255,255) */
    fun formatColor(@ColorInt color: Int): String {
        // For example, 0xFF336699 gives red 0x33=51, green 0x66=102 and blue 0x99=153, so the
        // result is "51,102,153". The alpha byte is dropped.
        val red = color shr 16 and 0xff
        val green = color shr 8 and 0xff
        val blue = color and 0xff

        return "$red,$green,$blue"
    }

    override fun refreshConfig(entity: EntityConfig.Status.Loaded): Completable {
        // A null roomControl counts as false, so the shortcut is switched before the config is
        // pushed.
        setShortcutEnabled(entity.settings.appConfig.roomControl ?: false)
        return configEngine(
            entity.settings.appConfig.let {
                // subtitleColor reuses mainTextColor and inactiveColor reuses mainColor. The token
                // is read by blocking on the user observable.
                AppConfigurationToFlutter(
                    entityId = entity.entity.id,
                    currency = it.currency,
                    tenantId = it.noniusTenant,
                    language = Localization.currentLanguage,
                    timeZone = it.timezone,
                    name = entity.entity.name,
                    token = userRepo.userObservable.blockingFirst().accessToken,
                    appId = entity.appId,
                    translations = Localization.translations(),
                    server = AppObservables.build.server.toString(),
                    secondaryColor = formatColor(AppObservables.currentTheme.colorOverWhite),
                    mainColor = formatColor(AppObservables.currentTheme.mainColor),
                    mainTextColor = formatColor(AppObservables.currentTheme.mainTextColor),
                    backgroundColor = formatColor(AppObservables.currentTheme.bgColor),
                    subtitleColor = formatColor(AppObservables.currentTheme.mainTextColor),
                    inactiveColor = formatColor(AppObservables.currentTheme.mainColor),
                    pressReaderConfiguration = it.pressReaderConfiguration
                )
            }
        )
    }

    /**
     * The tap handler takes its context from the tap argument and passes it on to checkinOrOpen.
     */
    private fun createShortcut() = ShortcutItem(
        shortLabel = t("Room_control_title"),
        icon = R.drawable.room_control,
        onTap = { checkinOrOpen(it.context) }
    )

    private fun checkinOrOpen(context: Context) {
        // Blocks until the check-in state emits. NoCheckin opens the check-in dialog, and every
        // other state opens "/domotic" directly.
        val state = checkinManager.state.blockingFirst()
        val intent = when (state) {
            CheckinNoniusState.NoCheckin -> {
                // Building onSuccessIntent calls flutterRouteIntent, so "/domotic" is pushed onto
                // the engine while the dialog is still being prepared.
                CheckinDialogConfig(
                    onSuccessIntent = flutterRouteIntent("/domotic"),
                    type ="RoomControl",
                    title =  t("Room_control_title"),
                    message = "${t("confirm_room_control")}\n\n${t("confirm_reservation_number")}",
                    icon = R.drawable.room_control,
                    checkInButtonTitle = t("confirm_room_control"),
                    noButtonTitle = t("Label_wdaa_open"),
                    crash =  true
                ).let {
                   Intent(context, CheckinNoniusDialogActivity::class.java)
                        .putExtra("config", it)
                }
            }
            is CheckinNoniusState.CheckedIn -> { flutterRouteIntent("/domotic") }
            else -> flutterRouteIntent("/domotic")
        }
        context.startActivity(intent)

    }

    /**
     * Asks the Dart side to check out the user, ignores the result, and does nothing if no engine
     * is cached.
     */
    override fun checkoutFlutterUser(){
        FlutterEngineCache
                    .getInstance()
                    .get(flutterEngineKey)?.also {
                        MethodChannel(it.dartExecutor.binaryMessenger, "UserChannel/user")
            .invokeMethod("checkout" , null)
        }
    }


}
