/*
 * Tracks the known card readers as a state machine. The public dispatch posts an action to the
 * dispatcher, apply runs transition inside state.update, and transition hands the action to one
 * reducer per state, which returns the next state. The mutate hook, passed to MutableValue.create,
 * compares the old and new state. From that it adds or removes the two observers and sends a
 * Forget event to the session controller. The observer callbacks turn session and connection
 * events into actions, so outside changes come back through the same reducers, and an action a
 * state does not accept throws InvalidActionException.
 */
package cardreader.pairing

import app.cardreader.session.ReaderController

import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import cardreader.pairing.UserConfigController.UserConfigError.Cancelled
import cardreader.pairing.UserConfigController.UserConfigError.NotAuthenticated
import cardreader.pairing.UserConfigController.UserConfigState.BluetoothDisabledUserConfigState
import cardreader.pairing.UserConfigController.UserConfigState.EmptyUserConfigState
import cardreader.pairing.UserConfigController.UserConfigState.FailedState
import cardreader.pairing.UserConfigController.UserConfigState.ForgettingState
import cardreader.pairing.UserConfigController.UserConfigState.InitialUserConfigState
import cardreader.pairing.UserConfigController.UserConfigState.LoadingUserConfigState
import cardreader.pairing.UserConfigController.UserConfigState.ReadersUserConfigState

/**
 * State machine that follows the readers state and keeps the list of known readers.
 */

