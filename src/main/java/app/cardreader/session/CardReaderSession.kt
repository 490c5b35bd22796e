/*
 * Tracks one card reader's ConnectionState with a reducer. Reader state changes reach onEvent with
 * taskScheduler as context, are wrapped as PaymentUpdate and passed to dispatch, which replaces
 * the stored value with the result of reduce; Abort and Resume come in through dispatch too.
 * mutate, registered as the value's callback with previous and current states, either detaches
 * from the reader or schedules a Resume one second later, then forwards the pair to the observer.
 * Handlers pick the next state and may also send actions to the reader, save the card in the store
 * or stamp timing with the SDK clock.
 */
package app.cardreader.session

import app.cardreader.session.CardReader.CardReaderEvent
import app.cardreader.session.CardReader.CardReaderEvent.Abort
import app.cardreader.session.CardReader.CardReaderEvent.PaymentUpdate
import app.cardreader.session.CardReader.CardReaderEvent.Resume
import app.connection.ConnectionState
import app.connection.Timing
import payment.state.ReaderStateMachine.ReaderState.UpdateRebooting
import payment.state.ReaderStateMachine.ReaderState.UpdateBatching
import payment.state.ReaderStateMachine.ReaderState.UpdateFailed
import payment.state.ReaderStateMachine.ReaderState.UpdateReconnecting
import com.torlatro.sdk.feature.cardreader.readers.core.update.DescriptorUpdateResult
import app.observable.MutableValue
import app.observable.Observer
import app.sdk.info.BluetoothConfig
import app.thread.Dispatcher
import app.update.storage.ReaderStore
import card.reader.CardReaderInfo
import card.reader.ReaderMessage
import card.reader.ReaderMessageIds
import card.reader.ReaderState
import card.reader.ReaderState.AmountRequested
import card.reader.ReaderState.CardRequested
import card.reader.ReaderState.Completed
import payment.state.ReaderStateMachine.ReaderState.DeepSleep
import card.reader.ReaderState.Idle
import card.reader.ReaderState.PinRequested
import card.reader.ReaderState.Processing
import card.reader.ReaderState.Ready
import card.reader.ReaderState.Reset
import card.reader.ReaderState.SignatureRequested
import card.reader.ReaderState.TimedOut
import card.reader.ReaderStateListener
import card.reader.Result2
import card.reader.Translations
import card.reader.Translations.TranslationScope
import cardreader.update.StateChangeListener
import com.torlatro.sdk.feature.cardreader.payment.PaymentState
import java.util.concurrent.TimeUnit

