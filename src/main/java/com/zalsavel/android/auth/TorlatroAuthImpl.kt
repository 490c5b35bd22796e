/*
 * Implements TorlatroAuth by handing each call to a component in services: tokens go to
 * tokenManager, login, logout and auth listeners to authManager, and user config to
 * userConfigRepository. Each Async variant runs its blocking counterpart on services.executor and
 * reports through a callback; where an onError is given, thrown errors become null or a Failure.
 * Building an instance has side effects: it registers itself in ServiceLocator, ties logout to
 * refresh-token invalidation and may schedule a sync.
 */
package com.zalsavel.android.auth

import android.net.Uri
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.exceptions.UnauthorizedException
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.repository.SyncAndCacheResult
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.torlatro.android.entities.UserConfig

/**
 * Holds no state of its own beyond services, so every result comes from the component a method
 * forwards to.
 */
internal class TorlatroAuthImpl(internal val services: TorlatroAuthServices) : TorlatroAuth {
    init {
        registerInServiceLocator()
        // When tokenManager reports the refresh token invalid, the session is ended through
        // logoutAsync with no callback argument.
        services.tokenManager.addOnRefreshTokenInvalidatedListener { logoutAsync() }
        // With autoInitSync false no sync is scheduled here, and the caller must call initSync
        // itself.
        if (services.configuration.autoInitSync) {
            initSync()
        }
    }

    override fun getAccessTokenOrNull(vararg scopes: String, exact: Boolean): String? {
        // exact chooses getExactAccessToken over getAccessToken for the same scopes; either may
        // return null.
        return if (exact) {
            services.tokenManager.getExactAccessToken(*scopes)
        } else {
            services.tokenManager.getAccessToken(*scopes)
        }
    }

    override fun getAccessTokenOrNullAsync(
        vararg scopes: String,
        exact: Boolean,
        onComplete: (String?) -> Unit
    ) {
        // A thrown error is reported as null, the same value as an absent token, so the callback
        // cannot tell the two apart.
        services.executor.execute(
            task = {
                getAccessTokenOrNull(*scopes, exact = exact)
            },
            onComplete = { token ->
                onComplete(token)
            },
            onError = {
                onComplete(null)
            }
        )
    }

    override fun getClientInfo(): ClientInfo = services.clientDataProvider.getClientInfo()

    override fun getOneTimeToken(): Result<String, Throwable> {
        return services.tokenManager.getOneTimeToken()
    }

    override fun getOneTimeTokenAsync(onResult: (Result<String, Throwable>) -> Unit) {
        // The method reference runs the same call as getOneTimeToken, and a thrown error reaches
        // onResult as a Failure instead of escaping the executor.
        services.executor.execute(
            task = services.tokenManager::getOneTimeToken,
            onComplete = onResult,
            onError = { error -> onResult(error.asFailure()) }
        )
    }

    override fun getRefreshTokenOrNull(): String? {
        return services.tokenManager.getRefreshToken()
    }

    override fun getRefreshTokenOrNullAsync(onComplete: (String?) -> Unit) {
        services.executor.execute(
            task = {
                getRefreshTokenOrNull()
            },
            onComplete = { token ->
                onComplete(token)
            },
            onError = {
                onComplete(null)
            }
        )
    }

    override fun getServiceUrls(service: String): Result<ServiceUrls, Throwable> =
        services.clientServicesRepository.getServiceUrl(service)

    override fun getServiceUrlsAsync(
        service: String,
        onComplete: (Result<ServiceUrls, Throwable>) -> Unit
    ) {
        // Any error thrown by the repository lookup is wrapped as a Failure, so onComplete
        // receives a Result in both cases.
        services.executor.execute(
            task = {
                getServiceUrls(service)
            },
            onComplete = onComplete,
            onError = { error -> onComplete(error.asFailure()) }
        )
    }

    /**
     * When not logged in, the repository is not asked and the result is a Failure holding a new
     * UnauthorizedException.
     */
    override fun getUserConfig() =
        if (isLoggedIn()) services.userConfigRepository.getUserConfig()
        else UnauthorizedException().asFailure()

