/*
 * Moshi-mapped error payload with an integer code (0 by default) and a nullable description, both
 * printed by toString.
 */
package br.com.alneno.indigo.lklib.network.entity

import com.squareup.moshi.Json

class LKCommandError {

    @Json(name = "errorCode")
    var errorCode: Int = 0
    /**
     * The private setter stops outside code from assigning this value.
     */
    private set

    @Json(name = "errorDescription")
    var errorDescription: String? = null
    private set

    override fun toString(): String {
        return "LKCommandError{" +
                "errorCode=" + errorCode +
                ", errorDescription='" + errorDescription + '\'' +
                '}'
    }
}
