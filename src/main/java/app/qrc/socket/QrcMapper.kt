/*
 * Builds the OkHttp client used to start a Qrc payment, and turns that service's HTTP responses
 * into this package's sealed result types. Each parser picks a result mainly by status code and
 * reads the JSON body only in the branches that need it. An OkHttp body can be read only once, so
 * each parser reads it in at most one branch. Every outcome is wrapped in Success; Failure appears
 * only when a payment body cannot be parsed, and the retrieve and refund mappings pass it through
 * unchanged. The last functions turn session commands into socket messages, turn server messages
 * into session events, and build a web-socket session.
 */
package app.qrc.socket

import app.http2.MemoryCookieJar
import app.logging.Logger2
import json.JsonArray2
import json.JsonObject2
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.model.QrcPaymentJsonParser
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import qrc.transaction.QrcSessionDetails
import json.JsonFieldReader
import java.io.IOException
import java.util.UUID
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import app.thread.Dispatcher

// region: QrcService entry
fun startPayment(
    qrcApi: QrcApi.QrcApiHolder,
    qrcPaymentType: QrcPaymentType,
    qrcSessionUuid: UUID,
    httpClient: OkHttpClient,
    logFactory: Logger2
): QrcApi {
    // Each call builds its own client with a fresh MemoryCookieJar, so cookies are not shared with
    // other sessions built from the same base client. OkHttp runs interceptors in the order they
    // are added, so logging sees the request after the trace and idempotency interceptors.
    val client = httpClient.newBuilder()
        .cookieJar(MemoryCookieJar())
        .addInterceptor(TraceIdInterceptor(qrcSessionUuid))
        .addInterceptor(IdempotencyInterceptor(qrcSessionUuid))
        .addInterceptor(LoggingInterceptor(logFactory.get("QrcService")))
        .build()

    // Klarna is rejected inside buildStartRequest with IllegalArgumentException, after the client
    // above has already been built.
    return buildStartRequest(qrcApi, qrcPaymentType, client)
}
// endregion

// region: Start request builder
fun buildStartRequest(
    qrcApi: QrcApi.QrcApiHolder,
    qrcPaymentType: QrcPaymentType,
    client: OkHttpClient
): QrcApi {
    // Both whens must list the same supported types. PayPal, for example, gives the paypal URL and
    // the "PAYPAL" type string. Klarna throws from the first when, so the second Klarna branch is
    // never reached.
    val url = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "https://qrc_service/paypal"
        QrcPaymentType.Venmo -> "https://qrc_service/venmo"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcService doesn't handle Klarna yet")
    }
    val paymentTypeString = when (qrcPaymentType) {
        QrcPaymentType.PayPal -> "PAYPAL"
        QrcPaymentType.Venmo -> "VENMO"
        QrcPaymentType.Klarna -> throw IllegalArgumentException("QrcService doesn't handle Klarna yet")
    }
    return QrcApiClient(url, paymentTypeString, client)
}
// endregion

// region: Response parsers
fun toCreateResult(response: Response): Result<CreateResult, Throwable> {
    // Every code yields Success, and only a 202 that has a location header counts as created.
    // Worked cases: 202 without location gives Unknown, 401 gives Rejected, and 200 and 500 both
    // give Unknown.
    return when (response.code) {
        202 -> {
            val location = response.headers["location"]
            if (location != null) Success(CreateResult.Created(location))
            else Success(CreateResult.Unknown)
        }
        403 -> Success(CreateResult.Forbidden)
        422 -> Success(CreateResult.Unprocessable)
        else -> {
            if (response.code in 400..499) Success(CreateResult.Rejected)
            else Success(CreateResult.Unknown)
        }
    }
}

fun toSessionStatusResult(response: Response): Result<SessionStatusResult, Throwable> {
    // Only 201, 403 and 404 are told apart. Any other code, including a 4xx such as 400, becomes
    // Unknown because this type has no Rejected case.
    return when (response.code) {
        201 -> Success(SessionStatusResult.Accepted)
        403 -> Success(SessionStatusResult.Forbidden)
        404 -> Success(SessionStatusResult.NotFound)
        else -> Success(SessionStatusResult.Unknown)
    }
}

