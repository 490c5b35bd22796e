/*
 * Keeps the tipping settings screen state as a small state machine driven by the tipping service.
 * Service states reach an observer, which turns them into Intents; dispatch runs each Intent
 * through reduce inside the store's update and logs the transition. mutate is passed to the store
 * when it is created, and it compares a previous and a next state, turning differences between two
 * Available states into service events and analytics. The service is resolved lazily, subscribed
 * to in init and unsubscribed in onCleared.
 */
package terminal.tipping

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import context.factory.Keys.INSTANCE as Injector
import context.factory.KeyTag
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import gratuity.AmountTiming
import livedata.adapt
import app.logging.Logger2 as Logger
import app.observable.MutableValue
import app.observable.Observer
import tipping.TippingService
import tipping.TippingService.State

class TippingSettingsViewModel private constructor(
    private val cardReaderViewModel: Lazy<TippingService>
) : ViewModel() {

    /**
     * A public no-argument constructor lets a default ViewModel factory build this class. The
     * service is looked up through the injector only when the lazy value is first read.
     */
    constructor() : this(
        cardReaderViewModel = lazy { Injector.resolve(KeyTag(TippingService::class.java), null) }
    )

    /**
     * The cast widens the store's type so it can hold any ViewState, not only Loading.
     */
    private val stateStore = MutableValue.create(ViewState.Loading as ViewState, this::mutate)
    private val stateLiveData = stateStore.adapt()

    /**
     * Maps each service state to an Intent. Loading, waiting and retry states send NoOp, which
     * keeps the current state. Offline and no-configuration states send Empty, which moves Loading
     * to Idle.
     */
    private val cardReaderObserver = object : Observer<State> {
        override fun onEvent(state: State) {
            when (state) {
                is State.LoadingState -> dispatch(Intent.NoOp)
                State.OfflineState -> dispatch(Intent.Empty)
                is State.WaitingForNetworkState -> dispatch(Intent.NoOp)
                is State.WaitingForRetryState -> dispatch(Intent.NoOp)
                is State.HasConfigurationState -> {
                    // A configuration without tipping settings is treated like having no
                    // configuration and sends Empty.
                    val settings = state.configuration.tippingSettings
                    dispatch(
                        settings?.let { tipping ->
                            Intent.ConfigUpdated(
                                isTippingEnabled = tipping.customTipEnabled,
                                isTippingAvailable = tipping.gratuityEnabled,
                                isRefundTippingAvailable = tipping.refundTippingEnabled,
                                isRefundTippingEnabled = tipping.partialRefundsEnabled,
                                activeStyle = tipping.style,
                                availableStyles = tipping.styles
                            )
                        } ?: Intent.Empty
                    )
                }
                State.NoConfigurationState -> dispatch(Intent.Empty)
            }
        }
    }

    /**
     * Read-only view of the store for the UI.
     */
    val state: LiveData<ViewState> get() = stateLiveData

    private fun cardReader(): TippingService = cardReaderViewModel.value

    /**
     * Calling cardReader() here forces the lazy lookup while the view model is being constructed.
     */
    init {
        cardReader().state.addObserver(cardReaderObserver)
    }

    /**
     * Removing the observer keeps the service from calling into a cleared view model.
     */
    override fun onCleared() {
        cardReader().state.removeObserver(cardReaderObserver)
        super.onCleared()
    }

    /**
     * reduce runs inside update, so the log line records the state the reducer actually saw.
     */
    fun dispatch(intent: Intent) {
        stateStore.update { state ->
            reduce(state, intent).also { newState ->
                Logger.logger
                    .log("State: $state -> $newState Intent: $intent")
            }
        }
    }

    /**
     * Side effects run only for Available to Available changes and for the first Loading to
     * Available change. Every other transition triggers nothing.
     */
    internal fun mutate(from: ViewState, to: ViewState) {
        if (from is ViewState.Available && to is ViewState.Available) {
            // Check if tipping state changed
            if (from.isTippingEnabled != to.isTippingEnabled) {
                // Enabling sends StartEvent and disabling sends RefreshEvent.
                cardReader()
                    .handle(
                        event = if (to.isTippingEnabled) {
                            TippingService.Event.StartEvent
                        } else {
                            TippingService.Event.RefreshEvent
                        }
                    )
            }
            // A refund tipping change is tracked first and then sent to the service: StopEvent
            // when it is enabled and ResetEvent when it is disabled.
            if (from.isRefundTippingEnabled != to.isRefundTippingEnabled) {
                if (to.isRefundTippingEnabled) {
                    trackTippingEnabled()
                } else {
                    trackTippingDisabled()
                }
                cardReader()
                    .handle(
                        event = if (to.isRefundTippingEnabled) {
                            TippingService.Event.StopEvent
                        } else {
                            TippingService.Event.ResetEvent
                        }
                    )
            }
            // Comparing kind() means swapping for a style of the same kind sends nothing. If the
            // new style is null, no event is sent.
            if (from.activeStyle?.kind() != to.activeStyle?.kind()) {
                to.activeStyle?.let {
                    cardReader()
                        .handle(TippingService.Event.SelectTippingStyleEvent(style = it))
                }
            }
        }
        // reduce never returns Loading from any other state, so this view event fires at most once
        // per view model.
        if (from is ViewState.Loading && to is ViewState.Available) {
            trackViewedSettings(to.isTippingEnabled)
        }
    }

    /**
     * Chooses a reducer by the current state. Each reducer returns either the same instance or a
     * new state.
     */
    fun reduce(state: ViewState, intent: Intent): ViewState =
        when (state) {
            is ViewState.Loading -> state.reduceLoading(intent)
            is ViewState.Idle -> state.reduceIdle(intent)
            is ViewState.Unavailable -> state.reduceUnavailable(intent)
            is ViewState.Available -> state.reduceAvailable(intent)
        }

    /**
     * Once Available, later configuration updates, Refresh, Empty and NoOp leave the state
     * unchanged. Only user intents change it.
     */
    private fun ViewState.Available.reduceAvailable(intent: Intent): ViewState =
        when (intent) {
            is Intent.NoOp,
            is Intent.Empty,
            is Intent.Refresh ->
                this
            is Intent.ConfigUpdated ->
                this
            is Intent.ActiveStyleSelected ->
                copy(
                    activeStyle = availableStyles.firstOrNull<AmountTiming>
                        { style -> style !is AmountTiming.PercentageGratuity }
                )
            // For example, with styles [PercentageGratuity, X], Selected picks X and Deselected
            // picks PercentageGratuity. If no style matches, activeStyle becomes null.
            Intent.ActiveStyleDeselected ->
                copy(
                    activeStyle = availableStyles.firstOrNull<AmountTiming>
                        { style -> style is AmountTiming.PercentageGratuity }
                )
            Intent.TippingDisabled ->
                copy(
                    isTippingEnabled = false
                )
            Intent.TippingEnabled ->
                copy(
                    isTippingEnabled = true
                )
            Intent.RefundTippingDisabled ->
                copy(
                    isRefundTippingEnabled = false
                )
            Intent.RefundTippingEnabled ->
                copy(
                    isRefundTippingEnabled = true
                )
        }

    /**
     * While loading, only Empty and ConfigUpdated move the state. User toggles are ignored until a
     * configuration arrives.
     */
    private fun ViewState.Loading.reduceLoading(intent: Intent): ViewState =
        when (intent) {
            is Intent.NoOp -> this
            is Intent.Empty -> ViewState.Idle
            is Intent.Refresh -> this
            is Intent.ConfigUpdated ->
                if (intent.isTippingAvailable) {
                    // The list of available styles is taken as given, so activeStyle is not
                    // checked to be one of them.
                    ViewState.Available(
                        isTippingEnabled = intent.isTippingEnabled,
                        isRefundTippingEnabled = intent.isRefundTippingEnabled,
                        isRefundTippingAvailable = intent.isRefundTippingAvailable,
                        activeStyle = intent.activeStyle,
                        availableStyles = intent.availableStyles
                    )
                } else {
                    // A configuration with isTippingAvailable false ends in Unavailable.
                    ViewState.Unavailable
                }
            Intent.ActiveStyleSelected -> this
            Intent.ActiveStyleDeselected -> this
            Intent.TippingDisabled -> this
            Intent.TippingEnabled -> this
            Intent.RefundTippingDisabled -> this
            Intent.RefundTippingEnabled -> this
        }

    /**
     * Idle and Unavailable are final: every intent returns the same state.
     */
    private fun ViewState.Idle.reduceIdle(intent: Intent): ViewState = this

    private fun ViewState.Unavailable.reduceUnavailable(intent: Intent): ViewState = this

    /**
     * Both refund tracking methods send RefundTippingActivated and differ only in the enabled
     * flag.
     */
    private fun trackTippingDisabled() {
        CardReaderFeature.container.ui.track(
            Analytics.AnalyticsEvent.RefundTippingActivated(enabled = false)
        )
    }

    private fun trackTippingEnabled() {
        CardReaderFeature.container.ui.track(
            Analytics.AnalyticsEvent.RefundTippingActivated(enabled = true)
        )
    }

    /**
     * Records that the settings were viewed, along with whether tipping was enabled at that
     * moment.
     */
    private fun trackViewedSettings(isTippingEnabled: Boolean) {
        CardReaderFeature.container.ui.track(
            Analytics.AnalyticsEvent.ViewedSettings(isTippingEnabled)
        )
    }

    /**
     * Inputs to reduce. They come either from the service observer (NoOp, Empty, ConfigUpdated) or
     * from callers of dispatch.
     */
    sealed class Intent {
        object NoOp : Intent()
        object Empty : Intent()
        /**
         * Built only by the observer from the service's tipping settings.
         */
        data class ConfigUpdated(
            val isTippingAvailable: Boolean,
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: AmountTiming?,
            val availableStyles: List<AmountTiming>
        ) : Intent()

        object Refresh : Intent()
        object TippingDisabled : Intent()
        object TippingEnabled : Intent()
        object RefundTippingDisabled : Intent()
        object RefundTippingEnabled : Intent()

        /**
         * Both style intents pick a style from availableStyles, sorted by whether it is a
         * PercentageGratuity.
         */
        object ActiveStyleSelected : Intent()
        object ActiveStyleDeselected : Intent()
    }

    /**
     * Loading is the initial state. Idle, Unavailable and Available are reached from it, and only
     * Available changes after that.
     */
    sealed class ViewState {
        object Loading : ViewState()
        object Idle : ViewState()
        object Unavailable : ViewState()
        /**
         * A data class, so copy in the reducer yields a new instance that mutate can compare field
         * by field with the previous one.
         */
        data class Available(
            val isTippingEnabled: Boolean,
            val isRefundTippingEnabled: Boolean,
            val isRefundTippingAvailable: Boolean,
            val activeStyle: AmountTiming?,
            val availableStyles: List<AmountTiming>
        ) : ViewState()
    }
}
