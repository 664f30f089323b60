package com.zalletra.eventnotifications

import android.content.Intent
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.canLog
import com.carlosefonseca.common.utils.CodeUtils
import com.carlosefonseca.common.utils.Log
import com.zalletra.api.EventNotificationDTO
import com.zalletra.api.EventNotificationUpdateDTO
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.eventnotifications.EventNotificationType.Checkout
import com.zalletra.eventnotifications.EventNotificationType.UpdateCheckoutDate
import com.zalletra.eventnotifications.EventNotificationType.UpdateRoom
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.home.HomeActivity
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.internal.functions.Functions
import io.reactivex.rxkotlin.Observables
import org.json.JSONObject
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * This Repository is responsible for:
 * - Fetch the list of Event Notifications from the server while the app is in the foreground and connected;
 * - Filter the notifications based on the current active stay;
 * - Process the relevant notification (stay checkout or stay update);
 * - Send the feedback of the processed notifications to the server;
 */
@Suppress("unused")
class EventNotificationsRepositoryImpl(private val api: ApiEventNotifications) : EventNotificationsRepository, KoinComponent {

    companion object {
        private val TAG = EventNotificationsRepository::class.java.simpleName
    }

    private val userRepo: UserRepositoryInterface by inject()
    private val checkinRepo: CheckinNoniusRepositoryInterface by inject()

    /**
     * Resolved during construction, because the init block reads it through combineLatest, so
     * appIsInForegroundObservable must be set before this repository is created or the !! throws.
     */
    private val appIsInForeground: Observable<Boolean> by lazy { appIsInForegroundObservable!! }
    private val appHasConnection: Observable<Boolean> by lazy { appHasConnectionObservable!! }

    private var syncSubscription: Disposable? = null

    private val onConnectedAndForegroundSyncObs: Observable<Boolean>

    init {
        // combineLatest emits only after both sources have emitted once. Every true emission
        // starts a sync, including a repeated true, since there is no distinctUntilChanged here.
        onConnectedAndForegroundSyncObs =
            Observables.combineLatest(appIsInForeground, appHasConnection) { app, connected -> app && connected }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { if (it) syncStayEvents() }
        checkinRepo.state.distinctUntilChanged()
            .doOnNext {
                if (it is CheckinNoniusState.CheckedIn) {
                    // Without this guard, a second CheckedIn would add another subscription, and
                    // every foreground or connection change would then sync more than once.
                    if (syncSubscription == null) {
                        syncSubscription = onConnectedAndForegroundSyncObs
                            .logSubscribe(TAG, "triggerSyncEvents")
                            .subscribe({ /* Noop */ },
                                { t -> logError(TAG, "triggerSyncEvents", t) },
                                { Log.d(TAG, "triggerSyncEvents: completed") })
                    }
                } else if (it is CheckinNoniusState.NoCheckin) {
                    syncSubscription?.dispose()
                    // Clearing the reference lets the next CheckedIn subscribe again.
                    syncSubscription = null
                }
            }
            .logSubscribe(TAG, "checking for stay event updates")
            .subscribe({/* Noop */}, { logError(TAG, "checking for stay event updates", it) }, { Log.d(TAG, "checking for stay event updates: completed") })
    }