fun toCancelResult(response: Response): Result<CancelResult, Throwable> {
    return when (response.code) {
        204 -> Success(CancelResult.Cancelled)
        403 -> Success(CancelResult.Forbidden)
        404 -> Success(CancelResult.NotFound)
        // This branch comes before the 4xx range check, so 408 becomes Timeout rather than
        // Rejected. Other 5xx codes, such as 500, end as Unknown.
        504, 408 -> Success(CancelResult.Timeout)
        else -> {
            if (response.code in 400..499) Success(CancelResult.Rejected)
            else Success(CancelResult.Unknown)
        }
    }
}

fun toSessionResult(response: Response): Result<SessionResult, Throwable> {
    // A 201 becomes Session only when the location header, a body, and the qrcSessionUuid,
    // qrcPayload, amount and rel.wssUrl fields are all present. The first one missing returns
    // Unknown early.
    return if (response.code == 201) {
        val locationHeader = response.headers["location"]
            ?: return Success(SessionResult.Unknown)
        val body = response.body ?: return Success(SessionResult.Unknown)
        val json = JsonObject2(body.string())
        val uuidStr = JsonFieldReader.getString(json, "qrcSessionUuid") ?: return Success(SessionResult.Unknown)
        val payload = JsonFieldReader.getString(json, "qrcPayload") ?: return Success(SessionResult.Unknown)
        val amount = JsonFieldReader.getLong(json, "amount") ?: return Success(SessionResult.Unknown)
        val rel = json.getJsonObject("rel")
        val wssUrl = JsonFieldReader.getString(rel, "wssUrl") ?: return Success(SessionResult.Unknown)
        // The location header, not a body field, becomes sessionsUrl.
        val session = QrcSessionDetails(
            qrcSessionUuid = uuidStr,
            qrcPayload = payload,
            amount = amount,
            sessionsUrl = locationHeader,
            wssUrl = wssUrl
        )
        Success(SessionResult.Session(session))
    } else {
        when (response.code) {
            403 -> Success(SessionResult.Forbidden)
            404 -> Success(SessionResult.NotFound)
            409 -> Success(SessionResult.Conflict)
            422 -> {
                // A 422 gives InvalidProductName only if some violation's developerMessage equals
                // BLANK_PRODUCT_NAME. An unreadable body or a missing violations list gives an
                // empty list, and so Unprocessable.
                val violations = parseViolations(response)
                if ("BLANK_PRODUCT_NAME" in violations) Success(SessionResult.InvalidProductName)
                else Success(SessionResult.Unprocessable)
            }
            else -> {
                if (response.code in 400..499) Success(SessionResult.Rejected)
                else Success(SessionResult.Unknown)
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun toRetrieveResult(response: Response): Result<RetrieveResult, Throwable> {
    val body = response.body
    // A 200 with no body falls to the else branch, and since 200 is outside 400..499 it ends as
    // Unknown.
    return if (response.code == 200 && body != null) {
        // A parse Failure is returned unchanged, only recast to the new success type, so the
        // caller receives the parser's exception.
        when (val result = parsePayment(body)) {
            is Success -> Success(RetrieveResult.Payment(result.value))
            is Failure -> result as Result<RetrieveResult, Throwable>
        }
    } else {
        when (response.code) {
            403 -> Success(RetrieveResult.Forbidden)
            404 -> Success(RetrieveResult.NotFound)
            else -> {
                if (response.code in 400..499) Success(RetrieveResult.Rejected)
                else Success(RetrieveResult.Unknown)
            }
        }
    }
}

@Suppress("UNCHECKED_CAST")
fun toRetrieveRefundResult(
    result: Result<RetrieveResult, Throwable>
): Result<RetrieveRefundResult, Throwable> {
    return when (result) {
        is Success -> {
            // Only a Payment stays a payment. Every other retrieve outcome becomes Failure2
            // through toRetrieveFailureReason, and a parse Failure passes through as it is.
            val mapped: RetrieveRefundResult = when (val r = result.value) {
                is RetrieveResult.Payment -> RetrieveRefundResult.Payment(r.payment)
                else -> RetrieveRefundResult.Failure2(r.toRetrieveFailureReason())
            }
            Success(mapped)
        }
        is Failure -> result as Result<RetrieveRefundResult, Throwable>
    }
}

/**
 * Forbidden and Rejected both map to NotAuthorized. Payment never reaches here from
 * toRetrieveRefundResult, which handles it first.
 */
private fun RetrieveResult.toRetrieveFailureReason(): RetrieveFailureReason {
    return when (this) {
        is RetrieveResult.Unknown -> RetrieveFailureReason.TechnicalError
        is RetrieveResult.Forbidden -> RetrieveFailureReason.NotAuthorized
        is RetrieveResult.NotFound -> RetrieveFailureReason.NotFound
        is RetrieveResult.Rejected -> RetrieveFailureReason.NotAuthorized
        is RetrieveResult.Payment -> throw AssertionError()
    }
}

fun RetrieveFailureReason.toRefundFailureReason(): RefundFailureReason {
    // Maps each retrieve reason to the refund reason of the same name, one to one.
    return when (this) {
        is RetrieveFailureReason.NetworkError -> RefundFailureReason.NetworkError
        is RetrieveFailureReason.NotAuthenticated -> RefundFailureReason.NotAuthenticated
        is RetrieveFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized
        is RetrieveFailureReason.NotFound -> RefundFailureReason.NotFound
        is RetrieveFailureReason.TechnicalError -> RefundFailureReason.TechnicalError
    }
}

@Suppress("UNCHECKED_CAST")
fun toRefundResult(response: Response): Result<RefundResult2, Throwable> {
    // Every non-payment outcome becomes Failed with a reason. A 200 or 400 without a body gives
    // TechnicalError, and so does any code other than 200, 400 and 404, such as 403 or 500.
    return when (response.code) {
        200 -> {
            val body = response.body
            if (body != null) {
                // A bad payment body gives a Failure rather than Failed, so the caller receives
                // the parser's exception instead of a refund reason.
                when (val payResult = parsePayment(body)) {
                    is Success -> Success(RefundResult2.Refunded(payResult.value))
                    is Failure -> payResult as Result<RefundResult2, Throwable>
                }
            } else {
                Success(RefundResult2.Failed(RefundFailureReason.TechnicalError))
            }
        }
        400 -> {
            val body = response.body
            if (body != null) {
                Success(RefundResult2.Failed(parseRefundError(body)))
            } else {
                Success(RefundResult2.Failed(RefundFailureReason.TechnicalError))
            }
        }
        404 -> Success(RefundResult2.Failed(RefundFailureReason.NotFound))
        else -> Success(RefundResult2.Failed(RefundFailureReason.TechnicalError))
    }
}
// endregion

// region: QrcPayment body parser
fun parsePayment(body: ResponseBody): Result<QrcPayment, Throwable> {
    // runCatching covers reading the body, which can throw IOException, as well as building and
    // parsing the JSON. Any exception from these becomes a Failure carrying it.
    val parsed = runCatching {
        QrcPaymentJsonParser.parsePayment(JsonObject2(body.string()))
    }
    val payment = parsed.getOrNull()
    val error = parsed.exceptionOrNull()
    // If parsing returns no payment but throws nothing, the result is a Failure with a new
    // IOException that has no message.
    return if (payment != null) Success(payment)
    else if (error != null) Failure(error)
    else Failure(IOException())
}
// endregion

// region: Refund error parser
private fun parseRefundError(body: ResponseBody): RefundFailureReason {
    // A missing or non-JSON body makes error null, which falls to the else branch as
    // TechnicalError, as does any code not listed.
    val error = runCatching { JsonObject2(body.string()) }
        .mapCatching { json -> json.get("error") }
        .getOrNull()
    // Two codes map to Failed, and the token error maps to NotAuthorized rather than to a
    // refund-specific reason.
    return when (error) {
        "#InvalidToken" -> RefundFailureReason.NotAuthorized
        "#RefundAmountExceedOriginalAmount" -> RefundFailureReason.AmountTooHigh
        "#RefundOnlyFullAmoutAllowed" -> RefundFailureReason.PartialRefundNotSupported
        "#RefundNotApprovedByAcquirer" -> RefundFailureReason.Failed
        "#RefundUnknownError" -> RefundFailureReason.TechnicalError
        "#RefundDateExpired" -> RefundFailureReason.RefundExpired
        "#RefundInsufficientFunds" -> RefundFailureReason.InsufficientFunds
        "#RefundFailed" -> RefundFailureReason.Failed
        "#AlreadyRefunded" -> RefundFailureReason.AlreadyRefunded
        else -> RefundFailureReason.TechnicalError
    }
}
// endregion

// region: Helpers
private fun JsonArray2.toJsonObjectsList(): List<JsonObject2> {
    val list = mutableListOf<JsonObject2>()
    for (i in 0 until size()) {
        list.add(getObject(i))
    }
    return list
}

private fun parseViolations(response: Response): List<String> {
    val body = response.body
    // The body is read here, so this must be the only reader of the response. toSessionResult
    // calls it only for a 422.
    val json = if (body != null) {
        runCatching { JsonObject2(body.string()) }.getOrNull()
    } else {
        null
    }
    val violations = json?.getJsonArray("violations")?.toJsonObjectsList()
    // Violations without a developerMessage are dropped. A missing body, bad JSON or absent array
    // gives an empty list rather than an error.
    return violations?.mapNotNull { v ->
        JsonFieldReader.getString(v, "developerMessage")
    } ?: emptyList()
}
// endregion

// region: JSON body helpers
fun JsonObject2.toRequestBody(): RequestBody {
    val mediaType = "application/json; charset=utf-8".toMediaType()
    // The receiver here is a String, so this call resolves to OkHttp's String.toRequestBody, not
    // back to this extension. The object's toString() supplies the JSON text.
    return toString().toRequestBody(mediaType)
}
// endregion

fun toSocketRequest(command: QrcSession.SessionCommand): ClientMessage.ClientSubscribe {
    // Copies the command's sessionId into the outgoing subscribe message.
    return when (command) {
        is QrcSession.SessionCommand.CommandSubscribe -> ClientMessage.ClientSubscribe(sessionId = command.sessionId)
    }
}

fun toSessionEvent(message: ServerMessage): QrcSession.SessionEvent? {
    // ServerCancelled returns null, so a cancel message produces no session event. Completed keeps
    // its ackUrl, and Error keeps its error value.
    return when (message) {
        is ServerMessage.ServerSubscribed -> QrcSession.SessionEvent.EventSubscribed(sessionId = message.sessionId)
        is ServerMessage.ServerScanned -> QrcSession.SessionEvent.EventScanned
        is ServerMessage.ServerProcessed -> QrcSession.SessionEvent.EventProcessed
        is ServerMessage.ServerCompleted -> QrcSession.SessionEvent.EventCompleted(ackUrl = message.ackUrl)
        is ServerMessage.ServerError -> QrcSession.SessionEvent.EventError(error = message.error)
        is ServerMessage.ServerCancelled -> null
    }
}

/**
 * This is declared on the companion, so it is called as QrcSession.createSession, and it returns a
 * QrcSocket as the session.
 */
fun QrcSession.Companion.createSession(
    qrcScanId: UUID,
    okHttpClient: OkHttpClient,
    dispatchers: Dispatcher,
    logger: Logger2
): QrcSession {

    // Each socket gets its own client carrying the scan's trace id
    val socketFactory: (String, WebSocketListener) -> WebSocket = { url, listener ->
        okHttpClient.newBuilder()
            .addInterceptor(TraceIdInterceptor(qrcScanId))
            .build()
            .newWebSocket(
                Request.Builder().url(url).build(),
                listener
            )
    }
    // Unlike startPayment, the socket client adds only the trace interceptor, with no cookie jar,
    // idempotency or logging interceptor. The factory builds a new client each time it is called,
    // not once here.
    return QrcSocket(
        socketFactory = socketFactory,
        dispatchers = dispatchers,
        parentLogger = logger
    )
}
