package auth

import app.diagnostics.Loggable
import app.diagnostics.logDebug

/** Writes each sign-in and elevation step to the SDK's log. */
class AuthProgressLogger : AuthProgress, Loggable {
    override fun onLoginStarted() = logDebug("Login started")
    override fun onLoginSucceeded() = logDebug("Login succeeded")
    override fun onVerifyStarted() = logDebug("Verify started")
    override fun onVerifySucceeded() = logDebug("Verify succeeded")
}
