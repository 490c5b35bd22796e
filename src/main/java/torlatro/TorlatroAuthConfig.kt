package torlatro

/**
 * The payment account's OAuth client: its id and the redirect URL the login comes back to.
 */
class TorlatroAuthConfig {
    var clientId: String? = null
    var redirectUrl: String? = null
}
