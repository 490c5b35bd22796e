/*
 * Keeps a per-user payment and tipping configuration as a state machine whose current value lives
 * in an observable MutableValue. Network status from the client's state flow and user changes from
 * the user observable come in as events through action, which folds each one into a new state with
 * reduce and its six per-state reducers. On each transition mutate runs the side effects. Entering
 * LoadingState fetches the configuration, first from a one-day file cache keyed by user UUID and
 * hash and otherwise from the backend, whose answer ConfigRequestCallback turns back into events.
 * Entering WaitingForRetryState schedules a retry after ten seconds, entering
 * HasConfigurationState writes the cache, and later edits in that state are persisted through the
 * preference store.
 */
package tipping

import app.http2.ApiConfig
import app.http2.ApiClient
import app.http2.PaymentAction
import app.cardpayment.TransactionConfigMapper.mapConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import gratuity.AmountTiming
import app.http.NetworkClientFactory
import app.http.Result2
import app.sdk.info.AppInfo
import app.sdk.info.BluetoothConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import lifecycle.CoroutineScopes as ScopeFactory
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import tipping.TippingService.Event as Action
import tipping.TippingService.State
import tipping.TippingService.State.HasConfigurationState
import tipping.TippingService.State.LoadingState
import tipping.TippingService.State.NoConfigurationState
import tipping.TippingService.State.OfflineState
import tipping.TippingService.State.WaitingForNetworkState
import tipping.TippingService.State.WaitingForRetryState
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Currency
import java.util.concurrent.TimeUnit

/**
 * Manages payment configuration settings.
 */
