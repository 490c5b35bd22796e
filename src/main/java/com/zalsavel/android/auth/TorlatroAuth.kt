/*
 * Declares the app-facing authentication contract: login, verify and logout, token and
 * one-time-token access, user-config sync, service URL lookup and listener registration. Most
 * operations come as a blocking form returning a Result and a callback form. Callers first
 * assemble a Configuration through builder(), whose build() rejects missing required fields. They
 * then pass it once to init(), which wraps it in TorlatroAuthServices and creates the
 * TorlatroAuthImpl that instance hands back afterwards.
 */
package com.zalsavel.android.auth

import android.content.Context
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.log.AggregateLogger
import com.zalsavel.android.auth.log.LogcatLogger
import com.zalsavel.android.auth.log.Logger
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.core.data.result.Result
import com.torlatro.android.entities.UserConfig
import http.HttpClient
import http.createHttpClient
import java.util.Locale
import kotlin.jvm.Synchronized
import kotlin.jvm.Volatile

interface TorlatroAuth {

    /**
     * The outcome arrives only through the callback, as a Result holding either AuthData or the
     * failure.
     */
    fun login(spec: LoginSpec, callback: Function1<Result<AuthData, Throwable>, Unit>)

    fun logout(): Result<Unit, Throwable>

    /**
     * The default callback is a no-op, so callers that don't care about the outcome can omit it.
     */
    fun logoutAsync(
        callback: Function1<Result<Unit, Throwable>, Unit> = {}
    )

    fun initSync()

    /**
     * With no arguments this runs with refresh set to false and discards the resulting UserConfig
     * or error.
     */
    fun syncUserConfig(
        refresh: Boolean = false,
        callback: Function1<Result<UserConfig, Throwable>, Unit> = {}
    )

    fun verify(spec: VerifySpec, callback: Function1<Result<AuthData, Throwable>, Unit>)

    fun registerUserConfigUpdateListener(listener: Function1<UserConfig, Unit>)

    fun unregisterUserConfigUpdateListener(listener: Function1<UserConfig, Unit>)

    fun registerAuthStateUpdateListener(listener: Function1<AuthState, Unit>)

    fun unregisterAuthStateUpdateListener(listener: Function1<AuthState, Unit>)

    fun registerRestoredAuthTaskResultListener(listener: Function1<RestoredAuthTaskResultInfo, Unit>)

    fun unregisterRestoredAuthTaskResultListener(listener: Function1<RestoredAuthTaskResultInfo, Unit>)

    fun getUserConfig(): Result<UserConfig, Throwable>

    fun getUserConfigAsync(callback: Function1<Result<UserConfig, Throwable>, Unit>)

    fun getOneTimeToken(): Result<String, Throwable>

    fun getOneTimeTokenAsync(callback: Function1<Result<String, Throwable>, Unit>)

    /**
     * Failure is expressed as null rather than a Result, and scopes is a vararg, so a call with no
     * scopes is allowed.
     */
    fun getAccessTokenOrNull(vararg scopes: String, exact: Boolean = false): String?

    fun getAccessTokenOrNullAsync(vararg scopes: String, exact: Boolean = false, callback: Function1<String?, Unit>)

    fun getRefreshTokenOrNull(): String?

    fun getRefreshTokenOrNullAsync(callback: Function1<String?, Unit>)

    fun refreshAccessToken(): Result<OAuthTokens, Throwable>

    fun refreshAccessTokenAsync(callback: Function1<Result<OAuthTokens, Throwable>, Unit>)

    fun isLoggedIn(): Boolean

    fun isNativeLogin(): Boolean

    fun prepare(spec: BrowserAuthTaskSpec)

    /**
     * Returns false unless an implementation overrides it.
     */
    fun isLoggedInAs(): Boolean {
        return false
    }

    fun getServiceUrls(service: String): Result<ServiceUrls, Throwable>

