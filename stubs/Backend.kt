// Stand-in for the app's backend, which is not in this repository: a small HTTP server on localhost that
// does the one call the app makes, POST /rest/texts/create, and keeps each text it receives in a queue.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class Backend(port: Int) {
    /** A text as received: its JSON with the id it was given, and the Authorization header. */
    class Text(val json: JSONObject, val authorization: String)

    val texts = LinkedBlockingQueue<Text>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)

    init {
        server.createContext("/rest/texts/create") { exchange ->
            val authorization = exchange.requestHeaders.getFirst("Authorization") ?: ""
            val (status, answer) = when {
                !authorization.startsWith("Bearer ") -> 401 to JSONObject().put("error", "no Bearer token")
                else -> synchronized(this) {
                    val text = JSONObject(exchange.requestBody.readBytes().decodeToString()).put("id", nextId++)
                    texts.add(Text(text, authorization))
                    println("Backend: text ${text.getInt("id")} to ${text.optString("phone_number")}: $text")
                    201 to text
                }
            }
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
