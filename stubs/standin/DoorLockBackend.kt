// Stand-in for the door-lock backend, part of StandInBackend: setups and keys kept in memory. A setup gets its
// invitation id and a key its credential id a little after they are made; errors come in the error fields.
package standin

import com.google.gson.JsonObject
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class DoorLockBackend(backend: StandInBackend) {
    class Entry(val json: JsonObject, val created: Long = System.currentTimeMillis())

    /** How long after its creation a setup or key gets its id from the lock system. */
    var assignAfterMs = 500L
    val setups = ConcurrentHashMap<Long, Entry>()
    val keys = ConcurrentHashMap<Long, Entry>()
    private val ids = AtomicLong()
    private val gson = backend.gson

    init {
        backend.route("POST", "doorlock/setup") { _, body -> create(setups, body, "invitation_id") }
        backend.route("GET", "doorlock/setup/(\\d+)") { m, _ -> read(setups, m.groupValues[1].toLong(), "invitation_id") }
        backend.route("POST", "doorlock/keys") { _, body -> create(keys, body, "credential_id", "arrival_date", "departure_date") }
        backend.route("GET", "doorlock/keys/(\\d+)") { m, _ -> read(keys, m.groupValues[1].toLong(), "credential_id") }
        backend.route("DELETE", "doorlock/keys/(\\d+)") { m, _ ->
            keys.remove(m.groupValues[1].toLong())?.run { json.addProperty("state", "deleted"); StandInBackend.Reply(200, json) }
                ?: error("not_found", "No key ${m.groupValues[1]}")
        }
    }

    private fun error(error: String, msg: String) = StandInBackend.Reply(200, mapOf("error" to error, "error_msg" to msg))

    private fun create(store: MutableMap<Long, Entry>, body: String, lateField: String, vararg dates: String): StandInBackend.Reply {
        val req = gson.fromJson(body, JsonObject::class.java)
        val missing = listOf("tenant", "device_id", "room_number", *dates).filter { req.get(it)?.takeUnless { it.isJsonNull }?.asString.isNullOrBlank() }
        if (missing.isNotEmpty()) return error("invalid_request", "Missing $missing")
        if (dates.isNotEmpty() && !OffsetDateTime.parse(req.get(dates[0]).asString).isBefore(OffsetDateTime.parse(req.get(dates[1]).asString)))
            return error("invalid_dates", "Arrival must come before departure")
        val id = ids.incrementAndGet()
        req.addProperty("id", id)
        req.addProperty("state", "pending")
        store[id] = Entry(req)
        return read(store, id, lateField)
    }

    private fun read(store: Map<Long, Entry>, id: Long, lateField: String): StandInBackend.Reply {
        val e = store[id] ?: return error("not_found", "No such id $id")
        if (!e.json.has(lateField) && System.currentTimeMillis() - e.created >= assignAfterMs) {
            e.json.addProperty(lateField, UUID.randomUUID().toString())
            e.json.addProperty("state", "ready")
            // A key comes with the JWM lock's key data (QR key, short key) and Bluetooth name for its room.
            if (lateField == "credential_id") e.json.getAsJsonObject("extended").apply {
                addProperty("key_data_hex", (0 until 58).joinToString("") { "%02X".format((it * 7 + id) and 0xFF) })
                addProperty("short_key_data_hex", (0 until 20).joinToString("") { "%02X".format((it + id) and 0xFF) })
                addProperty("bluetooth_name", "DZF_" + e.json.get("room_number").asString.padStart(4, '0'))
            }
        }
        return StandInBackend.Reply(200, e.json)
    }
}
