package torlatro

/**
 * The payment account's OAuth client: its id, the redirect URL the login comes back to, and the
 * account server.
 */
class TorlatroAuthConfig {
    var clientId: String? = null
    var redirectUrl: String? = null

    /** The account server (OAuth, service lookup); a setting, pointed at the stand-in on this machine. */
    var serverUrl: String = "http://localhost:8090"
}
