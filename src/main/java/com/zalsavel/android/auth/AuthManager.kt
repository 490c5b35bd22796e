package com.zalsavel.android.auth

import android.net.Uri
import android.util.Base64
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.tasks.AuthTask
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import com.zalsavel.android.core.data.result.map
import com.zalsavel.android.core.data.result.runCatchingToResult
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the browser sign-in (OAuth authorization code with PKCE): builds the authorize page's URI,
 * opens it, takes the redirect's code and trades it for tokens; keeps the AuthState and tells its
 * listeners of each change.
 */
internal class AuthManager(
    private val configuration: TorlatroAuth.Configuration,
    private val tokenRepository: TokenRepository,
    private val client: OAuthClient,
    private val webLauncher: AuthWebLauncher,
    private val executor: Executor,
) {
    private val stateListeners = CopyOnWriteArrayList<(AuthState) -> Unit>()
    private val restoredListeners = CopyOnWriteArrayList<(RestoredAuthTaskResultInfo) -> Unit>()
    private var pending: AuthTask? = null

    @Volatile
    var authState: AuthState = if (tokenRepository.load() != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT
        private set

    private fun setState(state: AuthState) {
        if (authState == state) return
        authState = state
        stateListeners.forEach { it(state) }
    }

    fun isLoggedIn(): Boolean = authState == AuthState.LOGGED_IN

    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        stateListeners.add(listener)
        listener(authState)
    }

    fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        stateListeners.remove(listener)
    }

    fun registerRestoredAuthTaskResultListener(listener: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredListeners.add(listener)
    }

    fun unregisterRestoredAuthTaskResultListener(listener: (RestoredAuthTaskResultInfo) -> Unit) {
        restoredListeners.remove(listener)
    }

    fun getBrowserUriFromSpec(spec: BrowserAuthTaskSpec, state: String = "", verifier: String = ""): Result<Uri, Throwable> =
        runCatchingToResult {
            Uri.parse(configuration.backendEnvironment.oauthUrl.trimEnd('/') + "/authorize").buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", configuration.appName)
                .appendQueryParameter("redirect_uri", configuration.redirectUrl)
                .appendQueryParameter("scope", spec.scopes.joinToString(" "))
                .appendQueryParameter("state", state)
                .appendQueryParameter("code_challenge", challenge(verifier))
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("ui_locales", configuration.appLocale.toLanguageTag())
                .build()
        }

    fun startAuthTask(spec: LoginSpec): AuthTask = startAuthTask(spec as BrowserAuthTaskSpec)

    /** Opens the browser for the spec; the task ends when the redirect comes back (handleRedirect). */
    fun startAuthTask(spec: BrowserAuthTaskSpec): AuthTask {
        val task = AuthTask(spec, randomText(), randomText())
        pending?.complete(IllegalStateException("Replaced by a new sign-in").asFailure())
        pending = task
        if (spec is LoginSpec) setState(AuthState.LOGGING_IN)
        when (val uri = getBrowserUriFromSpec(spec, task.state, task.verifier)) {
            is Success -> webLauncher.launch(spec.activity, uri.value)
            is Failure -> finish(task, uri)
        }
        return task
    }

    /** The browser came back to the redirect URL: check its state, then trade the code for tokens. */
    fun handleRedirect(uri: Uri) {
        val task = pending
        if (task == null || uri.getQueryParameter("state") != task.state) {
            val failure = IllegalStateException("No sign-in waits for this redirect").asFailure()
            restoredListeners.forEach { it(RestoredAuthTaskResultInfo(failure)) }
            return
        }
        pending = null
        val code = uri.getQueryParameter("code")
            ?: return finish(task, UnauthorizedException(uri.getQueryParameter("error") ?: "No code").asFailure())
        executor.execute(
            task = { client.exchangeCode(code, task.verifier) },
            onComplete = { result -> finish(task, result.map { tokens -> tokenRepository.save(tokens, verified = task.spec !is LoginSpec); AuthData(tokens) }) },
            onError = { finish(task, it.asFailure()) },
        )
    }

    private fun finish(task: AuthTask, result: Result<AuthData, Throwable>) {
        if (result is Success) setState(AuthState.LOGGED_IN)
        else if (task.spec is LoginSpec) setState(if (tokenRepository.load() != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
        task.complete(result)
    }

    /** Revokes the refresh token at the server (a failure there still logs out here). */
    fun logout(): Result<Unit, Throwable> {
        setState(AuthState.LOGGING_OUT)
        listOfNotNull(tokenRepository.load(), tokenRepository.load(verified = true)).mapNotNull { it.refreshToken }
            .forEach { token -> runCatching { client.post("token/revoke", mapOf("token" to token)) } }
        tokenRepository.clear()
        setState(AuthState.LOGGED_OUT)
        return Unit.asSuccess()
    }

    fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit) {
        executor.execute(task = { logout() }, onComplete = onComplete, onError = { onComplete(it.asFailure()) })
    }

    private fun randomText(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.let(::base64Url)

    private fun challenge(verifier: String) = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun base64Url(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
