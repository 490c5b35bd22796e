/*
 * Runs the pairing handshake with a card reader as a state machine, and publishes its progress as
 * a BondState. External BondEvents are queued through the dispatcher, and reader state changes
 * come back through eventListener; both become Action2 values. dispatch feeds each Action2 to
 * reduceForState, which picks the next State or throws InvalidTransitionError. mutate then runs
 * the side effects of entering that state: it sends frames to the reader, checks values through
 * `session` and stores the key. Failures found in mutate are posted back as ReaderFailed actions,
 * so the reducer always decides whether the machine moves to Failed.
 */
package payment.state

import app.cardreader.session.IdleState
import app.cardreader.session.ReaderController
import app.cardreader.session.ActiveState
import app.cardreader.session.ClosedState
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import app.update.storage.KeyManager
import card.reader.CardReaderInfo
import card.reader.ReaderState
import card.reader.ReaderStateListener
import cardreader.pairing.ReaderBonder
import cardreader.pairing.ReaderBonder.BondError
import cardreader.pairing.ReaderBonder.BondEvent
import cardreader.pairing.ReaderBonder.BondState

class ReaderBonderV2(
    private val commandSink: ReaderController,
    private val keyStore: KeyManager,
    private val dispatcher: Dispatcher,
    private val deviceAddress: String,
    private val readerProvider: Function0<ReaderStateListener>,
    initialState: State = State.Initial
) : ReaderBonder {
    /**
     * The initializer runs once at construction, so every handshake step on this instance uses the
     * same object: its key, iv, nonce and mac reads, and its setKey and verify calls.
     */
    private val session = keyStore.randomSource
    /**
     * The store starts at initialState and is given ::mutate, whose (old, new) signature lets it
     * run entry side effects for each state change produced by dispatch.
     */
    private val stateStore = MutableValue.create(initialState, ::mutate)
    /**
     * Turns each reader state into an Action2 and dispatches it inline. It is registered with the
     * dispatcher as context, so these dispatches share a queue with postAction. One field holds
     * this one instance, so the removeObserver call in mutate can detach the same listener that
     * was added. DisplayingCheckValue is built from session.blockSize at the moment the listener
     * fires. Waiting, Processing, Approved and Declined are all treated as a lost connection, and
     * Reset as invalid hardware.
     */
    private val eventListener = Observer<ReaderState> { state ->
        when (state) {
            is ReaderStateMachine.ReaderState.Unauthorized -> dispatch(Action2.Connected)
            is ReaderStateMachine.ReaderState.PairingStarted -> dispatch(Action2.PairingStarted(state.challenge))
            is ReaderStateMachine.ReaderState.ConfirmShared -> dispatch(Action2.ConfirmShared(state.sharedData))
            is ReaderStateMachine.ReaderState.NonceShared -> dispatch(Action2.NonceShared(state.nonce))
            is ReaderStateMachine.ReaderState.DisplayingCheckValue -> dispatch(Action2.DisplayingCheckValue(session.blockSize))
            is ReaderStateMachine.ReaderState.CheckValueConfirmed -> dispatch(Action2.CheckValueConfirmed)
            is ReaderStateMachine.ReaderState.CheckValueRejected -> dispatch(Action2.CheckValueRejected)
            is ReaderStateMachine.ReaderState.CheckValueTimeout -> dispatch(Action2.CheckValueTimeout)
            is ReaderStateMachine.ReaderState.PairingFinished -> dispatch(Action2.PairingFinished)
            is ReaderStateMachine.ReaderState.Unknown -> dispatch(Action2.ReaderUnknown)
            is ReaderStateMachine.ReaderState.NotConfigured -> dispatch(Action2.ReaderInfo(state.card))
            is ReaderState.Waiting,
            is ReaderState.Processing,
            is ReaderState.Approved,
            is ReaderState.Declined -> dispatch(Action2.ConnectionLost)
            is ReaderState.Reset -> dispatch(Action2.InvalidHardware)
        }
    }

    /**
     * The public bond state starts at IdleState whatever initialState is, and only mutate changes
     * it.
     */
    override val state: MutableValue<BondState> = MutableValue.create(BondState.IdleState)

    /**
     * External events are not reduced on the caller's thread. They are posted, so each one runs on
     * the dispatcher in order with the reader-driven actions.
     */
    override fun dispatch(event: BondEvent) {
        postAction(Action2.ReaderBonderAction(event))
    }

    /**
     * This overload reduces at once on the current thread. The reducer runs inside
     * stateStore.update, so an InvalidTransitionError propagates out of this call. Being an
     * AssertionError, it is not caught by a catch of Exception.
     */
    fun dispatch(action: Action2) {
        stateStore.update { oldState ->
            val newState = reduceForState(oldState, action)
            // Logs every transition using the toString overrides of State and Action2.
            Logger2.datecsV2Logger.log("State: $oldState -> $newState. Action: $action")
            return@update newState
        }
    }

    /**
     * Used for actions raised while a transition is being handled. Posting queues the action as a
     * later, separate update instead of nesting a dispatch inside the current one.
     */
    private fun postAction(action: Action2) {
        dispatcher.post {
            dispatch(action)
        }
    }

    // Runs the side effects of entering a new state and publishes the mapped bond state.
    private fun mutate(oldState: State, newState: State) {
        // Each block checks `old !is X && new is X`, so a side effect fires only on entry into
        // that state type. The observer is attached before ActiveState is sent, so a reply to that
        // event already has a listener in place.
        if (oldState !is State.Connecting && newState is State.Connecting) {
            newState.reader.state.addObserverWithContext(eventListener, dispatcher)
            newState.reader.onEvent(ActiveState.INSTANCE)
        }
        if (oldState !is State.StartingPairing && newState is State.StartingPairing) {
            // Entering StartingPairing, which happens after Connected, sends the session key to
            // the reader.
            newState.reader.onEvent(PlainData(session.key))
        }
        if (oldState !is State.SharingConfirm && newState is State.SharingConfirm) {
            // The confirmation here is the PairingStarted payload. If verifyMac fails, the posted
            // ReaderFailed(InvalidPublicKey) is reduced next and moves SharingConfirm to Failed,
            // which also closes the reader.
            if (session.verifyMac(newState.confirmation)) {
                newState.reader.onEvent(KeyData(session.iv))
            } else {
                postAction(Action2.ReaderFailed(BondError.InvalidPublicKey))
            }
        }
        if (oldState !is State.SharingNonce && newState is State.SharingNonce) {
            // setKey runs before sessionKey is read, so CipherData carries the value read after
            // the received bytes have been applied.
            session.setKey(newState.nonce)
            newState.reader.onEvent(CipherData(session.sessionKey))
        }
        if (oldState !is State.StartingCodeComparison && newState is State.StartingCodeComparison) {
            // The code is the NonceShared payload. If verify succeeds, ReaderStopped is sent.
            // Otherwise InvalidNonce is posted, which reduceStartingCodeComparison turns into
            // Failed.
            if (session.verify(newState.code)) {
                newState.reader.onEvent(ReaderStopped.INSTANCE)
            } else {
                postAction(Action2.ReaderFailed(BondError.InvalidNonce))
            }
        }
        if (oldState !is State.Finalizing && newState is State.Finalizing) {
            // Entering Finalizing happens only after CheckValueConfirmed, and sends a DataFrame
            // with the flag true and the session mac.
            newState.reader.onEvent(DataFrame(true, session.mac))
        }
        if (oldState !is State.SetEncryption && newState is State.SetEncryption) {
            // The key is stored under deviceAddress before getCipher is called for that same
            // address, so the lookup runs after the write. A null cipher posts NoEncryption, which
            // reduceSetEncryption turns into Failed.
            keyStore.putKey(deviceAddress, session.nonce)
            val cipher = keyStore.getCipher(deviceAddress)
            if (cipher != null) {
                newState.reader.onEvent(ChannelAvailable(cipher))
            } else {
                postAction(Action2.ReaderFailed(BondError.NoEncryption))
            }
        }
        // Entering FetchingInfo sends IdleState to the reader. The handshake then expects
        // NotConfigured, which carries the card info and leads to Done.
        if (oldState !is State.FetchingInfo && newState is State.FetchingInfo) {
            newState.reader.onEvent(IdleState.INSTANCE)
        }

        if (oldState !is State.Done && newState is State.Done) {
            // On reaching Done, the reader, its info and deviceAddress as its name are handed to
            // commandSink to be saved.
            commandSink.dispatch(ReaderController.ReaderEvent.Save(newState.readerName, newState.info, newState.reader))
        }
        // Initial, Done and Failed do not implement HasReader. Leaving any reader-bearing state
        // for one of them detaches the listener. Only a move into Failed also sends ClosedState,
        // so a reader handed over in Done stays open.
        if (oldState is HasReader && newState !is HasReader) {
            oldState.reader.state.removeObserver(eventListener)
            if (newState is State.Failed) {
                oldState.reader.onEvent(ClosedState.INSTANCE)
            }
        }
        // Publishing comes last, after all reader events and posts for this transition have been
        // issued. It runs on every call, even when the mapped BondState is unchanged.
        state.update {
            mapReaderState(newState)
        }
    }

    /**
     * Collapses internal states into the coarser public states. For example, SharingNonce maps to
     * ConnectingState and SetEncryption to FinalizingState. Only ConfirmCode, ConfirmCodeOnReader,
     * Done and Failed expose data.
     */
    private fun mapReaderState(state: State): BondState {
        return when (state) {
            is State.Failed -> BondState.FailedState(state.error)
            is State.Initial -> BondState.IdleState
            is State.Connecting,
            is State.StartingPairing,
            is State.SharingNonce,
            is State.SharingConfirm,
            is State.StartingCodeComparison -> BondState.ConnectingState
            is State.ConfirmCode -> BondState.ConfirmCodeState(state.checkCode)
            is State.ConfirmCodeOnReader -> BondState.ConfirmCodeOnReaderState(state.checkCode)
            is State.Finalizing -> BondState.FinalizingState
            is State.SetEncryption -> BondState.FinalizingState
            is State.FetchingInfo -> BondState.FinalizingState
            is State.Done -> BondState.DoneState(state.readerName, state.info)
        }
    }

    /**
     * Both `when` expressions over the sealed State are exhaustive, so adding a State subclass
     * requires a branch here and in mapReaderState.
     */
    private fun reduceForState(state: State, action: Action2): State {
        return when (state) {
            is State.Failed -> reduceFailed(state, action)
            is State.Done -> reduceDone(state, action)
            is State.Initial -> reduceInitial(state, action)
            is State.StartingPairing -> reduceStartingPairing(state, action)
            is State.Connecting -> reduceConnecting(state, action)
            is State.SharingNonce -> reduceSharingNonce(state, action)
            is State.SharingConfirm -> reduceSharingConfirm(state, action)
            is State.StartingCodeComparison -> reduceStartingCodeComparison(state, action)
            is State.ConfirmCode -> reduceConfirmCode(state, action)
            is State.ConfirmCodeOnReader -> reduceConfirmCodeOnReader(state, action)
            is State.Finalizing -> reduceFinalizing(state, action)
            is State.SetEncryption -> reduceSetEncryption(state, action)
            is State.FetchingInfo -> reduceFetchingInfo(state, action)
        }
    }

    /**
     * Only external events are accepted before a start. Any reader-driven action arriving in
     * Initial throws.
     */
    private fun reduceInitial(state: State.Initial, action: Action2): State {
        if (action !is Action2.ReaderBonderAction) {
            throw InvalidTransitionError(state, action)
        }
        return when (action.readerAction) {
            is BondEvent.StartEvent -> {
                // The provider is invoked once per StartEvent, and the listener it returns is
                // carried through every later reader-bearing state.
                State.Connecting(readerProvider.invoke())
            }
            is BondEvent.StopEvent -> {
                // Stopping from Initial fails with Cancelled. With no reader yet, mutate has
                // nothing to detach or close.
                State.Failed(BondError.Cancelled)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    /**
     * Same pattern for every connected state. StopEvent becomes Cancelled, ConnectionLost becomes
     * TransportError, InvalidHardware stays InvalidHardware, and any action not listed throws.
     */
    private fun reduceConnecting(state: State.Connecting, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.Connected -> {
                // Connected comes from the reader reporting Unauthorized.
                State.StartingPairing(state.reader)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    private fun reduceStartingPairing(state: State.StartingPairing, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.PairingStarted -> {
                // The PairingStarted payload is stored as the SharingConfirm confirmation that
                // mutate checks with verifyMac.
                return State.SharingConfirm(action.startPayload, state.reader)
            }
            is Action2.ReaderFailed -> {
                State.Failed(action.error)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    private fun reduceSharingConfirm(state: State.SharingConfirm, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.ConfirmShared -> {
                // The ConfirmShared payload is stored as the SharingNonce nonce that mutate passes
                // to setKey.
                return State.SharingNonce(action.sharedData, state.reader)
            }
            is Action2.ReaderFailed -> {
                State.Failed(action.error)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    private fun reduceSharingNonce(state: State.SharingNonce, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.NonceShared -> {
                // The NonceShared payload is stored as the StartingCodeComparison code that mutate
                // checks with verify.
                return State.StartingCodeComparison(action.nonce, state.reader)
            }
            is Action2.ReaderFailed -> {
                State.Failed(action.error)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    private fun reduceStartingCodeComparison(state: State.StartingCodeComparison, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.DisplayingCheckValue -> {
                // The check value comes from the action, which eventListener filled from
                // session.blockSize. It is published through ConfirmCodeState.
                return State.ConfirmCode(action.checkValue, state.reader)
            }
            is Action2.ReaderFailed -> {
                State.Failed(action.error)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    /**
     * Waits for the user. A ConfirmCodeEvent moves on and keeps the same check code. Rejection and
     * timeout from the reader each fail with their own error. The accepted actions are StopEvent,
     * ConfirmCodeEvent, CheckValueRejected, CheckValueTimeout, ConnectionLost and InvalidHardware.
     */
    private fun reduceConfirmCode(state: State.ConfirmCode, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    is BondEvent.ConfirmCodeEvent -> {
                        State.ConfirmCodeOnReader(state.checkCode, state.reader)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.CheckValueRejected -> {
                State.Failed(BondError.CodeRejected)
            }
            is Action2.CheckValueTimeout -> {
                State.Failed(BondError.ConfirmCodeTimeout)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    /**
     * Waits for the reader's answer about the code. Only CheckValueConfirmed leads to Finalizing.
     */
    private fun reduceConfirmCodeOnReader(state: State.ConfirmCodeOnReader, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.CheckValueConfirmed -> {
                return State.Finalizing(state.reader)
            }
            is Action2.CheckValueRejected -> {
                State.Failed(BondError.CodeRejected)
            }
            is Action2.CheckValueTimeout -> {
                State.Failed(BondError.ConfirmCodeTimeout)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    private fun reduceFinalizing(state: State.Finalizing, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.PairingFinished -> {
                // PairingFinished moves to SetEncryption, whose entry stores the key and looks up
                // the cipher.
                State.SetEncryption(state.reader)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    /**
     * Besides the reader reporting Unknown, this state accepts ReaderFailed. That covers the
     * NoEncryption failure that mutate posts when no cipher is found.
     */
    private fun reduceSetEncryption(state: State.SetEncryption, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.ReaderUnknown -> {
                State.FetchingInfo(state.reader)
            }
            is Action2.ReaderFailed -> {
                State.Failed(action.error)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    private fun reduceFetchingInfo(state: State.FetchingInfo, action: Action2): State {
        return when (action) {
            is Action2.ReaderBonderAction -> {
                when (action.readerAction) {
                    is BondEvent.StopEvent -> {
                        State.Failed(BondError.Cancelled)
                    }
                    else -> throw InvalidTransitionError(state, action)
                }
            }
            is Action2.ReaderInfo -> {
                // The Done state's readerName is the deviceAddress given at construction, and its
                // info comes from the reader's NotConfigured state.
                State.Done(deviceAddress, state.reader, action.readerInfo)
            }
            is Action2.ConnectionLost -> {
                State.Failed(BondError.TransportError)
            }
            is Action2.InvalidHardware -> {
                State.Failed(BondError.InvalidHardware)
            }
            else -> throw InvalidTransitionError(state, action)
        }
    }

    // Terminal state: every action is ignored.
    private fun reduceDone(state: State.Done, action: Action2): State {
        // Done and Failed return the same instance for every action, so nothing throws once the
        // handshake has ended.
        return state
    }

    // Terminal state: every action is ignored.
    private fun reduceFailed(state: State.Failed, action: Action2): State {
        return state
    }

    /**
     * ReaderBonderAction wraps an external BondEvent. The other actions come from eventListener or
     * are posted by mutate. The toString overrides name only the type for byte-array payloads, so
     * the transition log does not include those bytes.
     */
    sealed class Action2 {
        class ReaderBonderAction(val readerAction: BondEvent) : Action2() {
            override fun toString(): String {
                return "ReaderBonderAction[$readerAction]"
            }
        }
        class ReaderFailed(val error: BondError) : Action2() {
            override fun toString(): String {
                // This returns the error inside the label used in the transition log.
                return "ReaderInfo[$error]"
            }
        }

        object Connected : Action2() {
            override fun toString(): String {
                return "Connected"
            }
        }

        object ConnectionLost : Action2() {
            override fun toString(): String {
                return "ConnectionLost"
            }
        }

        object InvalidHardware : Action2() {
            override fun toString(): String {
                return "InvalidHardware"
            }
        }
        class PairingStarted(val startPayload: ByteArray) : Action2() {
            override fun toString(): String {
                return "PairingStarted"
            }
        }
        class ConfirmShared(val sharedData: ByteArray) : Action2() {
            override fun toString(): String {
                return "ConfirmShared"
            }
        }
        class NonceShared(val nonce: ByteArray) : Action2() {
            override fun toString(): String {
                return "NonceShared"
            }
        }
        class DisplayingCheckValue(val checkValue: Int) : Action2() {
            override fun toString(): String {
                return "DisplayingCheckValue"
            }
        }

        object CheckValueConfirmed : Action2() {
            override fun toString(): String {
                return "CheckValueConfirmed"
            }
        }

        object CheckValueRejected : Action2() {
            override fun toString(): String {
                return "CheckValueRejected"
            }
        }

        object CheckValueTimeout : Action2() {
            override fun toString(): String {
                return "CheckValueTimeout"
            }
        }

        object PairingFinished : Action2() {
            override fun toString(): String {
                return "PairingFinished"
            }
        }

        object ReaderUnknown : Action2() {
            override fun toString(): String {
                return "ReaderUnknown"
            }
        }

        class ReaderInfo(val readerInfo: CardReaderInfo) : Action2() {
            override fun toString(): String {
                return "ReaderInfo[${readerInfo.name}]"
            }
        }
    }

    /**
     * Every state from Connecting to FetchingInfo carries the reader through HasReader, which is
     * how mutate knows to detach the listener when leaving them. Done also holds a reader but is
     * not a HasReader.
     */
    sealed class State {
        object Initial : State() {
            override fun toString(): String {
                return "Initial"
            }
        }
        class Failed(val error: BondError) : State() {
            override fun toString(): String {
                return "Failed($error)"
            }
        }
        class Done(val readerName: String, val reader: ReaderStateListener, val info: CardReaderInfo) : State() {
            override fun toString(): String {
                return "Done($readerName)"
            }
        }

        class Connecting(override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "Connecting"
            }
        }

        class StartingPairing(override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "StartingPairing"
            }
        }

        class SharingConfirm(val confirmation: ByteArray, override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "SharingConfirm"
            }
        }

        class SharingNonce(val nonce: ByteArray, override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "SharingNonce"
            }
        }

        class StartingCodeComparison(val code: ByteArray, override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "StartingCodeComparison"
            }
        }

        class ConfirmCode(val checkCode: Int, override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "ConfirmCode"
            }
        }

        class ConfirmCodeOnReader(val checkCode: Int, override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "ConfirmCodeOnReader"
            }
        }

        class Finalizing(override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "Finalizing"
            }
        }

        class SetEncryption(override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "SetEncryption"
            }
        }

        class FetchingInfo(override val reader: ReaderStateListener) : State(), HasReader {
            override fun toString(): String {
                return "FetchingInfo"
            }
        }
    }

    /**
     * This interface marks states that own an attached reader listener. Being a HasReader or not
     * is what triggers cleanup when the machine leaves the connected states.
     */
    interface HasReader {
        val reader: ReaderStateListener
    }

    /**
     * The message names the action's class and the state's toString, for example "Action class
     * ...$Connected is not supported in state Initial".
     */
    class InvalidTransitionError(state: State, action: Action2): AssertionError("Action ${action::class.java} is not supported in state $state")
}
