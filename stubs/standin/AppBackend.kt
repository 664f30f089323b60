// Stand-in for the app backend, part of StandInBackend: app configurations by app id, read from data/apps.json.
package standin

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Each app id's entity and configuration; the configuration call answers from them, tests change them. */
class AppBackend(backend: StandInBackend) {
    val apps = ConcurrentHashMap<Long, JsonObject>(
        backend.gson.fromJson<Map<String, JsonObject>>(File(backend.dataDir, "apps.json").readText(), object : TypeToken<Map<String, JsonObject>>() {}.type)
            .mapKeys { it.key.toLong() })

    init {
        backend.route("GET", "apps/(\\d+)/configuration") { m, _ ->
            apps[m.groupValues[1].toLong()]?.let { StandInBackend.Reply(200, it) } ?: StandInBackend.Reply(404, mapOf("error" to "Unknown app"))
        }
    }
}