class PaymentConfigurationManager(
    private val environment: AppInfo,
    private val sessionProvider: BluetoothConfig,
    private val cacheFile: File,
    private val networkClient: NetworkClientFactory,
    userConfigObservable: Observable<UserConfig?>,
    private val preferences: PreferenceStore,
    private val responseParser: ResponseParser,
    private val scheduler: Dispatcher = Dispatcher.DEFAULT,
    private val delegate: ItemMerger
) : TippingService {

    /**
     * Scope that owns the network-state collection started in init; it runs on the dispatcher's
     * context.
     */
    private val managerScope: CoroutineScope =
        ScopeFactory.create("PaymentConfigurationManager", scheduler.context())

    /**
     * Starts in OfflineState, so nothing is fetched until the network flow reports online and a
     * user arrives. mutate is handed to the value here and receives the previous and the new state
     * of each update.
     */
    override val state: MutableValue<State> = MutableValue.create(OfflineState, ::mutate)

    /**
     * Turns user updates into events: a null config is treated as a logout and any other value as
     * an update, which the reducers then compare with isUserChanged.
     */
    private val userConfigObserver = object : Observer<UserConfig?> {
        override fun onEvent(config: UserConfig?) {
            if (config == null) {
                action(Action.UserLogoutEvent)
            } else {
                action(Action.UserUpdateEvent(config))
            }
        }
    }

    private var collectJob: Job? = null

    /**
     * Subscribes to network state and user changes; the flow collection runs in managerScope, and
     * the user observer is registered with the dispatcher.
     */
    init {
        collectJob?.cancel()
        collectJob = networkClient.stateFlow().onEach {
            when (it) {
                // Result2.Done is mapped to offline; every other value counts as online.
                Result2.Done -> action(Action.IsOfflineEvent)
                else -> action(Action.IsOnlineEvent)
            }
        }.launchIn(managerScope)
        userConfigObservable.addObserverWithContext(userConfigObserver, scheduler)
    }

    /**
     * Example: the same UUID with a new userInfoHash returns true, so changed account data also
     * counts as a new user and forces a new load.
     */
    private fun isUserChanged(oldUser: UserConfig, newUser: UserConfig): Boolean {
        return oldUser.userInfo.userUUID != newUser.userInfo.userUUID ||
                oldUser.userInfoHash != newUser.userInfoHash
    }

    /**
     * Loads the configuration for the user. A cache entry matching this user's UUID and hash skips
     * the request; otherwise the backend is called and its callback reports back through action.
     */
    private fun fetchConfig(user: UserConfig) {
        restoreCache(user)
            ?.let {
                // Posted: fetchConfig runs inside the state's update (mutate), where a nested change is refused.
                scheduler.post { action(Action.ConfigDataEvent(user, it)) }
                return
            }

        val requestJson = ConfigRequestFactory.create(environment, sessionProvider.connectionInfo()).build()
        Logger2.getPaymentConfiguration().d("App -> Backend $requestJson")

        // The request goes to the getconfig endpoint, and ConfigRequestCallback answers with
        // either ConfigDataEvent or RequestFailedEvent carrying this same user object.
        NetworkClientFactory.Defaults.createNetworkClientWithDefaults(
            networkClient, ApiConfig.CardPayment,
            PaymentAction.Payment, null, null, 0L, 0L, 0L, null, 252, null
        )
            .sendForm(
                "cardpayment/getconfig",
                requestJson,
                ConfigRequestCallback(user, responseParser, preferences, ::action)
            )
    }

    /**
     * Reducer for a loaded configuration. Network events only flip the offline flag, returning the
     * same instance when the flag already matches. The edit events rebuild the state with an
     * adjusted configuration so that mutate can compare old and new settings. Retry, failure and
     * data events are ignored here, so a late response never replaces a loaded configuration.
     */
    private fun reduceAvailable(state: HasConfigurationState, action: Action): State {
        return when (action) {
            is Action.IsOnlineEvent -> if (state.offline) HasConfigurationState(
                user = state.user,
                configuration = state.configuration,
                offline = false
            ) else state
            is Action.IsOfflineEvent -> if (!state.offline) HasConfigurationState(
                user = state.user,
                configuration = state.configuration,
                offline = true
            ) else state
            is Action.RetryEvent -> state
            is Action.UserLogoutEvent -> if (state.offline) OfflineState else NoConfigurationState
            is Action.UserUpdateEvent -> if (isUserChanged(state.user, action.user)) {
                // A changed user while offline waits for the network instead of loading; online it
                // goes straight to LoadingState, which makes mutate fetch.
                if (state.offline) WaitingForNetworkState(action.user)
                else LoadingState(action.user)
            } else {
                state
            }
            is Action.RequestFailedEvent -> state
            is Action.ConfigDataEvent -> state
            is Action.StartEvent -> HasConfigurationState(
                state.user,
                state.configuration.withCustomTip(),
                state.offline
            )
            is Action.StopEvent -> HasConfigurationState(
                state.user,
                state.configuration.withPartialRefunds(),
                state.offline
            )
            is Action.RefreshEvent -> HasConfigurationState(
                state.user,
                state.configuration.withoutCustomTip(),
                state.offline
            )
            is Action.ResetEvent -> HasConfigurationState(
                state.user,
                state.configuration.withoutPartialRefunds(),
                state.offline
            )
            is Action.UpdateTippingPresetsEvent -> HasConfigurationState(
                state.user,
                state.configuration.withPresets(action.percentages),
                state.offline
            )
            is Action.SelectTippingStyleEvent -> HasConfigurationState(
                state.user,
                state.configuration.withStyle(action.style),
                state.offline
            )
        }
    }

    /**
     * Reducer while a fetch is in flight. Going offline parks the user in WaitingForNetworkState,
     * and only events tied to the loading user can finish the load.
     */
    private fun reduceConfigured(state: LoadingState, action: Action): State {
        return when (action) {
            is Action.IsOnlineEvent -> state
            is Action.IsOfflineEvent -> WaitingForNetworkState(state.user)
            is Action.RetryEvent -> state
            is Action.UserLogoutEvent -> NoConfigurationState
            is Action.UserUpdateEvent -> {
                // A different UUID or hash restarts loading. Data from the earlier request is then
                // rejected by ConfigDataEvent, because that check compares the hash too.
                if (isUserChanged(state.user, action.user)) {
                    LoadingState(action.user)
                } else {
                    state
                }
            }
            is Action.RequestFailedEvent -> if (state.user === action.user) {
                // The failure must come from the exact UserConfig instance that started this load,
                // compared by identity and not equality; a failure reported for any other object
                // is ignored.
                WaitingForRetryState(state.user)
            } else {
                state
            }
            is Action.ConfigDataEvent -> if (!isUserChanged(
                    state.user,
                    action.user
                )
            ) HasConfigurationState(state.user, action.configuration, false) else state
            is Action.StartEvent,
            is Action.StopEvent,
            is Action.RefreshEvent,
            is Action.ResetEvent,
            is Action.UpdateTippingPresetsEvent,
            is Action.SelectTippingStyleEvent -> state
        }
    }

    /**
     * Online with no user: only a user update does anything, and it starts a load. Going offline
     * moves to OfflineState.
     */
    private fun reduceIdle(state: NoConfigurationState, action: Action): State {
        return when (action) {
            is Action.IsOnlineEvent -> state
            is Action.IsOfflineEvent -> OfflineState
            is Action.RetryEvent -> state
            is Action.UserLogoutEvent -> state
            is Action.UserUpdateEvent -> LoadingState(action.user)
            is Action.RequestFailedEvent,
            is Action.ConfigDataEvent,
            is Action.StartEvent,
            is Action.StopEvent,
            is Action.RefreshEvent,
            is Action.ResetEvent,
            is Action.UpdateTippingPresetsEvent,
            is Action.SelectTippingStyleEvent -> state
        }
    }

    /**
     * Offline with no user. Coming online moves to NoConfigurationState, and a user that arrives
     * while offline waits in WaitingForNetworkState rather than loading.
     */
    private fun reduceEmpty(state: OfflineState, action: Action): State {
        return when (action) {
            is Action.IsOnlineEvent -> NoConfigurationState
            is Action.IsOfflineEvent -> state
            is Action.RetryEvent -> state
            is Action.UserLogoutEvent -> state
            is Action.UserUpdateEvent -> WaitingForNetworkState(action.user)
            is Action.RequestFailedEvent,
            is Action.ConfigDataEvent,
            is Action.StartEvent,
            is Action.StopEvent,
            is Action.RefreshEvent,
            is Action.ResetEvent,
            is Action.UpdateTippingPresetsEvent,
            is Action.SelectTippingStyleEvent -> state
        }
    }

    /**
     * Offline with a known user. Coming online starts the load for that user, and a changed user
     * replaces the waiting one without fetching.
     */
    private fun reducePending(state: WaitingForNetworkState, action: Action): State {
        return when (action) {
            is Action.IsOnlineEvent -> LoadingState(state.user)
            is Action.IsOfflineEvent -> state
            is Action.RetryEvent -> state
            is Action.UserLogoutEvent -> OfflineState
            is Action.UserUpdateEvent -> if (isUserChanged(state.user, action.user)) {
                WaitingForNetworkState(action.user)
            } else {
                state
            }
            is Action.RequestFailedEvent,
            is Action.ConfigDataEvent,
            is Action.StartEvent,
            is Action.StopEvent,
            is Action.RefreshEvent,
            is Action.ResetEvent,
            is Action.UpdateTippingPresetsEvent,
            is Action.SelectTippingStyleEvent -> state
        }
    }

    /**
     * Waiting after a failed request. Coming online or a matching retry reloads, and a user update
     * reloads with the new user even when it has not changed.
     */
    private fun reduceRetrying(state: WaitingForRetryState, action: Action): State {
        return when (action) {
            is Action.IsOnlineEvent -> LoadingState(state.user)
            is Action.IsOfflineEvent -> WaitingForNetworkState(state.user)
            is Action.RetryEvent -> if (action.user.userInfo.userUUID == state.user.userInfo.userUUID) {
                // Only the UUID is compared here, so a retry scheduled for another account is
                // ignored.
                LoadingState(state.user)
            } else {
                state
            }
            is Action.UserUpdateEvent -> {
                LoadingState(action.user)
            }
            is Action.UserLogoutEvent -> NoConfigurationState
            is Action.RequestFailedEvent,
            is Action.ConfigDataEvent,
            is Action.StartEvent,
            is Action.StopEvent,
            is Action.RefreshEvent,
            is Action.ResetEvent,
            is Action.UpdateTippingPresetsEvent,
            is Action.SelectTippingStyleEvent -> state
        }
    }

    /**
     * Picks the reducer by the type of the current state. Each branch is an exhaustive when over
     * events, so a new event type must be handled in all six reducers.
     */
    fun reduce(state: State, action: Action): State {
        return when (state) {
            is OfflineState -> reduceEmpty(state, action)
            is WaitingForRetryState -> reduceRetrying(state, action)
            is NoConfigurationState -> reduceIdle(state, action)
            is WaitingForNetworkState -> reducePending(state, action)
            is LoadingState -> reduceConfigured(state, action)
            is HasConfigurationState -> reduceAvailable(state, action)
        }
    }

    // A cached configuration is used for a day at most.
    private fun getCacheTimeMillis(): Long = TimeUnit.DAYS.toMillis(1)

    /**
     * Reads the cache written by saveCache, in the same field order: version 2, write time, UUID,
     * hash, then the configuration. Any mismatch returns null, which makes fetchConfig fall back
     * to the network.
     */
    private fun restoreCache(user: UserConfig): PaymentConfig? {
        try {
            if (cacheFile.exists()) {
                FileInputStream(cacheFile).use {
                    val dataInputStream = DataInputStream(it)
                    // Cache format version
                    if (dataInputStream.readInt() != 2) return null

                    val timestamp = dataInputStream.readLong()
                    // Example: an entry written at 1,000 ms and read at 86,401,001 ms gives
                    // 86,400,001, which is above the one-day limit of 86,400,000, so the entry is
                    // discarded.
                    if (sessionProvider.clock().now() - timestamp > getCacheTimeMillis())
                        return null

                    if (dataInputStream.readUTF() != user.userInfo.userUUID) return null

                    // Checking the hash as well as the UUID ties the cache to the exact account
                    // data, matching what isUserChanged treats as the same user.
                    if (dataInputStream.readUTF() != user.userInfoHash) return null

                    return PaymentConfig.read(dataInputStream, user.userInfo, preferences)
                }
            }
        } catch (e: IOException) {
            // I/O errors are logged and treated as a cache miss.
            Logger2.getPaymentConfiguration().d("Error while restoring cache", e)
        }
        return null
    }

    /**
     * Overwrites any earlier cache with one entry for this user, since FileOutputStream truncates
     * the file. Failures are only logged, so a failed write just means the next load goes to the
     * network.
     */
    private fun saveCache(user: UserConfig, paymentConfig: PaymentConfig) {
        try {
            if (!cacheFile.exists()) cacheFile.createNewFile()
            FileOutputStream(cacheFile).use {
                val dataOutputStream = DataOutputStream(it)
                // Cache format version
                dataOutputStream.writeInt(2)
                // The timestamp comes from the session clock, the same clock that restoreCache
                // compares against.
                dataOutputStream.writeLong(sessionProvider.clock().now())
                dataOutputStream.writeUTF(user.userInfo.userUUID)
                dataOutputStream.writeUTF(user.userInfoHash)
                paymentConfig.write(dataOutputStream)
            }
        } catch (e: IOException) {
            Logger2.getPaymentConfiguration().d("Error while saving cache", e)
        }
    }

    /**
     * Public entry point for events; it behaves the same as action.
     */
    override fun handle(event: Action) = action(event)

    /**
     * Every event, including those from network callbacks and timers, goes through
     * scheduler.dispatch and is then reduced inside state.update, which passes the old and new
     * state to mutate. Code already running inside an update must post its event instead, as
     * fetchConfig does.
     */
    fun action(action: Action) {
        scheduler.dispatch {
            state.update { state ->
                val newState = reduce(state, action)

                Logger2.getPaymentConfiguration().d("State: $state -> $newState. Action: $action")

                newState
            }
        }
    }

    /**
     * Side effects for one transition, run from inside the state update. The four blocks are
     * independent and mostly keyed on entering a state, so staying in a state does not repeat the
     * fetch, the timer or the cache write. The last call lets delegate see every transition.
     */
    internal fun mutate(state: State, newState: State) {
        when (newState) {
            is LoadingState -> if (state is LoadingState) {
                // A LoadingState replaced by another for a changed user refetches; the same user
                // does not start a second request.
                if (state.user.userInfo.userUUID != newState.user.userInfo.userUUID || state.user.userInfoHash != newState.user.userInfoHash) {
                    fetchConfig(newState.user)
                }
            } else {
                // Entering LoadingState from any other state always starts a fetch.
                fetchConfig(newState.user)
            }
            else -> {}
        }
        when (newState) {
            is WaitingForRetryState -> if (state !is WaitingForRetryState) {
                // Scheduled only on entry, so there is one timer per failure. After 10 seconds the
                // RetryEvent carries this user, and reduceRetrying reloads if the UUID still
                // matches.
                scheduler.schedule(
                    tag = "PaymentConfigurationManager::Action::Retry",
                    delay = 10,
                    unit = TimeUnit.SECONDS
                ) { action(Action.RetryEvent(newState.user)) }
            }
            else -> {}
        }
        when (newState) {
            is HasConfigurationState -> if (state !is HasConfigurationState) {
                // The cache is written only on entry into HasConfigurationState. Later in-place
                // edits such as presets or toggles do not rewrite the cache file; they are kept
                // through the preference store below.
                saveCache(newState.user, newState.configuration)
            }
            else -> {}
        }
        // Persists edits made while staying in HasConfigurationState by comparing old and new
        // tipping settings field by field. Nothing is written when the new settings are null.
        when (newState) {
            is HasConfigurationState -> if (state is HasConfigurationState) {
                if (newState.configuration.tippingSettings != null) {
                    if (newState.configuration.tippingSettings?.customTipEnabled != state.configuration.tippingSettings?.customTipEnabled) {
                        preferences.setTippingEnabled(
                            newState.user.userInfo.userUUID,
                            newState.configuration.tippingSettings!!.customTipEnabled
                        )
                    }
                }
                if (newState.configuration.tippingSettings != null) {
                    if (newState.configuration.tippingSettings?.partialRefundsEnabled != state.configuration.tippingSettings?.partialRefundsEnabled) {
                        preferences.setRefundTippingEnabled(
                            newState.user.userInfo.userUUID,
                            newState.configuration.tippingSettings!!.partialRefundsEnabled
                        )
                    }
                }
                if (newState.configuration.tippingSettings != null) {
                    if (state.configuration.tippingSettings?.style?.kind() != newState.configuration.tippingSettings?.style?.kind()) {
                        // Style codes 1, 2 and 3 are the same codes that buildConfig reads back
                        // from the preference store.
                        val style = when (newState.configuration.tippingSettings!!.style) {
                            is AmountTiming.CustomTipSelection -> 1
                            is AmountTiming.TotalAmountGratuity -> 2
                            is AmountTiming.PercentageGratuity -> 3
                        }
                        preferences.setTippingStyle(
                            newState.user.userInfo.userUUID,
                            style
                        )
                    }
                }
                if (newState.configuration.tippingSettings != null) {
                    // Percentages are saved only when both the old and the new style are
                    // percentage based. A switch into percentage style stores just the style code
                    // from the block above.
                    if (state.configuration.tippingSettings?.style is AmountTiming.PercentageGratuity &&
                        newState.configuration.tippingSettings?.style is AmountTiming.PercentageGratuity
                    ) {
                        preferences.setTippingPercentages(
                            newState.user.userInfo.userUUID,
                            (newState.configuration.tippingSettings!!.style as AmountTiming.PercentageGratuity).percentages
                        )
                    }
                }
            }
            else -> {}
        }
        // Called for every transition, including those that keep the same state.
        delegate.trackChanges(state, newState)
    }

    /**
     * Turns the getconfig response into exactly one event per call: ConfigDataEvent on success or
     * RequestFailedEvent on any caught failure. Both carry the user the request was made for.
     */
    class ConfigRequestCallback(
        private val config: UserConfig,
        private val parser: ResponseParser,
        private val preferences: PreferenceStore,
        private val callback: (Action) -> Unit
    ) : ApiClient.UploadCallback {

        override fun onFailure(e: IOException?) {
            Logger2.getPaymentConfiguration().d("Request failed", e)

            callback(Action.RequestFailedEvent(config))
        }

        override fun onSuccess(result: ApiClient.UploadResult) {
            try {
                if (!result.isSuccessful) {
                    Logger2.getPaymentConfiguration().d("App <- Backend http code: " + result.code)

                    callback(Action.RequestFailedEvent(config))
                    return
                }

                val body = result.body
                Logger2.getPaymentConfiguration().d("App <- Backend $body")

                if (body == null) {
                    callback(Action.RequestFailedEvent(config))
                    return
                }

                val response = parser.parse(body)

                // Besides the HTTP status, the parsed body has its own responseCode, and anything
                // other than 200 counts as a failure.
                if (response.responseCode != 200) {
                    callback(Action.RequestFailedEvent(config))

                    if (response.responseCode in 500..599) {
                        result.invalidate()
                    }

                    return
                }

                // The currency comes from the user's data and not from the response, and the
                // gratuities are mapped from the user's transactionConfig.
                val paymentConfig = PaymentConfig(
                    currency = Currency.getInstance(config.userInfo.currency.name),
                    gratuities = mapConfig(config.transactionConfig),
                    offline = response.isAccountTypeSelection,
                    revision = mapLimits(response.installment),
                    tippingSettings = buildConfig(
                        response.gratuity,
                        config.userInfo
                    ),
                )

                callback(Action.ConfigDataEvent(config, paymentConfig))
            } catch (e: IOException) {
                // Only IOException is caught here. The failure is still reported, so the state
                // machine moves to its retry state.
                Logger2.getPaymentConfiguration().d("Response processing failed", e)

                callback(Action.RequestFailedEvent(config))
            }
        }

        /**
         * A response without an installment block yields no revision; otherwise minAmount is
         * converted to Long.
         */
        private fun mapLimits(installment: PaymentResponse.InstallmentConfig?): PaymentConfig.Revision? {
            if (installment == null) {
                return null
            }

            return PaymentConfig.Revision(
                installment.minAmount.toLong(),
                installment.options
            )
        }

        /**
         * Returns null when the response has no gratuity block or when any style name is unknown.
         */
        private fun buildConfig(
            gratuity: PaymentResponse.GratuityInfo?,
            userInfo: UserInfo
        ): PaymentConfig.TippingSettings? {
            if (gratuity == null) return null

            val gratuityType = preferences.getTippingStyle(userInfo.userUUID)

            // The stored preference wins over the server. A stored code of 1, 2 or 3 picks the
            // style; otherwise the first type the server lists is used, and failing that its
            // single type field. Example: stored 0 with types [PERCENTAGE, EXTRA_AMOUNT] picks
            // PERCENTAGE.
            val name = when (gratuityType) {
                1 -> "EXTRA_AMOUNT"
                2 -> "TOTAL_AMOUNT"
                3 -> "PERCENTAGE"
                else -> null
            } ?: gratuity.types.firstOrNull()?.name ?: gratuity.type

            val type = toFeeType(name, userInfo) ?: return null

            // The chosen style is written back, so the next load keeps it even if the server's
            // order changes.
            preferences.setTippingStyle(
                userInfo.userUUID,
                when (type) {
                    is AmountTiming.CustomTipSelection -> 1
                    is AmountTiming.TotalAmountGratuity -> 2
                    is AmountTiming.PercentageGratuity -> 3
                }
            )

            // The return inside map leaves buildConfig and not just the lambda, so one unknown
            // name drops the tipping settings entirely.
            val types = gratuity.types.map { it ->
                toFeeType(it.name, userInfo) ?: return null
            }

            // Example: "30" gives 30, while a missing value or "abc" falls back to 25.
            val maxPercentage = try {
                userInfo.gratuityAmountMaxPercentage?.toInt()
            } catch (e: NumberFormatException) {
                null
            } ?: 25

            val decimal = gratuity.currencyExponent != "02"

            return PaymentConfig.TippingSettings(
                style = type,
                styles = types,
                gratuityEnabled = userInfo.features.contains("GRATUITY"),
                customTipEnabled = preferences.isTippingEnabled(userInfo.userUUID),
                refundTippingEnabled = userInfo.betaFeatures.contains("isRefundTippingEnabled"),
                partialRefundsEnabled = preferences.isRefundTippingEnabled(userInfo.userUUID),
                label = gratuity.minPaVersion,
                version = maxPercentage,
                roundUp = decimal
            )
        }

        /**
         * Unknown names give null. The percentage style is built with the user's stored
         * percentages.
         */
        private fun toFeeType(name: String, user: UserInfo): AmountTiming? {
            return when (name) {
                "EXTRA_AMOUNT" -> AmountTiming.CustomTipSelection
                "TOTAL_AMOUNT" -> AmountTiming.TotalAmountGratuity
                "PERCENTAGE" -> AmountTiming.PercentageGratuity(
                    preferences.getTippingPercentages(
                        user.userUUID
                    )
                )
                else -> {
                    null
                }
            }
        }
    }
}