    fun getServiceUrlsAsync(
        service: String,
        callback: Function1<Result<ServiceUrls, Throwable>, Unit>
    )

    fun getClientInfo(): ClientInfo

    class Configuration(
        val context: Context,
        val appName: String,
        val redirectUrl: String,
        val autoInitSync: Boolean,
        val appLocale: Locale,
        val httpClient: HttpClient,
        val logger: Logger,
        val backendEnvironment: BackendEnvironment,
    ) {
        /**
         * Each setting can be assigned either through the public var or through the fluent setter;
         * both write the same field, and the setters return this for chaining.
         */
        class Builder {
            var context: Context? = null
            var appName: String? = null
            var redirectUrl: String? = null
            var backendEnvironment: BackendEnvironment? = null
            /**
             * Starts with a logcat logger and is only ever appended to, so logcat output stays on.
             * The same object goes into every Configuration built from this builder, so addLogger
             * after build() also affects the earlier results.
             */
            private val logger: AggregateLogger = AggregateLogger(LogcatLogger())
            var autoInitSync: Boolean = true
            /**
             * Captured when the Builder is constructed, not when build() runs.
             */
            var appLocale: Locale = Locale.getDefault()
            /**
             * Created eagerly for every Builder, even when setHttpClient later replaces it.
             */
            var httpClient: HttpClient = createHttpClient {}

            fun setContext(context: Context): Builder {
                this.context = context
                return this
            }

            fun setAppName(appName: String): Builder {
                this.appName = appName
                return this
            }

            fun setRedirectUrl(redirectUrl: String): Builder {
                this.redirectUrl = redirectUrl
                return this
            }

            fun setBackendEnvironment(backendEnvironment: BackendEnvironment): Builder {
                this.backendEnvironment = backendEnvironment
                return this
            }

            fun addLogger(logger: Logger): Builder {
                this.logger.add(logger)

                return this
            }

            fun setAutoInitSync(autoInitSync: Boolean): Builder {
                this.autoInitSync = autoInitSync
                return this
            }

            fun setAppLocale(appLocale: Locale): Builder {
                this.appLocale = appLocale
                return this
            }

            fun setHttpClient(httpClient: HttpClient): Builder {
                this.httpClient = httpClient
                return this
            }

            /**
             * The checks run in order, so only the first missing value among context, environment,
             * appName and redirectUrl is reported, via IllegalArgumentException.
             */
            fun build(): Configuration {
                val context = requireNotNull(context) { "context must not be null" }
                val environment = requireNotNull(backendEnvironment) { "environment must not be null" }
                val appName = requireNotNull(appName) { "appName must not be null" }
                val redirectUrl = requireNotNull(redirectUrl) { "redirectUrl must not be null" }
                val autoInitSync = autoInitSync
                val appLocale = appLocale
                val httpClient = httpClient
                val logger = logger

                return Configuration(
                    context,
                    appName,
                    redirectUrl,
                    autoInitSync,
                    appLocale,
                    httpClient,
                    logger,
                    environment
                )
            }
        }

        companion object {
            fun builder(): Builder {
                return Builder()
            }
        }
    }

    companion object {

        /**
         * Volatile lets the unsynchronized instance getter on other threads see the value written
         * inside init.
         */
        @Volatile
        private var _instance: TorlatroAuth? = null

        /**
         * Throws IllegalStateException until init has completed once.
         */
        val instance: TorlatroAuth
            get() = checkNotNull(_instance) { "Not initialized yet, call init() before accessing instance" }

        /**
         * The lock keeps two concurrent first calls from both seeing null and creating two
         * implementations.
         */
        @Synchronized
        fun init(configuration: Configuration) {
            // Any call after the first returns silently, so its configuration is ignored and the
            // original instance stays.
            if (_instance != null) return

            _instance = TorlatroAuthImpl(TorlatroAuthServices(configuration))
        }
    }
}
