/*
 * Carries a signed message string and a nullable waiting-response id for Moshi.
 */
package br.com.alneno.indigo.lklib.network.entity

import com.squareup.moshi.Json

data class LKCommandSignedMessage(@Json(name="signedMessage") var message: String, @Json(name="waitingResponseId") var waitingResponseId: String?)