    override fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit) {
        // This path makes the same login check as getUserConfig.
        services.executor.execute(
            task = {
                getUserConfig()
            },
            onComplete = onResult,
            onError = { error -> onResult(error.asFailure()) }
        )
    }

    override fun initSync() {
        services.syncManager.scheduleSync()
    }

    override fun isLoggedIn(): Boolean {
        return services.authManager.isLoggedIn()
    }

    override fun isNativeLogin() = services.tokenRepository.isNativeLogin()

    override fun login(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        // startAuthTask begins the task first; onResult is attached to it afterwards and receives
        // the final AuthData or error.
        services.authManager
            .startAuthTask(loginSpec)
            .registerResultListener(onResult)
    }

    override fun logout(): Result<Unit, Throwable> {
        return services.authManager.logout()
    }

    override fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit) {
        services.authManager.logoutAsync(onComplete)
    }

    override fun prepare(browserAuthTaskSpec: BrowserAuthTaskSpec) {
        // Runs without a completion callback: if the browser URI cannot be built from the spec,
        // the launcher is simply not prepared and nothing is reported.
        services.executor.execute({
            val browserUriFromSpec: Result<Uri, Throwable> =
                services.authManager.getBrowserUriFromSpec(browserAuthTaskSpec)
            if (browserUriFromSpec is Success) {
                services.authWebLauncher.prepare(browserUriFromSpec.value)
            }
        })
    }

    override fun refreshAccessToken(): Result<OAuthTokens, Throwable> {
        return services.tokenManager.refreshAccessToken()
    }

    override fun refreshAccessTokenAsync(onComplete: (Result<OAuthTokens, Throwable>) -> Unit) {
        // Runs the same tokenManager refresh as refreshAccessToken, and no onError handler is
        // passed to the executor here.
        services.executor.execute(
            task = ::refreshAccessToken,
            onComplete = onComplete
        )
    }

    override fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        services.authManager.registerAuthStateUpdateListener(listener)
    }

    override fun registerRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        services.authManager.registerRestoredAuthTaskResultListener(onResult)
    }

    override fun registerUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        services.userConfigRepository.registerUserConfigUpdateListener(listener)
    }

    override fun syncUserConfig(force: Boolean, onResult: (Result<UserConfig, Throwable>) -> Unit) {
        // Unlike getUserConfig, there is no isLoggedIn check; SyncAndCacheResult carries force to
        // the repository.
        services.executor.execute(
            task = {
                services.userConfigRepository.getUserConfig(SyncAndCacheResult(force))
            },
            onComplete = onResult,
            onError = { error ->
                onResult(error.asFailure())
            }
        )
    }

    override fun unregisterAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        services.authManager.unregisterAuthStateUpdateListener(listener)
    }

    override fun unregisterRestoredAuthTaskResultListener(onResult: (RestoredAuthTaskResultInfo) -> Unit) {
        services.authManager.unregisterRestoredAuthTaskResultListener(onResult)
    }

    override fun unregisterUserConfigUpdateListener(listener: (UserConfig) -> Unit) {
        services.userConfigRepository.unregisterUserConfigUpdateListener(listener)
    }

    override fun verify(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit) {
        // Same flow as login, but the task is started from a VerifySpec.
        return services.authManager.startAuthTask(verifySpec).registerResultListener(onResult)
    }

    private fun registerInServiceLocator() {
        // Replace any previously registered TorlatroAuth instances with this one
        ServiceLocator.services.remove(TorlatroAuth::class.java)
        // The entry starts with lastUsedTimestamp 0.
        val serviceInfo = ServiceInfo(
            lastUsedTimestamp = 0,
            service = this
        )
        // The safe cast lets the add go ahead on the new list; if the cast gave null the add would
        // be skipped and nothing registered.
        ServiceLocator.services
            .getOrPut(TorlatroAuth::class.java) { mutableListOf<ServiceInfo<*>>() }
            .let {
                @Suppress("UNCHECKED_CAST")
                it as? MutableList<Any>
            }
            ?.add(
                element = serviceInfo
            )
    }
}
