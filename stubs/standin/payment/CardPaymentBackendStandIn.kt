// Stand-in for the card-payment backend (the EMV host the reader side talks to; not rebuilt): the
// online authorisation of a card read (POST datecs/chip|swipe|contactless with the reader's answers),
// the finalize (datecs/finalize) and the reversal (datecs/abort) of a payment, the cardholder's signature of one
// the approval asked to be signed (datecs/signature), a reader's configuration
// (datecs/config: one command for the reader, then the CONFIGURATION and INIT_TRANSACTION blocks it keeps, and while
// [softwareUpdate] is set the update's SOFTWARE_UPDATE and RESET_DEVICE blocks), its software update
// (datecs/readersoftware/update: the [firmware] steps for the reader, as EMV commands), and the account's payment
// config (cardpayment/getconfig), and the refund of a payment: its lookup by the caller's reference (GET
// resources/payment/card?apiReference=), the refundable check (resources/payment/card/refundable/<uuid>)
// and the refund (POST refund: up to what is left of the payment). It also takes the SDK's analytics upload, the
// payment attempt reports (POST attemptreport, kept in [attempts], answered with [attemptStatus]; another host in use, a setting). A plain localhost server:
// it approves a payment up to [limit] (minor units) with an authorisation answer for the reader (EMV tag
// 8A, response code "00") and declines above it; payments are kept in memory by their local UUID.
package standin.payment

