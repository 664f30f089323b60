/*
 * Checks that the lock library's message entities are read from JSON by Moshi with the Kotlin
 * reflection adapter. Keys that are present fill the properties, absent keys keep the constructor
 * defaults, and an absent required key fails the read.
 */
package br.com.alneno.indigo.lklib

import br.com.alneno.indigo.lklib.network.entity.LKCommandError
import br.com.alneno.indigo.lklib.network.entity.LKCommandSignedMessage
import br.com.alneno.indigo.lklib.network.entity.LKLogRMessage
import br.com.alneno.indigo.lklib.network.entity.LKRemoteUnlockMessage
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LKEntityJsonTest {
    /**
     * KotlinJsonAdapterFactory is what makes Moshi apply Kotlin default values and enforce
     * non-null parameters, so the missing-key test depends on it.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private inline fun <reified T> read(json: String): T = moshi.adapter(T::class.java).fromJson(json)!!

    @Test
    fun entitiesAreReadFromJson() {
        val error = read<LKCommandError>("""{"errorCode":42,"errorDescription":"Lock busy"}""")
        assertEquals(42, error.errorCode)
        assertEquals("Lock busy", error.errorDescription)
        val unlock = read<LKRemoteUnlockMessage>("""{"successful":true,"value":"v","rawValue":"r"}""")
        assertTrue(unlock.successful)
        assertEquals("r", unlock.rawValue)
        assertEquals("CMD", read<LKLogRMessage>("""{"deviceCommand":"CMD"}""").deviceCommand)
        assertEquals(LKCommandSignedMessage("m", "w"), read<LKCommandSignedMessage>("""{"signedMessage":"m","waitingResponseId":"w"}"""))
    }

    @Test
    fun missingKeysKeepTheDefaultsButARequiredOneFails() {
        // Defaults for missing keys: errorCode 0, successful false, rawValue "" and a null
        // waitingResponseId.
        assertEquals(0, read<LKCommandError>("{}").errorCode)
        val unlock = read<LKRemoteUnlockMessage>("""{"value":"v"}""")
        assertFalse(unlock.successful)
        assertEquals("", unlock.rawValue)
        assertNull(read<LKCommandSignedMessage>("""{"signedMessage":"m"}""").waitingResponseId)
        // signedMessage has no default, so leaving it out throws JsonDataException instead of
        // building the object.
        assertThrows(JsonDataException::class.java) { read<LKCommandSignedMessage>("""{"waitingResponseId":"w"}""") }
    }
}