class ReadersInfoLoaderImpl(
    private val dispatch: Dispatcher,
    private val sessionController: ReaderController,
    private val cardReaderController: card.reader.ReaderController?,
    initialState: UserConfigController.UserConfigState = UserConfigController.UserConfigState.InitialUserConfigState,
) : UserConfigController {

    /**
     * Turns each session ReaderState into a BluetoothStateAction and reduces it at once through
     * apply, without posting. Paused and Loading both map to LoadingBluetoothStateAction, and any
     * other ReaderState subtype falls through the if chain and is ignored.
     */
    private val readerStateObserver = object : Observer<ReaderController.ReaderState> {
        override fun onEvent(readerState: ReaderController.ReaderState) {
            if (readerState is ReaderController.ReaderState.NoUserProfile) {
                apply(
                    UserConfigController.UserConfigAction.BluetoothStateAction.NoUserConfigAction,
                )
            } else if (readerState is ReaderController.ReaderState.Paused) {
                apply(
                    UserConfigController.UserConfigAction.BluetoothStateAction.LoadingBluetoothStateAction,
                )
            } else if (readerState is ReaderController.ReaderState.Loading) {
                apply(
                    UserConfigController.UserConfigAction.BluetoothStateAction.LoadingBluetoothStateAction,
                )
            } else if (readerState is ReaderController.ReaderState.Empty) {
                apply(
                    UserConfigController.UserConfigAction.BluetoothStateAction.EmptyBluetoothStateAction,
                )
            } else if (readerState is ReaderController.ReaderState.HasReaders) {
                // The reader list from HasReaders travels inside the action, so the reducers can
                // build ReadersUserConfigState from it.
                apply(
                    UserConfigController.UserConfigAction.BluetoothStateAction.ReadersBluetoothStateAction(
                        readerState.readers,
                    ),
                )
            }
        }
    }

    /**
     * Turns connection states into Bluetooth actions through the public dispatch, so they are
     * posted and reduced later rather than inside the callback. ConnectionState subtypes other
     * than these two are ignored.
     */
    private val connectionStateObserver =
        object : Observer<card.reader.ReaderController.ConnectionState> {
            override fun onEvent(connectionState: card.reader.ReaderController.ConnectionState) {
                if (connectionState is card.reader.ReaderController.ConnectionState.OfflineState) {
                    dispatch(
                        UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothEnabledAction,
                    )
                } else if (connectionState is card.reader.ReaderController.ConnectionState.OnlineState) {
                    dispatch(
                        UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothDisabledAction,
                    )
                }
            }
        }

    /**
     * Starts at initialState. The ::mutate hook receives the old and new state, so the observer
     * wiring and the Forget event follow the state value.
     */
    override val state = MutableValue.create(initialState, ::mutate)

    /**
     * The action is queued with dispatch.post and reduced only when the dispatcher runs the posted
     * block, so the caller does not wait for the transition.
     */
    override fun dispatch(action: UserConfigController.UserConfigAction) {
        dispatch.post { apply(action) }
    }

    /**
     * Reduces an action immediately and is used both by the session observer and by posted
     * dispatch calls. The old state, new state and action are logged at trace level before update
     * stores the result.
     */
    private fun apply(action: UserConfigController.UserConfigAction) {
        state.update { current ->
            transition(current, action).also { newState ->
                Logger.logger.trace("State: $current -> $newState. Action: $action")
            }
        }
    }

    /**
     * Maps an action performed in a given state to the next state. The result only depends on
     * the state and the action, and it replaces the old value in the state variable.
     *
     * @param state The state which triggered the transition.
     * @param action The action which caused the transition.
     *
     * @return A new state that must enter into the "state" variable.
     */
    private fun transition(
        state: UserConfigController.UserConfigState,
        action: UserConfigController.UserConfigAction,
    ): UserConfigController.UserConfigState =
        when (state) {
            is InitialUserConfigState -> reduceIdle(state, action)
            is BluetoothDisabledUserConfigState -> reduceWaiting(state, action)
            is LoadingUserConfigState -> reduceSearching(state, action)
            is EmptyUserConfigState -> reduceConnecting(state, action)
            is ReadersUserConfigState -> reduceReady(state, action)
            is ForgettingState -> reduceDiscovered(state, action)
            is FailedState -> keepState(state, action)
        }

    /**
     * From the initial state only Start (to Loading) and Stop (to FailedState(Cancelled)) are
     * accepted. For example, a BluetoothEnabledAction that arrives before Start throws
     * InvalidActionException.
     */
    private fun reduceIdle(
        state: InitialUserConfigState,
        action: UserConfigController.UserConfigAction,
    ) = when (action) {
        is UserConfigController.UserConfigAction.StartUserConfigAction -> LoadingUserConfigState
        is UserConfigController.UserConfigAction.StopUserConfigAction -> FailedState(Cancelled)
        else -> throw InvalidActionException(state, action)
    }

    /**
     * Repeated disabled actions keep this same state object. An enabled action moves to Loading,
     * which makes mutate add the session observer again, and any reader-list action throws.
     */
    private fun reduceWaiting(
        state: BluetoothDisabledUserConfigState,
        action: UserConfigController.UserConfigAction,
    ) = when (action) {
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothDisabledAction -> state
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothEnabledAction -> LoadingUserConfigState
        is UserConfigController.UserConfigAction.StopUserConfigAction -> FailedState(Cancelled)
        else -> throw InvalidActionException(state, action)
    }

    /**
     * Loading accepts every Bluetooth state action: Loading and Enabled keep the state, a reader
     * list moves to ReadersUserConfigState, an empty result moves to EmptyUserConfigState, and
     * NoUserConfigAction ends in FailedState(NotAuthenticated). Start or Forget in this state
     * throw.
     */
    private fun reduceSearching(
        state: LoadingUserConfigState,
        action: UserConfigController.UserConfigAction,
    ) = when (action) {
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothEnabledAction -> state
        is UserConfigController.UserConfigAction.BluetoothStateAction.ReadersBluetoothStateAction -> ReadersUserConfigState(
            action.readers,
        )
        is UserConfigController.UserConfigAction.BluetoothStateAction.EmptyBluetoothStateAction -> EmptyUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.LoadingBluetoothStateAction -> state
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothDisabledAction -> BluetoothDisabledUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.NoUserConfigAction -> FailedState(NotAuthenticated)
        is UserConfigController.UserConfigAction.StopUserConfigAction -> FailedState(Cancelled)
        else -> throw InvalidActionException(state, action)
    }

    /**
     * Follows the same table as Loading, except that a Loading action moves back to
     * LoadingUserConfigState and an Empty action keeps this state. Forget is not accepted here and
     * throws.
     */
    private fun reduceConnecting(
        state: EmptyUserConfigState,
        action: UserConfigController.UserConfigAction,
    ) = when (action) {
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothEnabledAction -> state
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothDisabledAction -> BluetoothDisabledUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.ReadersBluetoothStateAction -> ReadersUserConfigState(
            action.readers,
        )
        is UserConfigController.UserConfigAction.BluetoothStateAction.EmptyBluetoothStateAction -> state
        is UserConfigController.UserConfigAction.BluetoothStateAction.LoadingBluetoothStateAction -> LoadingUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.NoUserConfigAction -> FailedState(
            NotAuthenticated,
        )
        is UserConfigController.UserConfigAction.StopUserConfigAction -> FailedState(Cancelled)
        else -> throw InvalidActionException(state, action)
    }

    /**
     * Each new reader list replaces the stored one as a whole, even when it holds the same
     * readers.
     */
    private fun reduceReady(
        state: ReadersUserConfigState,
        action: UserConfigController.UserConfigAction,
    ) = when (action) {
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothEnabledAction -> state
        is UserConfigController.UserConfigAction.BluetoothStateAction.ReadersBluetoothStateAction -> ReadersUserConfigState(
            action.readers,
        )
        is UserConfigController.UserConfigAction.BluetoothStateAction.EmptyBluetoothStateAction -> EmptyUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.LoadingBluetoothStateAction -> LoadingUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothDisabledAction -> BluetoothDisabledUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.NoUserConfigAction -> FailedState(
            NotAuthenticated,
        )
        is UserConfigController.UserConfigAction.ForgetUserConfigAction -> if (state.readers.any { it.id == action.address }) {
            // Forget is only accepted for an address that matches a stored reader id. With readers
            // A and B, forgetting B gives ForgettingState(B, [A, B]) and mutate then sends
            // Forget(B); forgetting C returns the current state instead.
            ForgettingState(
                action.address,
                state.readers,
            )
        } else {
            // Keeping the same state means the Readers-to-Forgetting edge in mutate is never
            // reached, so no Forget event is sent.
            state
        }
        is UserConfigController.UserConfigAction.StopUserConfigAction -> FailedState(Cancelled)
        else -> throw InvalidActionException(state, action)
    }

    /**
     * The next reader list, empty result or loading action from the session leaves
     * ForgettingState. A second Forget action is not listed here and throws
     * InvalidActionException.
     */
    private fun reduceDiscovered(
        state: ForgettingState,
        action: UserConfigController.UserConfigAction,
    ) = when (action) {
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothEnabledAction -> state
        is UserConfigController.UserConfigAction.BluetoothStateAction.ReadersBluetoothStateAction -> ReadersUserConfigState(
            action.readers,
        )
        is UserConfigController.UserConfigAction.BluetoothStateAction.EmptyBluetoothStateAction -> EmptyUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.LoadingBluetoothStateAction -> LoadingUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.BluetoothDisabledAction -> BluetoothDisabledUserConfigState
        is UserConfigController.UserConfigAction.BluetoothStateAction.NoUserConfigAction -> FailedState(
            NotAuthenticated,
        )
        is UserConfigController.UserConfigAction.StopUserConfigAction -> FailedState(Cancelled)
        else -> throw InvalidActionException(state, action)
    }

    /**
     * FailedState is terminal: every action, Start included, returns the same failed state.
     * Because both activity flags are false for it, no observer is added again.
     */
    private fun keepState(
        state: FailedState,
        action: UserConfigController.UserConfigAction,
    ): UserConfigController.UserConfigState {
        return state
    }

    /**
     * Called after the state changes. Registers or removes the observers of the session and
     * card reader controllers, and asks to forget a reader when the loader starts forgetting it.
     */
    internal fun mutate(
        state: UserConfigController.UserConfigState,
        newState: UserConfigController.UserConfigState,
    ) {
        // Observers are added only on an inactive-to-active edge and removed only on the reverse
        // edge. Moving between active states, for example from Loading to ReadersUserConfigState,
        // therefore never registers the same observer twice.
        if (!state.isReadersActive && newState.isReadersActive) {
            sessionController.state.addObserverWithContext(readerStateObserver, dispatch)
        }
        if (state.isReadersActive && !newState.isReadersActive) {
            sessionController.state.removeObserver(readerStateObserver)
        }
        // Without a card reader controller, connection states are never observed, so
        // BluetoothEnabledAction and BluetoothDisabledAction come only from outside callers of
        // dispatch.
        if (cardReaderController != null) {
            // Pairing stays active in BluetoothDisabledUserConfigState while readers do not. In
            // that state only the connection observer remains, and it is what can move the machine
            // back to Loading.
            if (!state.isPairingActive && newState.isPairingActive) {
                cardReaderController.state.addObserverWithContext(
                    connectionStateObserver,
                    dispatch,
                )
            }
            if (state.isPairingActive && !newState.isPairingActive) {
                cardReaderController.state.removeObserver(connectionStateObserver)
            }
        }
        // The Forget event is sent only on the Readers-to-Forgetting edge, so it goes out once for
        // each accepted forget request.
        if (state is ReadersUserConfigState && newState is ForgettingState) {
            sessionController.dispatch(ReaderController.ReaderEvent.Forget(newState.address))
        }
    }

    /**
     * True for the four states that need session reader updates. The when has no else branch, so a
     * new UserConfigState subtype must be given a value here.
     */
    private val UserConfigController.UserConfigState.isReadersActive
        get() = when (this) {
            is InitialUserConfigState -> false
            is BluetoothDisabledUserConfigState -> false
            is LoadingUserConfigState -> true
            is EmptyUserConfigState -> true
            is ReadersUserConfigState -> true
            is ForgettingState -> true
            is FailedState -> false
        }

    /**
     * Same as isReadersActive, except that BluetoothDisabledUserConfigState counts as active, so
     * the connection observer survives the Bluetooth-off state.
     */
    private val UserConfigController.UserConfigState.isPairingActive
        get() = when (this) {
            is InitialUserConfigState -> false
            is BluetoothDisabledUserConfigState -> true
            is LoadingUserConfigState -> true
            is EmptyUserConfigState -> true
            is ReadersUserConfigState -> true
            is ForgettingState -> true
            is FailedState -> false
        }

    /**
     * Thrown by reducers to indicate a fatal error in the state machine logic.
     *
     * @param state State that received the wrong action.
     * @param action The action that was not expected to be received in that state.
     */
    class InvalidActionException(
        state: UserConfigController.UserConfigState,
        action: UserConfigController.UserConfigAction,
    ) : AssertionError("Invalid action $action in state $state")
}