import apdu.FrameWriter
import codec.ByteCodec
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CardPaymentBackendStandIn : AutoCloseable {

    /** A payment the backend authorised: finalized once the reader finished it, or reversed with a reason. */
    class Payment(val amount: Long, val approved: Boolean, val reference: String? = null) {
        @Volatile var finalized = false
        @Volatile var reversal: String? = null
        /** The signature's strokes as uploaded (groups of x, y, time points). */
        @Volatile var signature: JSONArray? = null
        val uuid = UUID.randomUUID().toString()
        val date: String = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", java.util.Locale.US).format(java.util.Date())
        /** What has been refunded of it (minor units). */
        @Volatile var refunded = 0L
    }

    @Volatile var limit = Long.MAX_VALUE
    /** While set, an approval is a plain two-round EMV conversation: the approving commands for the card first
     *  (ISSUE_READER_COMMAND, no result), then, on the card's last answer, the result (COMMUNICATION_FINISHED). */
    @Volatile var commandsFirst = false
    /** Runs as such a conversation's second round (the card's last answer) comes in, before it is answered. */
    @Volatile var onSecondRound: () -> Unit = {}
    /** From this amount on (minor units) an approval asks for the cardholder's signature (SIGNATURE_REQUIRED). */
    @Volatile var signatureFrom = Long.MAX_VALUE
    val payments = ConcurrentHashMap<String, Payment>()
    /** The serial number of each reader whose configuration conversation finished, once per conversation. */
    val configured = java.util.concurrent.CopyOnWriteArrayList<String>()
    /** While set, the reader configuration service is down: datecs/config answers 503. */
    @Volatile var configurationDown = false

    /** The reader software an update installs: one command frame a step. */
    @Volatile var firmware: List<ByteArray> = (1..3).map { FrameWriter(1, 0x0D01).withPayload(byteArrayOf(it.toByte())).build().bytes }

    /** The software update requests, in order: the update's start, then the report of its steps (the reader's answers). */
    val updateRequests = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()

    /** Whether a reader's configuration offers the software update (SOFTWARE_UPDATE, then RESET_DEVICE); the update's report clears it. */
    @Volatile var softwareUpdate = false

    /** The payment attempt reports the SDK uploaded, in order. */
    val attempts = java.util.concurrent.LinkedBlockingQueue<JSONObject>()
    /** The status the attempt report answers with (taking the report all the same). */
    @Volatile var attemptStatus = 200

    /** The reader's tip capture command (CAPTURE_GRATUITY_V2 of its configuration: tag 0x0405, whose reply the machines read). */
    val captureGratuityCommand = "0405000000"
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { respond(exchange, 500, "{}") } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        // The account's card-payment configuration: tips as a percentage or an extra amount, in the order the payment's own example lists
        // them (PaymentViewModelImpl.showGratuityAmount: a payment's default mode takes the first), readers from software 1, no installments.
        if (ex.requestURI.path == "/cardpayment/getconfig") return respond(ex, 200, JSONObject().put("RESPONSE_CODE", 200).put("PAYLOAD", JSONObject()
            .put("GRATUITY_TYPE", "EXTRA_AMOUNT").put("GRATUITY_MIN_PA_VERSION", "1").put("GRATUITY_CURRENCY_EXPONENT", "02")
            .put("GRATUITY_TYPES", JSONArray(listOf("PERCENTAGE", "EXTRA_AMOUNT").map { JSONObject().put("TYPE", it).put("ALLOW_CENTS", true) }))).toString())
        if (ex.requestMethod == "GET") return lookUp(ex)
        val request = JSONObject(ex.requestBody.readBytes().decodeToString())
        if (ex.requestURI.path == "/refund") return refund(ex, request)
        if (ex.requestURI.path == "/attemptreport") { attempts += request; return respond(ex, attemptStatus, "{}") }
        if (ex.requestURI.path == "/datecs/config") return if (configurationDown) respond(ex, 503, "{}") else configure(ex, request)
        if (ex.requestURI.path == "/datecs/readersoftware/update") {
            if (updateRequests.add(request) && updateRequests.size % 2 == 0) softwareUpdate = false
            return ok(ex, JSONObject().put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND").put("CONVERSATION_CONTEXT", "firmware")
                .put("EMV_COMMANDS", JSONArray(firmware.map { ByteCodec.encode(it) })))
        }
        val id = request.getJSONObject("REFERENCES").getString("localUUID")
        when (ex.requestURI.path) {
            "/datecs/chip", "/datecs/swipe", "/datecs/contactless" -> authorize(ex, id, request)
            "/datecs/finalize" -> payments[id]?.let { it.finalized = true; ok(ex, JSONObject()) } ?: respond(ex, 404, "{}")
            "/datecs/abort" -> payments[id]?.let { it.reversal = request.optString("REVERSAL_REASON"); ok(ex, JSONObject()) } ?: respond(ex, 404, "{}")
            "/datecs/signature" -> payments[id]?.takeIf { request.has("SIGNATURE_POINTS") }
                ?.let { it.signature = request.getJSONArray("SIGNATURE_POINTS"); ok(ex, JSONObject().put("CARD_PAYMENT_UUID", it.uuid)) } ?: respond(ex, 404, "{}")
            else -> respond(ex, 404, "{}")
        }
    }

    private fun authorize(ex: HttpExchange, id: String, request: JSONObject) {
        val amount = request.getLong("AMOUNT")
        if (request.optString("EMV_PROTOCOL_STATE") != "RESPONSE_FROM_READER" || request.optJSONArray("RESPONSE_PAYLOADS")?.length() == 0) {
            return respond(ex, 400, "{}")
        }
        val approved = amount in 1..limit
        val commanded = commandsFirst && payments[id]?.approved == true
        if (commanded) onSecondRound()
        val payment = if (commanded) payments.getValue(id) else Payment(amount, approved, request.getJSONObject("REFERENCES").optString("apiReference")).also { payments[id] = it }
        val answer = JSONObject().put("AMOUNT", amount).put("REFERENCES", request.getJSONObject("REFERENCES"))
        val arc = FrameWriter(1, 0x0402).withPayload(byteArrayOf(0x8A.toByte(), 2, '0'.code.toByte(), '0'.code.toByte())).build().bytes
        if (approved && commandsFirst && !commanded) {
            ok(ex, answer.put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND").put("CONVERSATION_CONTEXT", "arc").put("EMV_COMMANDS", JSONArray().put(ByteCodec.encode(arc))))
        } else if (approved) {
            ok(ex, answer.put("EMV_PROTOCOL_STATE", if (commanded) "COMMUNICATION_FINISHED" else "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED")
                .put("EMV_CONVERSATION_RESULT", "TRANSACTION_APPROVED").put("EMV_COMMANDS", JSONArray().put(ByteCodec.encode(arc)))
                .put("CARD_PAYMENT_UUID", payment.uuid).put("AUTHORIZATION_CODE", "%06d".format(payments.size)).put("SIGNATURE_REQUIRED", amount >= signatureFrom))
        } else {
            ok(ex, answer.put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED").put("EMV_CONVERSATION_RESULT", "TRANSACTION_DECLINED")
                .put("ERROR_CODE", "AMOUNT_TOO_HIGH").put("ERROR_MESSAGE_KEY", "declined").put("ERROR_TITLE_KEY", "declined_title"))
        }
    }

    /** An approved payment found by the caller's reference, or by its uuid for the refundable check (while something is left to refund). */
    private fun lookUp(ex: HttpExchange) {
        val path = ex.requestURI.path
        val payment = payments.values.firstOrNull { it.approved && (path == "/resources/payment/card/refundable/${it.uuid}" && it.refunded < it.amount
            || path == "/resources/payment/card" && ex.requestURI.query.orEmpty().split('&').contains("apiReference=${it.reference}")) } ?: return respond(ex, 404, "{}")
        respond(ex, 200, JSONObject().put("amount", payment.amount).put("cardPaymentUUID", payment.uuid).put("date", payment.date).toString())
    }

    /** A refund of an approved payment: refused as already refunded once nothing is left, as too high above what is left. */
    private fun refund(ex: HttpExchange, request: JSONObject) {
        val payment = payments.values.firstOrNull { it.approved && it.uuid == request.optString("CARD_PAYMENT_UUID") } ?: return respond(ex, 404, "{}")
        val amount = request.getLong("REFUND_AMOUNT")
        synchronized(payment) {
            val refused = if (payment.refunded >= payment.amount) "ALREADY_REFUNDED" else "AMOUNT_TOO_HIGH".takeIf { amount !in 1..payment.amount - payment.refunded }
            if (refused != null) return respond(ex, 400, JSONObject().put("errorType", refused).toString())
            payment.refunded += amount
        }
        respond(ex, 200, JSONObject().put("AMOUNT", -amount).put("CARD_PAYMENT_UUID", payment.uuid).toString())
    }

    /** The conversation is kept by the reader's serial: the reader first runs the terminal settings command, then gets them to keep. */
    private fun configure(ex: HttpExchange, request: JSONObject) {
        val serial = request.getString("READER_SERIAL_NUMBER")
        val settings = ByteCodec.encode(FrameWriter(1, 0x0403).withPayload(byteArrayOf(0x9C.toByte(), 1, 0)).build().bytes)
        val answer = JSONObject().put("CONVERSATION_CONTEXT", serial)
        when {
            request.optString("EMV_PROTOCOL_STATE") == "READY_TO_ISSUE_COMMAND" ->
                ok(ex, answer.put("EMV_PROTOCOL_STATE", "ISSUE_READER_COMMAND").put("EMV_COMMANDS", JSONArray().put(settings)))
            request.optString("EMV_PROTOCOL_STATE") == "RESPONSE_FROM_READER" && request.optString("CONVERSATION_CONTEXT") == serial -> {
                configured += serial
                fun block(context: String?, hex: String) = JSONObject().put("CONVERSATION_CONTEXT", context).put("COMMANDS", JSONArray().put(JSONObject().put("HEX", hex)))
                val blocks = JSONObject().put("CONFIGURATION", block(serial, settings)).put("CAPTURE_GRATUITY_V2", block(null, captureGratuityCommand))
                    // a payment starts with the init command: the amount in 12 BCD digits
                    .put("INIT_TRANSACTION", block("payment-$serial", "0401000000[AMOUNT]").apply {
                        getJSONArray("COMMANDS").getJSONObject(0).put("PARAMETERS", JSONObject().put("AMOUNT", JSONObject().put("FIXED_LENGTH", 12))) })
                // a block's command without checksum: the tag, three bytes the app skips, the payload (none)
                if (softwareUpdate) answer.put("READER_SOFTWARE_UPDATE", "AVAILABLE").also { blocks.put("SOFTWARE_UPDATE", block("update", "0D10000000"))
                    .put("RESET_DEVICE", block(null, "0D11000000")) }
                ok(ex, answer.put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED").put("NAMED_COMMAND_BLOCKS", blocks))
            }
            else -> respond(ex, 400, "{}")
        }
    }

    private fun ok(ex: HttpExchange, payload: JSONObject) = respond(ex, 200, JSONObject().put("status", 200).put("payload", payload).toString())

    private fun respond(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
