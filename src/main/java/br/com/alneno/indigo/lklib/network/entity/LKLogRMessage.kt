/*
 * Moshi-mapped holder for one device command string, empty by default.
 */
package br.com.alneno.indigo.lklib.network.entity

import com.squareup.moshi.Json

class LKLogRMessage {

    @Json(name = "deviceCommand")
    var deviceCommand = ""
}
