/*
 * Holds the check-in state plus the errors and events around it. NoniusCloudApiClient raises
 * AuthenticationError with the HTTP status as text, so a 404 gives code "404".
 */
package com.zalletra.checkinnonius

/** Whether the guest is checked in to a stay. */
sealed class CheckinNoniusState {
    object NoCheckin : CheckinNoniusState()

    data class CheckedIn(val checkinData: CheckinData) : CheckinNoniusState()
}

/** A stay found for other reservation data than the guest's. */
class InvalidRoomInfoException(message: String) : Exception(message)

/** The hub found no stay for the data given ([code] is the HTTP status). */
class AuthenticationError(val code: String, message: String) : Exception(message)

/** A change to the checked-in stay found by checkStayUpdates. */
enum class StayUpdateEvent { RoomChange, CheckoutDateChange }
