/*
 * Runs the card reader as a small state machine over Idle, Scanning and Paused, fed by start and
 * stop requests and by update events. requestStart and requestStop post actions to the dispatcher,
 * onEvent turns update states into actions, and applyAction stores what reduce returns for the
 * current state. mutate, given to the state holder, compares the old and new state and starts or
 * stops the navigation, the reader controller, the update observer and the heartbeat only when the
 * Running boundary is crossed. Scanning and Paused are both Running, so an update pause keeps the
 * services up.
 */
package cardreader.feature

import analytics.Analytics
import app.cardpayment2.PaymentFlow
import app.cardreader.session.ReaderController
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.session.ScreenState
import app.sdk.info.AppInfo
import app.thread.Dispatcher
import bluetooth.DeviceController
import card.reader.Translations
import cardreader.pairing.ReaderSessionModule
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundStore
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateController
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.core.os.LocationInfo

class CardReaderFeatureImpl(
    override val host: Translations,
    override val navigation: DeviceController,
    private val paymentSession: TransactionsManagerApi,
    private val readerSettings: ScreenState,
    override val terminal: ReaderSessionModule,
    override val refunds: RefundStore,
    private val uiFeature: Analytics,
    private val stateSource: ReaderController,
    private val updateManager: UpdateController,
    private val heartbeat: LocationInfo,
    private val dispatcher: Dispatcher,
    private val config: AppInfo
) : CardReaderFeature,
    Observer<UpdateController.UpdateState>,
    CardReaderFeatureApi {

    /**
     * Inputs to reduce: UpdateAvailable and UpdateCompleted come from onEvent, and StartRequest
     * and StopRequest come from requestStart and requestStop.
     */
    sealed class ReaderAction {
        object UpdateAvailable : ReaderAction()

        object UpdateCompleted : ReaderAction()

        object StopRequest : ReaderAction()

        object StartRequest : ReaderAction()
    }

    /**
     * Paused.enabled is true when a stop was requested during the pause, so a completed update
     * ends in Idle rather than Scanning.
     */
    sealed class State {
        object Idle : State()
        class Paused(val enabled: Boolean) : State(), Running
        object Scanning : State(), Running
    }

    // Marks states in which the reader services are active.
    interface Running

    /**
     * Begins Idle, so no services run until the first StartRequest.
     */
    private val stateHolder = MutableValue.create<State>(State.Idle, ::mutate)
    private val snapshot: PaymentFlow = stateSource.settings
    private val label: String = config.label
    private val timeout: Int = config.timeout
    private val stateFlow: Observable<ReaderController.ReaderState> = stateSource.state

    override val ui get() = uiFeature

    override val payment get() = paymentSession

    /**
     * Update events arrive only while the observer is registered, which mutate does on entering a
     * Running state; other update states are ignored.
     */
    override fun onEvent(event: UpdateController.UpdateState) {
        when (event) {
            is UpdateController.UpdateState.Notify -> applyAction(ReaderAction.UpdateAvailable)
            is UpdateController.UpdateState.Idle -> applyAction(ReaderAction.UpdateCompleted)
            else -> Unit
        }
    }

    /**
     * Reads the current state, reduces it with the action and stores the result.
     */
    private fun applyAction(action: ReaderAction) = stateHolder.update { reduce(it, action) }

    // Starts the reader services when a running state is entered and stops them when it is left.
    private fun mutate(old: State, new: State) {
        // Scanning to Paused(false) changes state but stays Running, so neither branch below
        // fires.
        val wasRunning = old is Running
        if (!wasRunning && new is Running) {
            navigation.start()
            stateSource.dispatch(ReaderController.ReaderEvent.Start)
            // The observer is registered with the dispatcher, the same one requestStart and
            // requestStop post to.
            updateManager.state.addObserverWithContext(this, dispatcher)
            heartbeat.start()
        }
        // Leaving Running undoes the start steps in the same order.
        if (wasRunning && new !is Running) {
            navigation.stop()
            stateSource.dispatch(ReaderController.ReaderEvent.Stop)
            updateManager.state.removeObserver(this)
            heartbeat.stop()
        }
    }

    /**
     * An update pauses scanning with enabled false, keeping the services running.
     */
    private fun reduceScanning(state: State.Scanning, action: ReaderAction): State = when (action) {
        is ReaderAction.StopRequest -> State.Idle
        is ReaderAction.StartRequest -> state
        is ReaderAction.UpdateAvailable -> State.Paused(false)
        is ReaderAction.UpdateCompleted -> state
    }

    /**
     * Only StartRequest leaves Idle; every other action keeps it.
     */
    private fun reduceIdle(state: State.Idle, action: ReaderAction): State = when (action) {
        is ReaderAction.StopRequest -> state
        is ReaderAction.StartRequest -> State.Scanning
        is ReaderAction.UpdateAvailable -> state
        is ReaderAction.UpdateCompleted -> state
    }

    /**
     * Example: Scanning with UpdateAvailable gives Paused(false), StopRequest gives Paused(true),
     * and UpdateCompleted then gives Idle, so the services stop only once the update finishes; a
     * StartRequest at Paused(true) returns to Paused(false).
     */
    private fun reducePaused(state: State.Paused, action: ReaderAction): State = when (action) {
        is ReaderAction.StopRequest -> if (state.enabled) state else State.Paused(true)
        is ReaderAction.StartRequest -> if (state.enabled) State.Paused(false) else state
        is ReaderAction.UpdateAvailable -> state
        is ReaderAction.UpdateCompleted -> if (state.enabled) State.Idle else State.Scanning
    }

    /**
     * Pure function of state and action with no side effects; the service changes happen in
     * mutate.
     */
    fun reduce(state: State, action: ReaderAction): State = when (state) {
        is State.Scanning -> reduceScanning(state, action)
        is State.Idle -> reduceIdle(state, action)
        is State.Paused -> reducePaused(state, action)
    }

    /**
     * Posted rather than applied directly, so the reduce runs on the dispatcher in posting order.
     */
    fun requestStop() {
        dispatcher.post { applyAction(ReaderAction.StopRequest) }
    }

    fun requestStart() {
        dispatcher.post { applyAction(ReaderAction.StartRequest) }
    }

    companion object
}