internal class CardReaderSession(
    name: String,
    config: CardReaderInfo,
    override val reader: ReaderStateListener,
    private val store: ReaderStore,
    private val resources: Translations,
    private val observer: StateChangeListener,
    private val taskScheduler: Dispatcher
) : CardReader, Observer<ReaderState> {

    /**
     * One task name per session, so the cancel and schedule in mutate always address the same
     * pending retry.
     */
    private val taskName = "reconnect-task-$name"

    /**
     * Starts Disconnected with the given name and config, with mutate passed as the change
     * callback.
     */
    private val stateHolder =
        MutableValue.create<ConnectionState>(
            ConnectionState.Disconnected(
                name,
                config
            ), this::mutate
        )

    init {
        // Subscribing in init means reader states arrive from construction on; mutate is the only
        // place that removes this observer again.
        reader.state.addObserverWithContext(this, taskScheduler)
    }

    override val state: MutableValue<ConnectionState>
        get() = stateHolder

    override fun dispatch(event: CardReaderEvent) {
        // The next state is derived from the stored one, so the order in which events are
        // dispatched decides the result.
        stateHolder.update { reduce(it, event) }
    }

    override fun onEvent(state: ReaderState) {
        dispatch(PaymentUpdate(state))
    }

    /**
     * Only Disconnected results act here: with keepAlive the session stops listening to the
     * reader, and without it a Resume is queued. Example: an Idle update yields a plain
     * Disconnected, so one second later Resume runs and handleResume sends ActiveState to the
     * reader while keeping the state.
     */
    internal fun mutate(previous: ConnectionState, current: ConnectionState) {
        if (current is ConnectionState.Disconnected) {
            if (current.keepAlive) {
                reader.state.removeObserver(this)
            } else {
                // retry the reader one second later
                taskScheduler.cancel(taskName)
                // Because any task under taskName was just cancelled, several plain disconnects
                // within one second leave a single pending Resume.
                taskScheduler.schedule(taskName, 1, TimeUnit.SECONDS) {
                    dispatch(Resume)
                }
            }
        }
        // Runs for every state type, after the retry or detach step.
        observer.onStateChanged(previous, current)
    }

    fun reduce(state: ConnectionState, event: CardReaderEvent): ConnectionState {
        // no transitions out of a permanent disconnect
        if (state is ConnectionState.Disconnected && state.keepAlive) {
            return state
        }
        return when (event) {
            is PaymentUpdate -> applyUpdate(state, event)
            is Abort -> handleAbort(state, event)
            is Resume -> handleResume(state, event)
        }
    }

    private fun applyUpdate(state: ConnectionState, update: PaymentUpdate): ConnectionState {
        val paymentState = update.update
        // Handlers are chosen by reader state type, and unlisted types fall to else and keep the
        // state. Processing and Idle both drop to a plain Disconnected, while DeepSleep and
        // UpdateReconnecting lead to Sleeping.
        return when (paymentState) {
            is Processing,
            is Idle -> startReading(state)
            is DeepSleep, is UpdateReconnecting -> handleReset(state)
            is TimedOut -> handleStop(state)
            is PinRequested -> handleLog(state, paymentState)
            is CardRequested -> handlePayment(state, paymentState)
            is AmountRequested -> handleAccount(state, paymentState)
            is SignatureRequested -> handleDisplay(state, paymentState)
            is Completed -> handleLoginRequired(state, paymentState)
            is UpdateBatching -> handleAmountUpdate(state, paymentState)
            is UpdateFailed -> handleProcessing(state, paymentState)
            is UpdateRebooting -> handleCompletion(state, paymentState)
            is Ready -> handleCardResult(state, paymentState)
            is Reset -> handleCancel(state, paymentState)
            else -> state
        }
    }

    /**
     * Keeps only id and config, so any card, session or timing is dropped.
     */
    private fun startReading(state: ConnectionState): ConnectionState {
        return ConnectionState.Disconnected(state.id, state.config)
    }

    private fun handleAccount(state: ConnectionState, update: AmountRequested): ConnectionState {
        // Exactly one message is sent: a Progress subtype wins over a presented entry method, and
        // otherwise a finished Hello goes out.
        if (update.session.subtype is DescriptorUpdateResult.Progress) {
            val message = resources.translateById(TranslationScope.Account, ReaderMessageIds.hello)
            reader.onEvent(ProcessingAction(message, ReaderMessage.Hello))
        } else if (update.session.entryMethod.isPresented) {
            val message =
                resources.translateById(TranslationScope.Account, ReaderMessageIds.waitingForAmount)
            reader.onEvent(PendingAction(message, ReaderMessage.WaitingForAmount))
        } else {
            val message = resources.translateById(TranslationScope.Account, ReaderMessageIds.hello)
            reader.onEvent(FinishedAction(message, ReaderMessage.Hello))
        }
        // Only a Connected state is accepted, and the message above has already been sent when
        // this throws.
        if (state !is ConnectionState.Connected) throw AssertionError("Should never happen")
        // Only the card changes; session and link carry over.
        return ConnectionState.Connected(state.id, update.card, state.session, state.link)
    }

    private fun handlePayment(state: ConnectionState, update: CardRequested): ConnectionState {
        // From Connected the session and link are kept; from any other state the session starts
        // Absent and timing Paused.
        return when (state) {
            is ConnectionState.Connected -> ConnectionState.Connected(
                state.id,
                update.card,
                state.session,
                state.link
            )
            else -> ConnectionState.Connected(
                state.id,
                update.card,
                Result2.Absent,
                Timing.Paused
            )
        }
    }

    private fun handleCardResult(state: ConnectionState, update: Ready): ConnectionState {
        // CompleteState is sent only when the Ready value is also a PaymentState.Completed.
        if (update is PaymentState.Completed) {
            reader.onEvent(CompleteState.INSTANCE)
        }
        if (state !is ConnectionState.Connected) throw AssertionError("Should never happen")
        // Keeps the link, takes the reader state from the update's session and passes true as the
        // extra flag.
        return ConnectionState.Connected(state.id, update.card, update.session.readerState, state.link, true)
    }

    private fun handleCancel(state: ConnectionState, update: Reset): ConnectionState {
        // Sends ClosedState and ends as Disconnected with its extra flag set to true; handleAbort
        // does the same for an Abort event.
        reader.onEvent(ClosedState.INSTANCE)
        return ConnectionState.Disconnected(state.id, state.config, true)
    }

    private fun handleLog(state: ConnectionState, update: PinRequested): ConnectionState {
        // Saves the card under this reader's id and leaves the state unchanged.
        store.putReader(state.id, update.card)
        return state
    }

    private fun handleDisplay(state: ConnectionState, update: SignatureRequested): ConnectionState {
        if (update.session.entryMethod.isPresented) {
            val message =
                resources.translateById(TranslationScope.Account, ReaderMessageIds.waitingForAmount)
            reader.onEvent(PendingAction(message, ReaderMessage.WaitingForAmount))
        }
        // Any prior state type is accepted here, and the link is replaced by Timing.Running.
        return ConnectionState.Connected(
            state.id,
            update.card,
            update.session.readerState,
            Timing.Running
        )
    }

    private fun handleReset(state: ConnectionState): ConnectionState {
        // Sleeping keeps id and config but drops card and session.
        return ConnectionState.Sleeping(state.id, state.config)
    }

    private fun handleStop(state: ConnectionState): ConnectionState {
        // Notifies the reader with IdleState but keeps the state.
        reader.onEvent(IdleState.INSTANCE)
        return state
    }

    private fun handleProcessing(state: ConnectionState, update: UpdateFailed): ConnectionState {
        // Timing.Sample stores the update's error with the current clock millis.
        return ConnectionState.Connected(
            state.id,
            update.card,
            update.session.readerState,
            Timing.Sample(update.error, BluetoothConfig.clock().nowMillis())
        )
    }

    private fun handleCompletion(state: ConnectionState, update: UpdateRebooting): ConnectionState {
        // Timing.Delay records the clock time at which the reboot update arrived.
        return ConnectionState.Connected(
            state.id,
            update.card,
            update.session.readerState,
            Timing.Delay(BluetoothConfig.clock().nowMillis())
        )
    }

    private fun handleAmountUpdate(state: ConnectionState, update: UpdateBatching): ConnectionState {
        val updateResult = update.session.subtype
        // An interval update must carry its progress; anything else throws.
        if (updateResult !is DescriptorUpdateResult.Progress) throw AssertionError()
        // Timing.Interval pairs the progress value with the current clock time.
        return ConnectionState.Connected(
            state.id,
            update.card,
            update.session.readerState,
            Timing.Interval(updateResult.progress, BluetoothConfig.clock().nowMillis())
        )
    }

    private fun handleLoginRequired(
        state: ConnectionState,
        update: Completed
    ): ConnectionState {
        // The finished Hello message is sent only when the entry method is not presented.
        if (!update.session.entryMethod.isPresented) {
            val message = resources.translateById(TranslationScope.Account, ReaderMessageIds.hello)
            reader.onEvent(FinishedAction(message, ReaderMessage.Hello))
        }
        return ConnectionState.Connected(
            state.id,
            update.card,
            update.session.readerState,
            Timing.Running
        )
    }

    private fun handleAbort(state: ConnectionState, update: Abort): ConnectionState {
        reader.onEvent(ClosedState.INSTANCE)
        return ConnectionState.Disconnected(state.id, state.config, true)
    }

    private fun handleResume(state: ConnectionState, update: Resume): ConnectionState {
        // The state never changes here, so a Disconnected value stays until a later reader update
        // replaces it.
        if (state is ConnectionState.Disconnected) {
            reader.onEvent(ActiveState.INSTANCE)
        }
        return state
    }
}
