// Stand-in for the LoopKey cloud, part of StandInBackend: locks by serial with the PINs they take, kept in memory;
// an unlock answers an LKRemoteUnlockMessage, a refusal an LKCommandError.
package standin

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class LoopKeyCloud(backend: StandInBackend) {
    /** The locks: serial to the room PIN that opens it; tests add them. */
    val locks = ConcurrentHashMap<String, String>()
    /** The serials unlocked, in order. */
    val unlocked = mutableListOf<String>()

    init {
        backend.route("POST", "loopkey/locks/([^/]+)/unlock") { m, body ->
            val serial = m.groupValues[1]
            val pin = backend.gson.fromJson(body, JsonObject::class.java)?.get("pin")?.takeUnless { it.isJsonNull }?.asString
            when (locks[serial]) {
                null -> StandInBackend.Reply(404, mapOf("errorCode" to 404, "errorDescription" to "Unknown lock $serial"))
                pin -> {
                    unlocked += serial
                    StandInBackend.Reply(200, mapOf("successful" to true, "value" to "UNLOCKED", "rawValue" to "01"))
                }
                else -> StandInBackend.Reply(403, mapOf("errorCode" to 403, "errorDescription" to "Wrong PIN"))
            }
        }
    }
}
