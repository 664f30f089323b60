// Stand-in for the Nonius hub authentication and the Pestana reservation calls, part of StandInBackend:
// stays, members and reservations read from data/checkin.json; pre-check-in changes them.
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import standin.StandInBackend.Reply

/** The Nonius [stays] and the Pestana [members] and [reservations]; tests may change them. */
class CheckinBackend(backend: StandInBackend) {
    private val data = backend.gson.fromJson(File(backend.dataDir, "checkin.json").readText(), JsonObject::class.java)
    val stays: JsonArray = data.getAsJsonArray("stays")
    val members: JsonArray = data.getAsJsonArray("members")
    val reservations: JsonArray = data.getAsJsonArray("reservations")
    private val freeRooms = data.getAsJsonArray("freeRooms")

    private fun JsonElement?.s(key: String) = (this as? JsonObject)?.get(key)?.takeUnless { it.isJsonNull }?.asString
    private fun JsonArray.objects() = map { it.asJsonObject }
    private fun reservation(number: String?) = reservations.objects().firstOrNull { it.s("confirmationNumber") == number }
    private val notFound = Reply(404, mapOf("error" to "No such reservation"))

    init {
        val json = { body: String -> backend.gson.fromJson(body, JsonObject::class.java) }
        // Nonius: the stays of the guest named, by reservation number, or by room when no number is given
        backend.route("POST", "hub/authenticate") { _, body ->
            val q = json(body)
            val name = q.s("name")?.trim()
            val number = q.s("reservation").orEmpty()
            val found = stays.objects().filter {
                (name.equals(it["guest"].s("name"), true) || name.equals(it["guest"].s("lastName"), true)) &&
                    if (number.isNotEmpty()) number == it["extended"].s("reservation_number") else q.s("room") == it.s("roomNumber")
            }
            if (found.isEmpty()) Reply(401, mapOf("error" to "No stay for $name")) else Reply(200, found)
        }
        backend.route("POST", "pestana/login") { _, body ->
            val q = json(body)
            members.objects().firstOrNull { q.s("user") in listOf(it.s("email"), it.s("membershipNumber")) && q.s("password") == it.s("password") }
                ?.let { Reply(200, mapOf("membershipNumber" to it.s("membershipNumber"))) }
                ?: Reply(401, mapOf("error" to "Wrong credentials"))
        }
        backend.route("POST", "pestana/reservations") { _, body ->
            val q = json(body)
            Reply(200, mapOf("reservations" to reservations.objects().filter {
                it.s("hotelCode") == q.s("pestanaId") && it.s("membershipNumber") == q.s("membershipNumber") &&
                    (q.s("confirmationNumber") ?: it.s("confirmationNumber")) == it.s("confirmationNumber")
            }))
        }
        backend.route("POST", "pestana/reservations/search") { _, body ->
            val q = json(body)
            reservation(q.s("confirmationNumber"))
                ?.takeIf { (q.s("hotelCode") ?: it.s("hotelCode")) == it.s("hotelCode") && q.s("surname").equals(it["guest"].s("lastname"), true) }
                ?.let { Reply(200, it) } ?: notFound
        }
        backend.route("GET", "pestana/reservations/([^/]+)/status") { m, _ ->
            reservation(m.groupValues[1])?.let { Reply(200, mapOf("status" to it.s("status"))) } ?: notFound
        }
        // Pre-check-in stores the guest's data and gives the reservation a free room if it has none
        backend.route("POST", "pestana/precheckin") { _, body ->
            val q = json(body)
            val r = reservation(q.s("confirmationNumber"))?.takeIf { it.s("hotelCode") == q.s("hotelCode") } ?: return@route notFound
            if (r.s("roomNumber") == null) r.add("roomNumber", freeRooms.remove(0))
            r.add("guest", q["guest"])
            r.addProperty("status", "PRECHECKED_IN")
            Reply(200, mapOf("roomNumber" to r["roomNumber"]))
        }
    }
}
