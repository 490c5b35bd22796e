package auth

/** Told when a sign-in or an elevation starts and when it succeeds. */
interface AuthProgress {
    fun onLoginStarted()
    fun onLoginSucceeded()
    fun onVerifyStarted()
    fun onVerifySucceeded()
}
