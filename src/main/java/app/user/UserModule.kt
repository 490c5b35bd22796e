/*
 * Tracks the signed-in user by observing a stored user config. start registers a listener on the
 * store's cached config, and stop removes it. Each config event replaces the cached config and
 * pushes a derived Session into a state flow. The session-info properties read from that cached
 * config, so they are null until a non-null config arrives.
 */
package app.user

import auth.Session
import auth.UserConfigStore
import app.diagnostics.Loggable
import app.diagnostics.createLogger
import app.diagnostics.logDebug
import app.diagnostics.logWarning
import app.diagnostics.toSafeLogString
import app.logging.FeatureFlags
import app.observable.Observer
import com.torlatro.android.entities.CountryId
import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class UserModule(
    private val userDataSource: UserConfigStore,
    private val featureFlags: FeatureFlags?
) : SessionInfo, Loggable by createLogger("UserModule") {
    @Volatile
    private var cachedUserConfig: UserConfig? = null

    override val countryId: CountryId?
        get() = if (featureFlags?.getBoolean("SIMULATE_UI_FOR_US_USER", false) == true) {
            // With the flag on, US is reported whenever user info exists; with no user info the
            // result stays null.
            userInfo?.let { CountryId.US }
        } else {
            userInfo?.countryId
        }

    override val currency: CurrencyId?
        get() = userInfo?.currency

    override val organizationUUID: String?
        get() = userInfo?.organizationUUID

    override val transactionConfig: TransactionConfig?
        get() = cachedUserConfig?.transactionConfig

    override val userInfo: UserInfo?
        get() = cachedUserConfig?.userInfo

    private val userState = MutableStateFlow<Session>(Session.LoggedOut)
    private val userStateFlow: Flow<Session> = userState.asStateFlow()
    override fun observeUserState(): Flow<Session> = userStateFlow
    override fun currentUserState() = userState.value

    override val userUUID: String?
        get() = userInfo?.userUUID

    private val configListener = object : Observer<UserConfig?> {
        override fun onEvent(config: UserConfig?) {

            logWarning("Storing new user config -> ${config.toSafeLogString()}")

            // A null config gives Pending, not LoggedOut; LoggedOut is only the starting value.
            val newState = config?.let {
                Session.LoggedIn(it.userInfo.userUUID, it.userInfo.organizationUUID)
            } ?: Session.Pending

            // The config is cached before the state is emitted, so a collector that sees the new
            // session reads the matching config.
            cachedUserConfig = config
            userState.value = newState
        }
    }

    override fun start() {
        logDebug("Start observing")
        userDataSource.getCachedUserConfig().addObserver(configListener)
    }
    override fun stop() {
        logDebug("Stop observing")
        userDataSource.getCachedUserConfig().removeObserver(configListener)
    }
}
