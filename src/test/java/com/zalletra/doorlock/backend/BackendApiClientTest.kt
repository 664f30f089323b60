/*
 * Calls BackendApiClient against the backend from startBackend, configured with its URL and a
 * tenant name. Setups and keys are created without their final ids, which the backend assigns
 * later, so the retry methods poll until invitationId or credentialId is present. The tests also
 * check that times are sent in UTC, that the guest name is never logged and that backend errors
 * fail the Single with the backend's message.
 */
package com.zalletra.doorlock.backend

import com.zalletra.app.startBackend
import com.zalletra.doorlock.dormakaba.DormakababaGuestConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.threeten.bp.OffsetDateTime

/** The door-lock backend client against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class BackendApiClientTest {
    private val backend = startBackend()
    private val client = BackendApiClient(BackendConfig(backend.url, "miramar"))
    private val guest = DormakababaGuestConfig(
        OffsetDateTime.parse("2026-12-15T14:00+02:00"), OffsetDateTime.parse("2026-12-18T11:00+02:00"),
        "101", "device-1", "R-55", null, "Ana Lima"
    )

    @After fun stop() = backend.stop()

    @Test fun aSetupIsPolledUntilItHasAnInvitationId() {
        val created = client.createSetup(guest).blockingGet()
        assertNull(created.invitationId)
        val polled = client.retryGetSetupUntilInvitationId(created.id.toString()).blockingGet()
        assertNotNull(polled.invitationId)
        assertEquals("101", polled.room_number)
    }

    @Test fun aKeyIsSentInUtcAndPolledUntilItHasACredentialId() {
        val created = client.createKey(guest).blockingGet()
        assertNull(created.credentialId)
        // The guest name is sent to the backend but must not appear in any log line tagged
        // BackendApiClient.
        assertTrue(ShadowLog.getLogsForTag("BackendApiClient").none { "Ana Lima" in it.msg })
        val stored = backend.doorLock.keys[created.id]!!.json
        // A check-in at 14:00 with offset +02:00 is stored as 12:00Z, the same instant in UTC.
        assertEquals("2026-12-15T12:00Z", stored["arrival_date"].asString)
        assertEquals("Ana Lima", stored["extended"].asJsonObject["guest_name"].asString)
        assertNotNull(client.retryGetKeyUntilCredentialId(created.id.toString()).blockingGet().credentialId)
    }

    @Test fun aBackendErrorFailsTheSingle() {
        val id = client.createKey(guest).blockingGet().id.toString()
        // Once the key is deleted, the next getKey fails with not_found.
        client.deleteKeySetupCompletable(id).blockingAwait()
        client.getKey(id).test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS).assertError { it.message == "not_found" }
        // The backend refuses a checkout equal to the check-in with invalid_dates.
        client.createKey(guest.copy(checkoutDate = guest.checkinDate)).test().awaitDone(5, java.util.concurrent.TimeUnit.SECONDS)
            .assertError { it.message == "invalid_dates" }
    }
}
