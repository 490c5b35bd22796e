// Stand-in for the payment account's OAuth server and account services (the sign-in service is not
// rebuilt): the authorize page (the "browser" signs in by adding username and password, and is sent
// to the redirect URL with a code), the token endpoint (authorization code with PKCE, refresh,
// revoke, one-time tokens), the service lookup (GET serviceurls: API here, CARD-PAYMENT and the QR
// service wherever [cardPayment] and [qrc] point) and the user config (POST api/resources/mobile/configdata:
// the merchant and its transaction config); the API service's other resources (the card payments a refund
// looks up) are the card-payment backend's, where they are passed on. A plain localhost server with accounts
// kept in memory, on the given port (the one the app's account-server setting names) or a free one.
package standin.oauth

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OAuthServerStandIn(private val clientId: String, port: Int = 0) : AutoCloseable {

    /**
     * A merchant account: its password, and the user info and transaction config (limits by currency and
     * payment method, the reader models it may use) the config endpoint returns.
     */
    class Account(
        val password: String,
        val userInfo: JSONObject,
        val transactionConfig: JSONObject = JSONObject()
            .put("ENTRIES", JSONObject().put(userInfo.optString("CURRENCY", "USD"), JSONObject()
                .put("EMV", JSONObject().put("MIN_TRANSACTION_AMOUNT", 100).put("MAX_TRANSACTION_AMOUNT", 50000))))
            .put("AMOUNT", 0)
            .put("TYPES", org.json.JSONArray(listOf("com.zalsavel.reader.datecs.2", "com.zalsavel.reader.datecs.1", "com.zalsavel.reader.datecs.touch.1"))),
    )

    private class Grant(val user: String, val scope: String, val challenge: String, val redirectUri: String)

    val accounts = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The card-payment backend's URL the service lookup names (CARD-PAYMENT); none named while null. */
    @Volatile
    var cardPayment: String? = null

    /** The QR payment service's URL the service lookup names (QRC_SERVICE, the QR features' host "qrc_service"). */
    @Volatile
    var qrc: String? = null

    init {
        server.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { respond(exchange, 500, "{}") } }
        server.start()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = params(ex.requestURI.rawQuery)
        val form = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ""
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }
        when (path) {
            "/authorize" -> {
                val account = accounts[query["username"]]
                if (query["client_id"] != clientId || query["code_challenge_method"] != "S256") return respond(ex, 400, "unknown client")
                if (account == null || account.password != query["password"]) return respond(ex, 200, "<form>sign in</form>")
                val code = UUID.randomUUID().toString()
                codes[code] = Grant(query["username"]!!, query["scope"].orEmpty(), query["code_challenge"]!!, query["redirect_uri"]!!)
                ex.responseHeaders.add("Location", "${query["redirect_uri"]}?code=$code&state=${query["state"]}")
                respond(ex, 302, "")
            }
            "/token" -> token(ex, params(form))
            "/token/revoke" -> {
                refreshTokens.remove(params(form)["token"])
                respond(ex, 200, "{}")
            }
            "/token/onetime" -> if (user == null) respond(ex, 401, "{}")
                else respond(ex, 200, JSONObject().put("token", UUID.randomUUID().toString()).toString())
            "/serviceurls" -> if (user == null) respond(ex, 401, "{}")
                else respond(ex, 200, JSONObject().put("API", org.json.JSONArray().put("$url/api"))
                    .put("CARD-PAYMENT", cardPayment?.let { org.json.JSONArray().put(it) }).put("QRC_SERVICE", qrc?.let { org.json.JSONArray().put(it) }).toString())
            "/api/resources/mobile/configdata" -> if (user == null) respond(ex, 401, "{}")
                else accounts.getValue(user).let { respond(ex, 200, JSONObject().put("userInfo", it.userInfo).put("transactionConfig", it.transactionConfig).toString()) }
            else -> if (path.startsWith("/api/") && cardPayment != null) forward(ex, form) else respond(ex, 404, "{}")
        }
    }

    /** A request for the API service's other resources goes on to the card-payment backend, its answer back. */
    private fun forward(ex: HttpExchange, body: String) {
        val target = java.net.URL(cardPayment!!.trimEnd('/') + ex.requestURI.rawPath.removePrefix("/api") + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""))
        val connection = target.openConnection() as java.net.HttpURLConnection
        connection.requestMethod = ex.requestMethod
        ex.requestHeaders.filterKeys { it != null && !it.equals("Host", true) && !it.equals("Content-length", true) }
            .forEach { (name, values) -> values.forEach { connection.addRequestProperty(name, it) } }
        if (ex.requestMethod == "POST") connection.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        val code = connection.responseCode
        respond(ex, code, ((if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)).decodeToString())
    }

    private fun token(ex: HttpExchange, form: Map<String, String>) {
        val (user, scope) = when (form["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(form["code"]) ?: return respond(ex, 400, """{"error":"invalid_grant"}""")
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(form["code_verifier"].orEmpty().toByteArray()))
                if (challenge != grant.challenge || form["redirect_uri"] != grant.redirectUri || form["client_id"] != clientId) {
                    return respond(ex, 400, """{"error":"invalid_grant"}""")
                }
                grant.user to grant.scope
            }
            "refresh_token" -> refreshTokens.remove(form["refresh_token"]) ?: return respond(ex, 400, """{"error":"invalid_grant"}""")
            else -> return respond(ex, 400, """{"error":"unsupported_grant_type"}""")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user
        refreshTokens[refresh] = user to scope
        respond(ex, 200, JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("expires_in", 3600).put("scope", scope).toString())
    }

    private fun params(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun respond(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    override fun close() = server.stop(0)
}
