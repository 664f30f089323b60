// Stand-in for the app backend's restaurant link codes, part of StandInBackend: read from data/deeplinks.json.
package standin

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Each code's tenant and payload; the look-up answers from them, tests change them. */
class DeeplinkBackend(backend: StandInBackend) {
    val codes = ConcurrentHashMap<String, JsonObject>(
        backend.gson.fromJson<Map<String, JsonObject>>(File(backend.dataDir, "deeplinks.json").readText(), object : TypeToken<Map<String, JsonObject>>() {}.type))

    init {
        backend.route("GET", "deeplinks/(\\w+)") { m, _ ->
            codes[m.groupValues[1]]?.let { StandInBackend.Reply(200, it) } ?: StandInBackend.Reply(404, mapOf("error" to "Unknown code"))
        }
    }
}
