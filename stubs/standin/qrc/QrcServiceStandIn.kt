// Stand-in for the QR payment service (host "qrc_service"): the HTTP calls the QR features make
// (create, cancel and acknowledge a payment session, look a payment up, refund it, onboard the
// merchant) and the WebSocket that reports a session's progress. A plain localhost server; the
// buyer's side (scan, confirm, cancel) is driven by calling buyerPays / buyerCancels.
package standin.qrc

import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class QrcServiceStandIn(
    /** Payment types ("PAYPAL", "VENMO") whose onboarding is already done. */
    onboarded: Set<String> = setOf("PAYPAL", "VENMO"),
    /** Status polls answered "still pending" (408) before an onboarding completes. */
    private val onboardingPolls: Int = 1,
    /** When set, the buyer scans and pays as soon as the app subscribes to a session. */
    private val autoPay: Boolean = false,
) : AutoCloseable {

    private class Session(val id: String, val type: String, val json: JSONObject, val reference: String?) {
        @Volatile var socket: WsConnection? = null
        @Volatile var state = "CREATED"
    }

    private class Payment(val json: JSONObject, val reference: String?) {
        var refunded = 0L
    }

    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val onboardedTypes: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(onboarded) }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val payments = ConcurrentHashMap<String, Payment>()
    private val onboardings = ConcurrentHashMap<String, Pair<String, Int>>()

    val url: String get() = "http://127.0.0.1:${server.localPort}"

    /** Session ids in the order the app created them. */
    val sessionIds = java.util.Collections.synchronizedList(mutableListOf<String>())

    fun isOnboarded(type: String) = type in onboardedTypes

    fun sessionState(id: String) = sessions[id]?.state

    /** Whether the app has subscribed to the session's progress. */
    fun subscribed(id: String) = sessions[id]?.socket != null

    init {
        thread(isDaemon = true, name = "qrc-stand-in") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { runCatching { serve(socket) } }
            }
        }
    }

    override fun close() = server.close()

    /** The buyer scans the QR code, confirms, and the service completes the payment. */
    fun buyerPays(sessionId: String) {
        val session = sessions.getValue(sessionId)
        val socket = session.socket ?: error("No one subscribed to $sessionId")
        socket.sendText(stateChange("SCANNED"))
        socket.sendText(stateChange("PROCESSED"))
        session.state = "COMPLETED"
        val payload = JSONObject().put("ack_url", "$url/${session.type.lowercase()}/payment/$sessionId/ack")
        socket.sendText(stateChange("COMPLETED").put("payload", payload))
    }

    /** The buyer turns the payment down in their app. */
    fun buyerCancels(sessionId: String) {
        val session = sessions.getValue(sessionId)
        session.state = "CANCELLED"
        session.socket?.sendText(stateChange("CANCELLED").put("payload", JSONObject().put("message", "Cancelled by buyer")))
    }

    private fun stateChange(status: String) = JSONObject().put("respondingTo", "STATE_CHANGE").put("status", status)

    // region HTTP
    private class Request(val method: String, val path: String, val query: Map<String, String>, val headers: Map<String, String>, val body: String)

    private class Reply(val code: Int, val body: JSONObject? = null, val headers: Map<String, String> = emptyMap())

    private fun serve(socket: Socket) = socket.use {
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val request = readRequest(input) ?: return
        if (request.headers["upgrade"].equals("websocket", ignoreCase = true)) {
            upgrade(request, input, output)
            return
        }
        val reply = try { route(request) } catch (e: Exception) { Reply(500, JSONObject().put("error", e.toString())) }
        val body = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        val head = StringBuilder("HTTP/1.1 ${reply.code} Status\r\n")
        reply.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        if (reply.body != null) head.append("Content-Type: application/json\r\n")
        head.append("Content-Length: ${body.size}\r\nConnection: close\r\n\r\n")
        output.write(head.toString().toByteArray())
        output.write(body)
        output.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.write(b)
        }
    }

    private fun readRequest(input: InputStream): Request? {
        val (method, target) = readLine(input)?.split(" ")?.takeIf { it.size >= 2 } ?: return null
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        val length = headers["content-length"]?.toInt() ?: 0
        val body = ByteArray(length)
        var read = 0
        while (read < length) read += input.read(body, read, length - read).takeIf { it > 0 } ?: break
        val query = target.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        return Request(method, target.substringBefore('?'), query, headers, String(body))
    }

    private fun route(request: Request): Reply {
        val parts = request.path.trim('/').split('/')
        val type = parts.firstOrNull()?.uppercase()
        return when {
            request.method == "POST" && parts.size == 3 && parts[0] == "payments" && parts[2] == "refund" ->
                refund(parts[1], JSONObject(request.body).getLong("amount"))
            type !in setOf("PAYPAL", "VENMO") -> Reply(404)
            request.method == "POST" && parts.size == 2 && parts[1] == "payment" -> createSession(type!!, request)
            request.method == "GET" && parts.size == 2 && parts[1] == "payment" -> findPayment(request.query["sdkPaymentReference"])
            request.method == "DELETE" && parts.size == 3 && parts[1] == "payment" -> cancelSession(parts[2])
            request.method == "POST" && parts.size == 4 && parts[1] == "payment" && parts[3] == "ack" -> acknowledge(parts[2])
            request.method == "POST" && request.path.endsWith("/onboarding/onboard/self") -> onboard(type!!)
            request.method == "GET" && parts.size == 4 && parts[1] == "onboarding" && parts[2] == "status" -> onboardingStatus(parts[3])
            else -> Reply(404)
        }
    }

    private fun createSession(type: String, request: Request): Reply {
        if (type !in onboardedTypes) return Reply(409)
        val checkout = JSONObject(request.body)
        val products = checkout.getJSONArray("specifications").getJSONObject(0).getJSONArray("products")
        val violations = JSONArray()
        for (i in 0 until products.length()) {
            if (products.getJSONObject(i).optString("name").isBlank()) {
                violations.put(JSONObject().put("field", "products[$i].name").put("developerMessage", "BLANK_PRODUCT_NAME"))
            }
        }
        if (violations.length() > 0) return Reply(422, JSONObject().put("violations", violations))
        val amount = checkout.getLong("amount")
        if (amount <= 0) return Reply(422, JSONObject().put("violations", JSONArray()))
        val id = UUID.randomUUID().toString()
        sessions[id] = Session(id, type, checkout, request.headers["x-payment-reference"])
        sessionIds.add(id)
        val body = JSONObject()
            .put("qrcSessionUuid", id)
            .put("qrcPayload", "https://qr.${type.lowercase()}.stand-in/pay/$id")
            .put("amount", amount)
            .put("rel", JSONObject().put("wssUrl", url.replace("http", "ws") + "/ws"))
        return Reply(201, body, mapOf("Location" to "$url/${type.lowercase()}/payment/$id"))
    }

    private fun cancelSession(id: String): Reply {
        val session = sessions[id] ?: return Reply(404)
        if (session.state != "COMPLETED") session.state = "CANCELLED"
        return Reply(201)
    }

    private fun acknowledge(id: String): Reply {
        val session = sessions[id] ?: return Reply(404)
        if (session.state != "COMPLETED") return Reply(400)
        val existing = payments.values.firstOrNull { it.json.getString("uuid") == id }
        if (existing != null) return Reply(200, existing.json)
        val checkout = session.json
        val json = JSONObject()
            .put("uuid", id)
            .put("type", session.type)
            .put("amount", checkout.getLong("amount"))
            .put("currency", checkout.optString("currency"))
            .put("referenceNumber", (100000..999999).random().toString())
            .put("createdAt", java.time.Instant.now().toString())
            .put("references", checkout.optJSONObject("references") ?: JSONObject())
            .put("details", JSONObject().put("transactionId", UUID.randomUUID().toString()).put("coordinates", checkout.getJSONObject("coordinates")))
        payments[id] = Payment(json, session.reference)
        return Reply(200, json)
    }

    private fun findPayment(reference: String?): Reply {
        val payment = payments.values.firstOrNull { reference != null && it.reference == reference } ?: return Reply(404)
        return Reply(200, payment.json)
    }

    private fun refund(id: String, amount: Long): Reply {
        val payment = payments[id] ?: return Reply(404)
        val total = payment.json.getLong("amount")
        synchronized(payment) {
            return when {
                payment.refunded >= total -> Reply(400, JSONObject().put("error", "#AlreadyRefunded"))
                amount > total - payment.refunded -> Reply(400, JSONObject().put("error", "#RefundAmountExceedOriginalAmount"))
                else -> {
                    payment.refunded += amount
                    Reply(200, JSONObject(payment.json.toString()).put("uuid", UUID.randomUUID().toString()).put("amount", amount))
                }
            }
        }
    }

    private fun onboard(type: String): Reply {
        val id = UUID.randomUUID().toString()
        onboardings[id] = type to onboardingPolls
        return Reply(202, null, mapOf("Location" to "$url/${type.lowercase()}/onboarding/status/$id"))
    }

    private fun onboardingStatus(id: String): Reply {
        val (type, left) = onboardings[id] ?: return Reply(404)
        if (left > 0) {
            onboardings[id] = type to left - 1
            return Reply(408)
        }
        onboardedTypes.add(type)
        return Reply(204)
    }
    // endregion

    // region WebSocket
    private inner class WsConnection(private val output: OutputStream) {
        @Synchronized
        fun sendText(message: JSONObject) = send(1, message.toString().toByteArray())

        @Synchronized
        fun send(opcode: Int, payload: ByteArray) {
            output.write(0x80 or opcode)
            when {
                payload.size < 126 -> output.write(payload.size)
                payload.size < 65536 -> { output.write(126); output.write(payload.size shr 8); output.write(payload.size and 0xff) }
                else -> { output.write(127); for (i in 7 downTo 0) output.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
            }
            output.write(payload)
            output.flush()
        }
    }

    private fun upgrade(request: Request, input: InputStream, output: OutputStream) {
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((request.headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray())
        )
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        output.flush()
        val connection = WsConnection(output)
        while (true) {
            val first = input.read()
            if (first < 0) return
            val opcode = first and 0x0f
            val second = input.read()
            var length = (second and 0x7f).toLong()
            if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
            else if (length == 127L) { length = 0; repeat(8) { length = (length shl 8) or input.read().toLong() } }
            val mask = if (second and 0x80 != 0) ByteArray(4) { input.read().toByte() } else null
            val payload = ByteArray(length.toInt()) { input.read().toByte() }
            if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            when (opcode) {
                8 -> { connection.send(8, payload.copyOf(minOf(2, payload.size))); return }
                9 -> connection.send(10, payload)
                1 -> onSocketMessage(connection, JSONObject(String(payload)))
            }
        }
    }

    private fun onSocketMessage(connection: WsConnection, message: JSONObject) {
        if (message.optString("action") != "SUBSCRIBE") return
        val id = message.getJSONObject("payload").getString("qrcSessionUuid")
        val session = sessions[id]
        if (session == null) {
            connection.sendText(JSONObject().put("respondingTo", "SUBSCRIBE").put("status", "ERROR")
                .put("payload", JSONObject().put("code", 1012).put("message", "Unknown session")))
            return
        }
        session.socket = connection
        connection.sendText(JSONObject().put("respondingTo", "SUBSCRIBE").put("status", "OK")
            .put("payload", JSONObject().put("qrcSessionUuid", id)))
        if (autoPay) thread(isDaemon = true) { Thread.sleep(300); buyerPays(id) }
    }
    // endregion
}
