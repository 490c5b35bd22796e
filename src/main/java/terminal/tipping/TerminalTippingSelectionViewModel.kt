/*
 * Turns the tipping service's state into a screen state machine. An observer registered in init
 * maps each service state to an intent. dispatch runs that intent through reduce inside the state
 * store. The mutate hook given to the store sends events back to the service and records analytics
 * when the state changes in certain ways. The state is exposed as LiveData, and the observer is
 * removed in onCleared.
 */
package terminal.tipping

import analytics.Analytics
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import app.observable.MutableValue
import app.observable.Observer
import livedata.StateLiveDataAdapter
import app.logging.Logger2
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import context.factory.KeyTag
import context.factory.Keys
import gratuity.AmountTiming
import gratuity.AmountTiming.PercentageGratuity
import terminal.tipping.TerminalTippingSelectionViewModel.Intent.ConfigUpdated
import terminal.tipping.TerminalTippingSelectionViewModel.Intent.Disable
import terminal.tipping.TerminalTippingSelectionViewModel.Intent.Enable
import terminal.tipping.TerminalTippingSelectionViewModel.Intent.Reset
import terminal.tipping.TerminalTippingSelectionViewModel.Intent.SelectDefaultStyle
import terminal.tipping.TerminalTippingSelectionViewModel.Intent.SelectStyle
import terminal.tipping.TerminalTippingSelectionViewModel.State.Initial
import terminal.tipping.TerminalTippingSelectionViewModel.State.TippingDisabled
import terminal.tipping.TerminalTippingSelectionViewModel.State.TippingEnabled
import terminal.tipping.TerminalTippingSelectionViewModel.State.Unavailable
import tipping.TippingService
import tipping.TippingService.Event
import java.util.Currency

/**
 * The service comes from the lazy on first access to settings, which already happens in init.
 */
class TerminalTippingSelectionViewModel private constructor(settingsLazy: Lazy<TippingService>) : ViewModel() {

  /**
   * Looks the tipping service up in the Keys registry by its class tag.
   */
  constructor() : this(lazy { Keys.INSTANCE.resolve(KeyTag(TippingService::class.java), null) })

  private val settings by settingsLazy

  /**
   * The store starts at Initial and is given mutate as its hook, which receives the previous and
   * next state.
   */
  private val stateStore = MutableValue.create<State>(State.Initial, ::mutate)
  val state: LiveData<State> = StateLiveDataAdapter.toLiveData(stateStore)

  private val stateObserver = object : Observer<TippingService.State> {
    override fun onEvent(serviceState: TippingService.State) { when {
      // Missing tipping settings are handled like a missing configuration and reset the screen.
      serviceState is TippingService.State.HasConfigurationState -> serviceState.configuration.tippingSettings.let {
        if (it == null)
          dispatch(Intent.Reset)
        else
          dispatch(
            Intent.ConfigUpdated(
              isAvailable = it.gratuityEnabled,
              isEnabled = it.customTipEnabled,
              selectedStyle = it.style,
              availableStyles = it.styles,
              currency = serviceState.configuration.currency,
              maxPercentage = it.version
            )
          )
      }
      serviceState is TippingService.State.NoConfigurationState -> dispatch(Intent.Reset)
      // Offline and missing configuration both reset. Any other service state dispatches Failed,
      // which no reducer matches, so the current state is kept.
      serviceState is TippingService.State.OfflineState -> dispatch(Intent.Reset)
      else -> dispatch(Intent.Failed)
    } }
  }

  init {
    settings.state.addObserver(stateObserver)
  }

  override fun onCleared() {
    settings.state.removeObserver(stateObserver)
    super.onCleared()
  }