    override fun syncStayEvents() {
        Log.d(TAG, "Sync Stay Events Called!")
        // blockingFirst blocks the caller until the check-in state emits. When called from the
        // combined stream, the caller is the main thread.
        if (checkinRepo.state.blockingFirst() is CheckinNoniusState.CheckedIn) {
            val user = userRepo.userObservable.blockingFirst()
            api.getEventNotifications(user.serverId, false)
                .doOnSuccess {
                    // An empty list means nothing is processed and no feedback is posted.
                    if (it.size > 0) {
                        // There are notifications to process
                        val eligibleEventNotifs = filterEventNotifsToProcess(it, user.reservationId)
                        Log.d(TAG, "eligible event id's to process: ${eligibleEventNotifs.map { eligibleEvent -> eligibleEvent.dto.id }}")

                        // The list is sorted by descending id, so find returns the newest matching
                        // notification. Checkout takes precedence over a stay update, and at most
                        // one of them is processed per sync.
                        val checkoutItem = eligibleEventNotifs.find { it.dto.type == EventNotificationType.Checkout.name }
                        val stayUpdateItem =
                            eligibleEventNotifs.find { it.dto.type == UpdateRoom.name || it.dto.type == UpdateCheckoutDate.name }
                        var completable: Completable? = when {
                            checkoutItem != null -> { processCheckoutNotification(checkoutItem) }
                            stayUpdateItem != null -> { processStayUpdateNotification(stayUpdateItem) }
                            else -> null
                        }
                        // Notification Feedback
                        if (completable != null) {
                            // Feedback is sent only when processing completes. If it fails, the
                            // error is logged and no notification from this fetch is marked as
                            // handled.
                            completable
                                .doOnComplete { handleReceivedNotifications(it) }
                                .logSubscribe(TAG, "Processing Notification")
                                .logDispose(TAG, "Processing Notification")
                                .subscribe(
                                    Functions.EMPTY_ACTION,
                                    { t -> logError(TAG, "Processing Notification", t) })
                        } else {
                            // Case we have event notifications but none needs to be handled by the app:
                            handleReceivedNotifications(it)
                        }
                    }
                }
                .logSubscribe(TAG, "SyncStayEvents")
                .logDispose(TAG, "SyncStayEvents")
                .subscribe({ /*  Noop  */ }, { logError(TAG, "SyncStayEvents", it) })
        } else {
            Log.d(TAG, "syncStayEvents -> Nothing to sync: No Stay")
        }
    }

    /**
     * This function filters the incoming Event Notifications to return only the ones eligible to be processed.
     *
     * @param eventNotifications The list of Event Notifications fetched from the server.
     * @param currentReservationId The current user's active stay/reservation id.
     *
     * @return List<EventNotificationToProcess>
     */
    private fun filterEventNotifsToProcess(eventNotifications: List<EventNotificationDTO>, currentReservationId: Int?): List<EventNotificationToProcess> {
        val listWithParsedData = eventNotifications.map { getEventNotificationToProcess(it) }

        return if (currentReservationId != null) {
            // Only process notifications referring the current user's active stay.
            listWithParsedData.filter { it.reservationId == currentReservationId }.sortedByDescending { it.dto.id }
        } else {
            // When there is no active stay for the user, we should process notifications related to the most recent reservation
            // that contains notifications in order to trigger the proper checkout steps.
            val mostRecentReservationIdWithNotifications = listWithParsedData.maxByOrNull { it.reservationId ?: -1 }?.reservationId
            // Items with no parsed id count as -1 when picking the maximum. For ids 10, 12 and
            // none, 12 is kept. If no item has an id, the items without an id are the ones kept.
            listWithParsedData
                .filter { it.reservationId == mostRecentReservationIdWithNotifications }
                .sortedByDescending { it.dto.id }
        }
    }

    /**
     * This function parses the EventNotification payload data to a model ([EventNotificationToProcess]) that can more easily
     * be handled by the app.
     *
     * @param eventNotificationDto The Event Notification received from the server.
     *
     * @return EventNotificationToProcess
     */
    private fun getEventNotificationToProcess(eventNotificationDto: EventNotificationDTO?): EventNotificationToProcess {
        // A null DTO or an unparsable payload leaves every parsed field null, and the item is
        // still returned.
        val payloadData = if (eventNotificationDto != null) {
            try { JSONObject(eventNotificationDto.payload) } catch (e: Exception) {
                Log.e(TAG, "Error parsing EventNotification payload for notification $eventNotificationDto. Error: ${e.message}")
                null
            }
        } else null
        // getInt throws when "id" is missing or not numeric, and that case becomes null.
        val reservationId = try { payloadData?.getInt("id") } catch (e: Exception) { null }
        // A missing "guest" object or "last_name" gives a null name.
        val reservationName = try { payloadData?.getJSONObject("guest")?.getString("last_name") } catch (e: Exception) { null }
        val roomNumber = try { payloadData?.getString("room_number") } catch (e: Exception) { null }

        return EventNotificationToProcess(
            eventNotificationDto,
            reservationId,
            reservationName,
            roomNumber)
    }

