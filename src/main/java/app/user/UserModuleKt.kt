package app.user

import auth.Session
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

// Waits up to 10 seconds for a logged-in session.
suspend fun SessionInfo.awaitUserId(): String = withTimeout(10000) {
    // Pending and LoggedOut are skipped. With no LoggedIn in time, this throws
    // TimeoutCancellationException.
    observeUserState().filterIsInstance<Session.LoggedIn>().first().userId
}
