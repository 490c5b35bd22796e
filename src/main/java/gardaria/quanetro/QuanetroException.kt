/*
 * Gathers the Quanetro failure kinds under one sealed base, so a when over QuanetroException
 * covers every case. Each subclass builds its own fixed message.
 */
package gardaria.quanetro

sealed class QuanetroException(message: String?, cause: Throwable? = null) :
    Exception(message, cause) {
    class GenericException protected constructor() : QuanetroException(null) {
    }

    class AuthorizationException(errorMessage: String) :
        QuanetroException("Authorization failed. Message: $errorMessage") {
    }

    class UnknownErrorCodeException(errorCode: String) :
        QuanetroException("Unknown error code: $errorCode") {
    }

    /**
     * The list must be non-empty, because its first exception becomes the cause.
     */
    class MaxRetriesException(private val exceptions: List<Exception>) :
        QuanetroException("Maximum retries reached", exceptions.first()) {
    }

    class ConnectionException(cause: Throwable) :
        QuanetroException("Failed to connect", cause) {
    }

    class ParseException2(cause: Throwable) :
        QuanetroException("Failed to parse response", cause) {
    }
}