  private fun trackTippingEnabled(enabled: Boolean) {
    CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ViewedSettings(enabled))
  }

  /**
   * The new state is computed from the store's current state and logged with the old state and the
   * intent.
   */
  fun dispatch(intent: Intent) = stateStore.update { state ->
    this.reduce(state, intent)
      .also { newState -> Logger2.getLogger().d("State: $state -> $newState Intent: $intent") }
  }

  /**
   * Three separate checks. Within TippingEnabled, a change in the style's kind sends a style
   * event. Going from Disabled to Enabled sends StartEvent, and going from Enabled to Disabled
   * sends RefreshEvent. Analytics are tracked only when leaving Initial for a tippable state, not
   * when leaving Unavailable.
   */
  internal fun mutate(previous: State, next: State) {
    if (previous is State.TippingEnabled && next is State.TippingEnabled &&
      previous.selectedStyle.kind() != next.selectedStyle.kind()
    ) settings.handle(Event.SelectTippingStyleEvent(next.selectedStyle))
    if (previous is State.Tippable && next is State.Tippable && previous::class != next::class)
      settings.handle(if (next is State.TippingEnabled) Event.StartEvent else Event.RefreshEvent)
    if (previous is Initial && next is State.Tippable)
      trackTippingEnabled(next is State.TippingEnabled)
  }

  fun reduce(state: State, intent: Intent): State = when (state) {
    is State.Initial -> reduceInitial(state, intent)
    is State.Unavailable -> reduceUnavailable(state, intent)
    is State.TippingDisabled -> reduceTippingDisabled(state, intent)
    is State.TippingEnabled -> reduceTippingEnabled(state, intent)
  }

  /**
   * An unavailable config gives Unavailable whatever isEnabled says.
   */
  private fun Intent.ConfigUpdated.toViewState() = when {
    !isAvailable -> Unavailable
    isEnabled -> TippingEnabled(availableStyles, selectedStyle, currency, maxPercentage)
    else -> TippingDisabled(availableStyles, selectedStyle, currency, maxPercentage)
  }

  /**
   * Reset from Initial moves to Unavailable, and every other non-config intent leaves the state
   * unchanged.
   */
  private fun reduceInitial(state: State.Initial, intent: Intent) = when (intent) {
    is Intent.ConfigUpdated -> intent.toViewState()
    Reset -> Unavailable
    else -> state
  }

  /**
   * ConfigUpdated replaces only availableStyles, so the selected style, currency and maxPercentage
   * stay as they were, and the state stays Disabled.
   */
  private fun reduceTippingDisabled(
    state: TippingDisabled,
    intent: Intent
  ): State = when (intent) {
    Enable -> TippingEnabled(
      state.availableStyles,
      state.selectedStyle,
      state.currency,
      state.maxPercentage
    )
    is ConfigUpdated -> state.copy(availableStyles = intent.availableStyles)
    else -> state
  }

  private fun reduceTippingEnabled(
    state: TippingEnabled,
    intent: Intent
  ): State = when (intent) {
    Disable -> TippingDisabled(
      state.availableStyles,
      state.selectedStyle,
      state.currency,
      state.maxPercentage
    )
    is ConfigUpdated -> state.copy(availableStyles = intent.availableStyles)
    // Picks the first style that is not a percentage. For example, [Percentage, X] selects X, and
    // a list with only percentages gives Unavailable.
    SelectDefaultStyle -> state.availableStyles.filter { it !is PercentageGratuity }.firstOrNull()
      ?.let { state.copy(selectedStyle = it) } ?: Unavailable
    // Picks the first percentage style, or falls back to Unavailable if there is none.
    SelectStyle -> state.availableStyles.filterIsInstance<PercentageGratuity>().firstOrNull()
      ?.let { state.copy(selectedStyle = it) } ?: Unavailable
    else -> state
  }

  /**
   * Only a config update leaves Unavailable; Reset keeps the state as it is.
   */
  private fun reduceUnavailable(
    state: Unavailable,
    intent: Intent
  ): State = when (intent) {
    is ConfigUpdated -> intent.toViewState()
    else -> state
  }

  sealed class State {
    /**
     * Tippable marks the two states that carry style data, and mutate compares their classes.
     */
    fun isTippable() = this is Tippable
    interface Tippable

    object Initial : State()

    object Unavailable : State()

    data class TippingDisabled(
      val availableStyles: List<AmountTiming>,
      val selectedStyle: AmountTiming,
      val currency: Currency,
      val maxPercentage: Int
    ) : State(), Tippable

    data class TippingEnabled(
      val availableStyles: List<AmountTiming>,
      val selectedStyle: AmountTiming,
      val currency: Currency,
      val maxPercentage: Int
    ) : State(), Tippable
  }

  sealed class Intent {
    object Enable : Intent()
    object Disable : Intent()

    object Reset : Intent()
    object Failed : Intent()

    object SelectDefaultStyle : Intent()
    object SelectStyle : Intent()

    /**
     * Built by the service observer from the configuration's tipping settings and currency.
     */
    data class ConfigUpdated(
      val isAvailable: Boolean,
      val isEnabled: Boolean,
      val selectedStyle: AmountTiming,
      val availableStyles: List<AmountTiming>,
      val currency: Currency,
      val maxPercentage: Int
    ) : Intent()
  }
}
