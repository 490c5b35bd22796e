package http

/**
 * Answers a 401: returns the request to send again (with credentials), or null to give up.
 */
fun interface Authenticator {
    fun authenticate(response: Response<*>): Request?
}
