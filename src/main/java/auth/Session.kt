package auth

/**
 * Logged in (with the user and organisation ids), logged out or pending.
 */
sealed class Session {
    data class LoggedIn(
        val userId: String,
        val organizationId: String
    ) : Session()

    object LoggedOut : Session()
    object Pending : Session()
}
