/*
 * Pairs a card reader over a Bluetooth socket as a reducer-driven state machine. Outside
 * BondEvents, the bonding thread and the reader's state observer all feed Actions into reduce,
 * which picks the next State. mutate then runs the entry and exit effects of that change and
 * republishes a coarser BondState. The normal path is Initial, Bonding, Connecting, FetchingInfo
 * and Done; a stop event or a failure leads to Failed, and Done and Failed ignore every later
 * action.
 */
package payment.state

import bluetooth.BluetoothSocket2
import bluetooth.ChunkedWriteOperation
import bluetooth.DeviceController
import card.reader.CardReaderInfo
import card.reader.ReaderState as CardReaderState
import card.reader.ReaderStateListener
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import cardreader.pairing.ReaderBonder
import app.cardreader.session.ActiveState
import app.cardreader.session.IdleState
import app.cardreader.session.ReaderController
import app.cardreader.session.ReaderController.ReaderEvent
import app.cardreader.session.readersCache
import app.thread.Dispatcher
import app.thread.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * Takes the dispatcher, thread factory and starting State as arguments; the secondary constructor
 * fills them with the shared readers dispatcher, the ThreadFactory companion and an Initial state.
 */
class ReaderBonderV1(
        private val bonder: DeviceController,
        private val commandSink: ReaderController,
        private val dispatcher: Dispatcher,
        initial: ReaderBonderV1.State,
        private val executor: ThreadFactory
) : ReaderBonder {
    /**
     * Outside events are posted to the dispatcher rather than reduced on the caller's thread.
     */
    override fun dispatch(event: ReaderBonder.BondEvent) = postAction(Action.ReaderAction(event))

    /**
     * Only mutate writes this, through toReaderState, so it starts as IdleState to match Initial.
     */
    override val state = MutableValue.create<ReaderBonder.BondState>(ReaderBonder.BondState.IdleState)

    constructor(
            bonder: DeviceController, socket: BluetoothSocket2, label: String,
            commandSink: ReaderController
    ) : this(
            bonder, commandSink, Dispatcher.readersCache,
            State.Initial(socket, label), ThreadFactory.Companion
    )

    /**
     * Turns reader states into Actions: Unknown counts as connected, NotConfigured carries the
     * reader info, and Disconnected and Invalid mean the connection failed; any other state is
     * ignored.
     */
    private val readerListener = object : Observer<CardReaderState> {
        override fun onEvent(value: CardReaderState) {
            when (value) {
                is ReaderStateMachine.ReaderState.Unknown -> dispatchAction(Action.Connected)
                is ReaderStateMachine.ReaderState.NotConfigured -> dispatchAction(
                        Action.ReaderInfoAction(
                                value.card
                        )
                )
                is ReaderStateMachine.ReaderState.Disconnected,
                is ReaderStateMachine.ReaderState.Invalid -> dispatchAction(Action.ConnectionFailed)
            }
        }
    }

    /**
     * Holds the current State, with mutate registered to receive the old and new value of each
     * transition.
     */
    private val stateHolder = MutableValue.create(initial, ::mutate)

    private fun postAction(action: Action) = dispatcher.post { dispatchAction(action) }

    /**
     * Runs on its own thread started by mutate, because connect blocks for up to 15 seconds; the
     * result is fed back as an Action from that thread.
     */
    private fun bondReader(socket: BluetoothSocket2) {
        val bondResult = bonder.connect(socket, 15, TimeUnit.SECONDS)

        dispatchAction(Action.BondingResultAction(bondResult))
    }

    /**
     * Unlike postAction, this reduces on the calling thread and logs each transition with the
     * action that caused it.
     */
    private fun dispatchAction(action: Action) = stateHolder.update { oldState ->
        reduce(oldState, action).also { newState ->
            Logger2.datecsV1Logger.log("State: $oldState -> $newState. Action: $action")
        }
    }

    // Runs the side effects of entering or leaving a state.
    internal fun mutate(oldState: State, newState: State) {
        newState.run {
            // Each check fires only on entry, because it needs the old state to be of another
            // type, so the same Done or Failed instance returned again triggers nothing.
            if (oldState !is State.Bonding && this is State.Bonding)
                executor.newThread("reader-bonder-${device.address}") {
                    bondReader(device)
                }.start()

            if (oldState !is State.Connecting && this is State.Connecting)
                // The listener is attached before the reader is sent ActiveState, so the states
                // the reader reports afterwards reach it.
                reader.state.addObserverWithContext(readerListener, dispatcher)
                        .also {
                            reader.onEvent(ActiveState.INSTANCE)
                        }

            if (oldState !is State.FetchingInfo && this is State.FetchingInfo)
                reader.onEvent(IdleState.INSTANCE)

            if (oldState !is State.Done && this is State.Done)
                commandSink.dispatch(ReaderEvent.Save(address, readerInfo, cardData))

            // Connecting to FetchingInfo keeps the listener, since both hold the reader; it is
            // removed only on the move to Done or Failed.
            if (oldState is ReaderHolder && this !is ReaderHolder)
                oldState.reader.state.removeObserver(readerListener)

            // Inside run, state resolves to this bonder's published BondState, because State has
            // no member of that name.
            state.update { toReaderState(newState) }
        }
    }

    /**
     * One reducer per State; each throws UnsupportedTransitionError for any action it does not
     * expect.
     */
    fun reduce(state: State, action: Action) = when (state) {
        is State.Initial -> reduceInitial(state, action)
        is State.Bonding -> reduceBonding(state, action)
        is State.Connecting -> reduceConnecting(state, action)
        is State.FetchingInfo -> reduceFetchingInfo(state, action)
        is State.Failed -> reduceFailed(state, action)
        is State.Done -> reduceDone(state, action)
    }

    private fun reduceInitial(state: State.Initial, action: Action): State = when (action) {
        is Action.ReaderAction -> when (action.readerAction) {
            is ReaderBonder.BondEvent.StartEvent -> State.Bonding(state.device, state.label)
            is ReaderBonder.BondEvent.StopEvent -> State.Failed(ReaderBonder.BondError.Cancelled)
            else -> throw UnsupportedTransitionError(state, action)
        }
        else -> throw UnsupportedTransitionError(state, action)
    }

    /**
     * A StopEvent moves to Failed while the bonding thread keeps running; its later
     * BondingResultAction then reaches reduceFailed and is dropped.
     */
    private fun reduceBonding(state: State.Bonding, action: Action): State = when (action) {
        is Action.ReaderAction -> when (action.readerAction) {
            is ReaderBonder.BondEvent.StopEvent -> State.Failed(ReaderBonder.BondError.Cancelled)
            else -> throw UnsupportedTransitionError(state, action)
        }
        is Action.BondingResultAction -> when (action.bondingResult) {
            // Only the Failed result aborts; any other ChunkedWriteOperation value counts as
            // bonded and builds a reader state machine from this socket and label.
            ChunkedWriteOperation.Failed -> State.Failed(ReaderBonder.BondError.Failed)
            else -> State.Connecting(
                    state.device.address, PaymentStateMachine(state.device, state.label)
            )
        }
        else -> throw UnsupportedTransitionError(state, action)
    }

    private fun reduceConnecting(state: State.Connecting, action: Action): State = when (action) {
        is Action.ReaderAction -> when (action.readerAction) {
            is ReaderBonder.BondEvent.StopEvent -> State.Failed(ReaderBonder.BondError.Cancelled)
            else -> throw UnsupportedTransitionError(state, action)
        }
        is Action.Connected -> State.FetchingInfo(state.address, state.reader)
        is Action.ConnectionFailed -> State.Failed(ReaderBonder.BondError.TransportError)
        else -> throw UnsupportedTransitionError(state, action)
    }

    /**
     * Done takes the reader into its cardData slot, and mutate later saves it with the info that
     * NotConfigured reported.
     */
    private fun reduceFetchingInfo(state: State.FetchingInfo, action: Action): State =
            when (action) {
                is Action.ReaderAction -> when (action.readerAction) {
                    is ReaderBonder.BondEvent.StopEvent ->
                        State.Failed(ReaderBonder.BondError.Cancelled)

                    else -> throw UnsupportedTransitionError(state, action)
                }
                is Action.ReaderInfoAction ->
                    State.Done(state.address, state.reader, action.readerInfo)
                is Action.ConnectionFailed -> State.Failed(ReaderBonder.BondError.TransportError)
                else -> throw UnsupportedTransitionError(state, action)
            }

    /**
     * Done and Failed return themselves for any action, so late results and repeated stop events
     * are ignored rather than thrown.
     */
    private fun reduceFailed(state: State.Failed, action: Action) = state

    private fun reduceDone(state: State.Done, action: Action) = state

    /**
     * Bonding, Connecting and FetchingInfo all report ConnectingState; callers see an address and
     * reader info only once Done is reached.
     */
    private fun toReaderState(state: State): ReaderBonder.BondState = when (state) {
        is State.Initial -> ReaderBonder.BondState.IdleState
        is State.Bonding,
        is State.Connecting,
        is State.FetchingInfo -> ReaderBonder.BondState.ConnectingState
        is State.Failed -> ReaderBonder.BondState.FailedState(state.reason)
        is State.Done ->
            ReaderBonder.BondState.DoneState(state.address, state.readerInfo)
    }

    sealed class State {
        /**
         * These toString overrides print only the address or reason, which keeps the socket, label
         * and reader out of the transition log.
         */
        class Initial(val device: BluetoothSocket2, val label: String) : State() {
            override fun toString() = "Initial(${device.address})"
        }

        class Bonding(val device: BluetoothSocket2, val label: String) : State() {
            override fun toString() = "Bonding(${device.address})"
        }

        class Connecting(
                val address: String,
                override val reader: ReaderStateMachine
        ) : State(), ReaderHolder {
            override fun toString() = "Connecting($address)"
        }

        class FetchingInfo(
                val address: String,
                override val reader: ReaderStateMachine
        ) : State(), ReaderHolder {
            override fun toString() = "FetchingInfo($address)"
        }

        class Done(
                val address: String,
                val cardData: ReaderStateListener,
                val readerInfo: CardReaderInfo
        ) : State() {
            override fun toString() = "Done($address)"
        }

        class Failed(val reason: ReaderBonder.BondError) : State() {
            override fun toString() = "Failed($reason)"
        }
    }

    /**
     * Marks the states that own a reader, so mutate knows when to detach readerListener.
     */
    interface ReaderHolder {
        val reader: ReaderStateMachine
    }

    /**
     * ReaderAction wraps outside events, BondingResultAction comes from bondReader, and Connected,
     * ConnectionFailed and ReaderInfoAction come from readerListener.
     */
    sealed class Action {
        class ReaderAction(val readerAction: ReaderBonder.BondEvent) : Action() {
            override fun toString() = "ReaderAction[$readerAction]"
        }

        class BondingResultAction(val bondingResult: ChunkedWriteOperation) : Action() {
            override fun toString() = "BondingResult[$bondingResult]"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        object ConnectionFailed : Action() {
            override fun toString() = "ConnectionFailed"
        }

        class ReaderInfoAction(val readerInfo: CardReaderInfo) : Action() {
            override fun toString() = "ReaderInfo[${readerInfo.name}]"
        }
    }

    /**
     * An AssertionError thrown out of reduce to whichever thread dispatched the action, naming
     * both the action and the state.
     */
    private class UnsupportedTransitionError(state: State, action: Action) : AssertionError(
            "Action $action is not supported in state $state"
    )
}
