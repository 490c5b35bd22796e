package auth

/**
 * Logged in, logged out or pending; a logged-in session may lack either id.
 */
sealed class Session {
    data class LoggedIn(
        val userId: String?,
        val organizationId: String?
    ) : Session()

    object LoggedOut : Session()
    object Pending : Session()
}
