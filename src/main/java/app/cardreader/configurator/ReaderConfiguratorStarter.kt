/*
 * Tracks each connected card reader's configuration with a small per-reader state machine and
 * retries it on a timer. ReaderConfiguratorStarter receives connect and disconnect callbacks and
 * keeps one ReaderStateObserver per tag. Each observer turns reader-state events and
 * network-client results into ReaderActions and folds them through applyAction. Its mutate then
 * reacts to each transition by posting or cancelling timers and notifying the listener. An
 * observer is stored before register runs, and stop undoes register when the reader disconnects.
 */
package app.cardreader.configurator

import app.http.Result2
import app.http.NetworkClientFactory
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderState
import card.reader.ReaderStateListener
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import lifecycle.CoroutineScopes
import payment.state.ReaderStateMachine.ReaderState.ConfigurationFailed

class ReaderConfiguratorStarter(
    private val scheduler: NetworkClientFactory,
    private val environment: Dispatcher,
) : ReaderCallback {
    /**
     * Keyed by reader tag; every read and write of the map happens inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    class ReaderStateObserver(
        readerTag: String,
        private val listener: ReaderStateListener,
        private val scheduler: NetworkClientFactory,
        private val environment: Dispatcher,
    ) {

        // Key for every postDelayed and cancel on the shared Dispatcher, so one reader's timers
        // can be cancelled without touching another's.
        private val tag = "ReaderConfiguratorStarter" + readerTag

        private var registration: Job? = null

        private val scope = CoroutineScopes.create("ReaderStateObserver", dispatcher = environment.context())

        // Starts in WaitingState(0); mutate is passed as the callback and receives both the
        // previous and the new state.
        private val stateFlow = MutableValue.create<State>(State.WaitingState(0), ::mutate)

        // attempts travels with the state: a listing raises it by one on Connected to Retrying,
        // detection and disconnect carry it over, and only ResetAction sets it back to zero.
        sealed class State {

            // Every action except ResetAction leaves FailedState unchanged; ResetAction returns to
            // WaitingState(0).
            object FailedState : State()

            class RetryingState(val attempts: Int) : State()

            class WaitingState(val attempts: Int) : State()

            class ConnectedState(val attempts: Int, val model: ReaderModel) : State()
        }

        sealed class ReaderAction {

            object ResetAction : ReaderAction()

            object DisconnectAction : ReaderAction()

            class ModelDetectedAction(val model: ReaderModel) : ReaderAction()

            class ModelsListedAction(val models: List<ReaderModel>) : ReaderAction()
        }

        private val stateCallback = object : Observer<ReaderState> {

            override fun onEvent(state: ReaderState) {
                // A failed configuration reports the card's model as detected, payment activity
                // resets the count, and any other reader state counts as a disconnect.
                when (state) {
                    is ConfigurationFailed -> {
                        reduceState(ReaderAction.ModelDetectedAction(state.card.model))
                    }
                    is ReaderState.Processing,
                    is ReaderState.AmountRequested,
                    -> {
                        reduceState(ReaderAction.ResetAction)
                    }
                    else -> {
                        reduceState(ReaderAction.DisconnectAction)
                    }
                }
            }
        }

        private fun reduceState(action: ReaderAction) = stateFlow.update { applyAction(it, action) }

        // Applies the action now and, for a positive delay, keeps re-applying it at that interval.
        // The next run is posted first, so an action that leaves Connected cancels it.
        private fun dispatchAfter(readerTag: String,
                                  action: ReaderAction,
                                  delay: Long,
                                  unit: TimeUnit,
        ) {
            if (delay > 0)
                environment.postDelayed(readerTag, delay, unit) {
                    dispatchAfter(readerTag, action, delay, unit)
                }
            reduceState(action)
        }

        // Waits delay once, then hands over to dispatchAfter, which repeats every retryDelay until
        // the tag is cancelled; with 30 and 30 seconds from mutate, the first listing lands 30 s
        // after connecting.
        private fun scheduleRetry(readerTag: String,
                                  action: ReaderAction,
                                  delay: Long,
                                  retryDelay: Long,
                                  unit: TimeUnit,
        ) {
            environment.postDelayed(readerTag, delay, unit) {
                dispatchAfter(readerTag, action, retryDelay, unit)
            }
        }

        // Only Waiting and Retrying become Connected, keeping attempts; a detection while
        // Connected or Failed changes nothing.
        private fun applyModelDetected(
            state: State,
            action: ReaderAction.ModelDetectedAction,
        ): State = when (state) {
            is State.WaitingState -> State.ConnectedState(state.attempts, action.model)
            is State.RetryingState -> State.ConnectedState(state.attempts, action.model)
            else -> state
        }

        // Leaves Connected or Retrying for Waiting without clearing attempts, so a reader that is
        // detected again resumes its count.
        private fun applyDisconnect(
            state: State,
            action: ReaderAction.DisconnectAction,
        ): State = when (state) {
            is State.ConnectedState -> State.WaitingState(
                state.attempts
            )
            is State.RetryingState -> State.WaitingState(
                state.attempts,
            )
            else -> state
        }

        private fun applyReset(
            state: State,
            action: ReaderAction.ResetAction,
        ): State = State.WaitingState(0)

        // Gives up after 10 attempts; otherwise retries while the connected model is among the listed ones.
        private fun applyModelsListed(
            state: State,
            action: ReaderAction.ModelsListedAction,
        ): State = when (state) {
            is State.ConnectedState -> when {
                // Trace: Connected(10) plus a listing gives FailedState; Connected(3) whose model
                // is listed gives Retrying(4).
                state.attempts >= 10 -> State.FailedState
                state.attempts < 10 && action.models.contains(state.model) -> State.RetryingState(state.attempts + 1)
                else -> state
            }
            else -> state
        }

        fun applyAction(state: State, action: ReaderAction): State {
            return when (action) {
                is ReaderAction.ResetAction -> applyReset(state, action)
                is ReaderAction.DisconnectAction -> applyDisconnect(state, action)
                is ReaderAction.ModelDetectedAction -> applyModelDetected(state, action)
                is ReaderAction.ModelsListedAction -> applyModelsListed(state, action)
            }
        }

        // Entering Connected starts the retry timer. Leaving Connected for Waiting, Retrying or
        // Failed cancels every task posted under tag, including the re-posted periodic run. Each
        // entry into Retrying sends NotConfigured once.
        internal fun mutate(
            previousState: State,
            state: State,
        ) {
            val wasConnected = previousState is State.ConnectedState
            if (!wasConnected && state is State.ConnectedState) {
                scheduleRetry(tag, ReaderAction.ModelsListedAction(ReaderModel.values().toList()), 30, 30, TimeUnit.SECONDS)
            }

            if (wasConnected && state !is State.ConnectedState) {
                environment.cancel(tag)
            }

            if (previousState !is State.RetryingState && state is State.RetryingState) {
                listener.onEvent(ConfigurationEvent.NotConfigured)
            }
        }

        // Subscribes to the listener's reader state on environment and replaces any earlier
        // collection job, so a second call still leaves one collector. Each non-Done result from
        // scheduler.stateFlow is treated as a listing of all models, which moves a Connected
        // reader to Retrying or Failed.
        fun register() {
            listener.state.addObserverWithContext(stateCallback, environment)
            registration?.cancel()
            registration = scheduler.stateFlow()
                .onEach { completed ->
                    if (completed !is Result2.Done) {
                        reduceState(ReaderAction.ModelsListedAction(ReaderModel.values().toList()))
                    }
                }
                .launchIn(scope)
        }

        // Reverses register and cancels any timers still posted under tag.
        fun stop() {
            listener.state.removeObserver(stateCallback)
            registration?.cancel()
            registration = null
            environment.cancel(tag)
        }
    }

    override fun onReaderConnected(
        tag: String,
        model: ReaderModel,
        listener: ReaderStateListener,
    ) {
        // The duplicate check and insert happen under the lock, but register runs outside it;
        // connecting again with a tag that is still stored throws AssertionError instead of
        // replacing the observer.
        val observer = synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            val observer = ReaderStateObserver(tag, listener, scheduler, environment)
            observers[tag] = observer
            observer
        }
        observer.register()
    }

    override fun onReaderDisconnected(tag: String) {
        synchronized(this) {
            // Removal happens under the lock and stop runs outside it; an unknown tag gives null,
            // so nothing is stopped.
            observers.remove(tag)
        }?.stop()
    }
}
