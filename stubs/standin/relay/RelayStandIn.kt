// Stand-in for the relay server, which pushes messages to other devices and is not rebuilt here.
// A server on loopback that takes each call RelayClient makes and keeps what it sends, so a run
// can read it: POST /register, POST /reminders, PATCH and DELETE /reminders/{id} (404 for an id
// it does not hold), POST /notify-reminder and POST /confirm-reminder.
package standin.relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONObject

class RelayStandIn {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val registrations = mutableListOf<JSONObject>()
    val reminders = linkedMapOf<String, JSONObject>()
    val notifications = mutableListOf<JSONObject>()
    val confirmations = mutableListOf<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): RelayStandIn {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    @Synchronized
    fun reset() {
        registrations.clear()
        reminders.clear()
        notifications.clear()
        confirmations.clear()
    }

    private fun answer(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val path = exchange.requestURI.path
        val code = synchronized(this) {
            val reminderId = path.removePrefix("/reminders/").takeIf { path.startsWith("/reminders/") }
            when {
                exchange.requestMethod == "POST" && path == "/register" -> { registrations += body; 200 }
                exchange.requestMethod == "POST" && path == "/reminders" -> { reminders[body.getString("reminderId")] = body; 201 }
                exchange.requestMethod == "POST" && path == "/notify-reminder" -> { notifications += body; 200 }
                exchange.requestMethod == "POST" && path == "/confirm-reminder" -> { confirmations += body; 200 }
                reminderId != null && reminderId !in reminders -> 404
                exchange.requestMethod == "PATCH" && reminderId != null -> { reminders[reminderId]!!.put("enabled", body.getBoolean("enabled")); 200 }
                exchange.requestMethod == "DELETE" && reminderId != null -> { reminders.remove(reminderId); 200 }
                else -> 404
            }
        }
        val reply = JSONObject().put("ok", code < 300).toString().toByteArray()
        exchange.sendResponseHeaders(code, reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }
}
