/*
 * Remote unlock result for Moshi: a success flag, a value and a raw value, false or empty by
 * default.
 */
package br.com.alneno.indigo.lklib.network.entity

import com.squareup.moshi.Json

class LKRemoteUnlockMessage {
    @Json(name = "successful")
    var successful = false
    @Json(name = "value")
    var value = ""
    @Json(name = "rawValue")
    var rawValue = ""
}
