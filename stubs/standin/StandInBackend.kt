// Stand-in for the app's backends (app backend, door-lock backend, LoopKey cloud, Nonius and Pestana): one JDK
// HTTP server on the loopback address, answering from state of its own read from data/.
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** Serves every backend's routes on one loopback [port] (0: any free one). */
class StandInBackend(port: Int = 0, val dataDir: File = File("stubs/standin/data")) {
    class Reply(val status: Int, val body: Any?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = mutableListOf<Triple<String, Regex, (MatchResult, String) -> Reply>>()
    val gson = Gson()

    /** The app backend. */
    val app = AppBackend(this)
    val doorLock = DoorLockBackend(this)
    val loopKey = LoopKeyCloud(this)

    /** The Nonius hub and Pestana. */
    val checkin = CheckinBackend(this)
    val deeplink = DeeplinkBackend(this)

    /** The base address the app's server setting takes. */
    val url get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    /** Answers [method] requests whose path (without the leading "/") matches [path]. */
    fun route(method: String, path: String, handle: (MatchResult, String) -> Reply) {
        routes += Triple(method, Regex(path), handle)
    }

    fun start() = apply {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.removePrefix("/")
            val body = ex.requestBody.reader().readText()
            val reply = try {
                routes.firstNotNullOfOrNull { (m, re, handle) -> re.matchEntire(path)?.takeIf { m == ex.requestMethod }?.let { handle(it, body) } }
                    ?: Reply(404, mapOf("error" to "No route for ${ex.requestMethod} $path"))
            } catch (e: Exception) {
                Reply(500, mapOf("error" to e.toString()))
            }
            val bytes = gson.toJson(reply.body).toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(reply.status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

/** Runs the stand-in backends on the port given (default 8080) until the process ends. */
fun main(args: Array<String>) {
    println("Stand-in backend at " + StandInBackend(args.firstOrNull()?.toInt() ?: 8080).start().url)
}
