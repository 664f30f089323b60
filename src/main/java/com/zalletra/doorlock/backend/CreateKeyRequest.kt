/*
 * Groups the tenant, device, room and the arrival and departure times for a key; by default,
 * extended has an empty reservation number and guest name and a null account id.
 */
package com.zalletra.doorlock.backend

import org.threeten.bp.OffsetDateTime

data class CreateKeyRequest(
    val tenant: String,
    val device_id: String,
    val room_number: String,
    val arrival_date: OffsetDateTime,
    val departure_date: OffsetDateTime,
    val extended: Extended = Extended("", "", null),
)