    /**
     * This function triggers the checkout process based on the received Event Notification.
     *
     * @param notification The notification of type [EventNotificationType.Checkout] that should be processed.
     *
     * @return Completable indicating that the notification was processed.
     */
    private fun processCheckoutNotification(notification: EventNotificationToProcess): Completable {
        val ctx = CFApp.getStoredContext()
        // This is a launcher-style intent for HomeActivity, passed to the check-out flow.
        val intent = Intent(ctx, HomeActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

        return checkinRepo.checkStayCheckOut(intent, notification.reservationName, notification.roomNumber)
    }

    private fun processStayUpdateNotification(notification: EventNotificationToProcess): Completable {
        return checkinRepo.checkStayUpdates(notification.reservationName, notification.roomNumber)
    }

    /**
     * Marks as "Handled" every received event notification of type Checkout, UpdateRoom or UpdateCheckoutDate.
     *
     * @param notificationList The original event notifications list fetched from the server side.
     */
    private fun handleReceivedNotifications(notificationList: List<EventNotificationDTO>) {
        for (eventNotification in notificationList) {
            // Only these three types are acknowledged. Notifications of any other type are left
            // untouched on the server.
            if (eventNotification.type == Checkout.name || eventNotification.type == UpdateRoom.name || eventNotification.type == UpdateCheckoutDate.name) {
                markNotificationAsHandled(eventNotification)
            }
        }
    }

    /**
     * After handling the notification, the app should mark the notification as "Handled" in the server side.
     *
     * @param notification The event notification that should be marked as "handled".
     */
    private fun markNotificationAsHandled(notification: EventNotificationDTO) {
        val eventNotificationUpdateObj = EventNotificationUpdateDTO(
            status = EventNotificationUpdateType.Handled.name
        )
        // A null id throws here. Because this runs inside the success or completion callback, the
        // loop stops and later notifications in the list are not marked.
        api.postEventNotificationUpdate(notification.id!!, eventNotificationUpdateObj)
            .doOnSuccess { Log.i(TAG, "Event Notification handled -> id:${notification.id}") }
            .logSubscribe(TAG, "markNotificationAsHandled")
            .logDispose(TAG, "markNotificationAsHandled")
            .subscribe(Functions.emptyConsumer(), { logError(TAG, "markNotificationAsHandled", it) })
    }

}

// Logging helpers for the subscriptions above; subscribe/dispose logs are only added when logging is enabled.

private fun vLogSubscribe(tag: String, msg: String) {
    // The thread suffix shows whether the subscription happened on the main thread.
    Log.v(tag, "$msg [Subscribe]" + (if (CodeUtils.isMainThread()) " [MainThread]" else ""))
}

private fun vLogDisposed(tag: String, msg: String) {
    Log.v(tag, "$msg [Disposed]")
}

private fun logError(tag: String, msg: String, e: Throwable) {
    // Each inner exception is logged with its own stack trace, since the composite message alone
    // does not carry them.
    if (e is CompositeException) {
        Log.w(tag, "$msg: error: ${e.message}")
        for (inner in e.exceptions) {
            Log.w(tag, "  \\--> $msg: error ${inner.message}", inner)
        }
    } else {
        Log.w(tag, "$msg: error: $e", e)
    }
}

/**
 * When logging is disabled the stream is returned unchanged, so no logging operator is added.
 */
private fun <T> Observable<T>.logSubscribe(tag: String, msg: String): Observable<T> =
    if (canLog) doOnSubscribe { vLogSubscribe(tag, msg) } else this

private fun <T> Single<T>.logSubscribe(tag: String, msg: String): Single<T> =
    if (canLog) doOnSubscribe { vLogSubscribe(tag, msg) } else this

private fun <T> Single<T>.logDispose(tag: String, msg: String): Single<T> =
    if (canLog) doOnDispose { vLogDisposed(tag, msg) } else this

private fun Completable.logSubscribe(tag: String, msg: String): Completable =
    if (canLog) doOnSubscribe { vLogSubscribe(tag, msg) } else this

private fun Completable.logDispose(tag: String, msg: String): Completable =
    if (canLog) doOnDispose { vLogDisposed(tag, msg) } else this
