package auth

/**
 * Represents the different states of user's authentication.
 */
sealed class AuthState2 {
    /**
     * User is not logged in.
     */
    object LoggedOut : AuthState2()

    /**
     * User is logged in.
     */
    data class LoggedIn(val info: LoggedInUser) : AuthState2()

    /**
     * Login is in progress.
     */
    object Loading : AuthState2()

    /**
     * Unable to determine login state.
     */
    object Unknown : AuthState2()
}
