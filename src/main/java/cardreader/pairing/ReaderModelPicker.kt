/*
 * Chooses a reader model by running a state machine over SelectorState, driven by actions the UI
 * sends through accept and by events from the user config and the model scanner. Every reduction
 * goes through reduce, and each state change calls handleTransition, which attaches or detaches
 * observers depending on which side of a boundary the old and new states lie. Entering Loading or
 * SelectModel subscribes to user config; entering SelectModel also starts the scanner on the first
 * model, and leaving it stops the scanner. Done and Failed are final and return themselves for any
 * further action.
 */
package cardreader.pairing

import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import app.logging.Logger2 as Logger
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import cardreader.pairing.ModelSelector.SelectionError
import cardreader.pairing.ModelSelector.SelectorAction
import cardreader.pairing.ModelSelector.SelectorAction.ScanResult.AvailableModels
import cardreader.pairing.ModelSelector.SelectorAction.ScanResult.Detected
import cardreader.pairing.ModelSelector.SelectorAction.ScanResult.NoAvailableModels
import cardreader.pairing.ModelSelector.SelectorAction.ScanResult.NoUserConfig
import cardreader.pairing.ModelSelector.SelectorAction.Start
import cardreader.pairing.ModelSelector.SelectorState

/**
 * Multi-model picker.
 * Allows the user to manually choose between different devices.
 *
 * First, it fetches the user configuration and decides the set of possible models.
 * If there are no available models, the reader picker will fail.
 *
 * If there is a single model, there is no need to filter the models and negotiate with reader.
 * Therefore the picker will just return this model.
 *
 * Otherwise, multiple different models can be selected. So the picker goes to scanning
 * phase to search for all available models and relays this information to
 * the UI. While scanning, the picker returns to user the state containing all models and found
 * devices. As soon as the user asks to select one of the models, the picker stops the selection.
 */
class ReaderModelPicker(private val modelsMapper: (TransactionConfig) -> List<ReaderModel>,
                        private val userConfigSource: Observable<UserConfig?>,
                        private val dispatcher: Dispatcher,
                        private val scanner: ReaderModelScanner,
                        initialState: SelectorState = ModelSelector.SelectorState.Initial) : ModelSelector {

    /**
     * Turns each user config into a scan result: a null config gives NoUserConfig, an empty list
     * from modelsMapper gives NoAvailableModels, and anything else gives AvailableModels. It calls
     * reduce directly rather than accept; handleTransition registers it with dispatcher as its
     * context.
     */
    private val userConfigObserver = object : Observer<UserConfig?> {
        override fun onEvent(config: UserConfig?) {
            if (config != null) {
                val models = modelsMapper(config.transactionConfig).takeIf { it.isNotEmpty() }
                if (models != null) {
                    reduce(AvailableModels(models))
                } else {
                    reduce(NoAvailableModels)
                }
            } else {
                reduce(NoUserConfig)
            }
        }
    }

    /**
     * Only ScannerActive updates are forwarded, as Detected with the active model and its devices;
     * ScannerIdle is ignored.
     */
    private val scannerStateObserver = object: Observer<ReaderModelScanner.ScannerState> {
        override fun onEvent(s: ReaderModelScanner.ScannerState) {
            if (s is ReaderModelScanner.ScannerState.ScannerActive) {
                reduce(Detected(s.model, s.devices))
            }
        }
    }

    /**
     * The change callback passes the old and new state to handleTransition, which is where
     * observers and the scanner get started and stopped.
     */
    override val state = MutableValue.create(initialState) { old, new ->
        handleTransition(old, new)
    }

    /**
     * The reduction runs inside dispatcher.dispatch, not directly on the caller.
     */
    override fun accept(action: SelectorAction) {
        dispatcher.dispatch {
            reduce(action)
        }
    }

    /**
     * Computes the next state from the current one and logs the transition; an action that the
     * current state does not accept throws InvalidActionException from inside the update.
     */
    private fun reduce(action: SelectorAction) {
        state.update { old ->
            reduceState(old, action).let {
                Logger.logger.d("State: $old -> $it. Action: $action")
                it
            }
        }
    }

    /**
     * Loading and SelectModel both count as scanning, so moving from Loading to SelectModel keeps
     * the user config subscription instead of removing and adding it again.
     */
    private fun SelectorState.isScanning(): Boolean {
        return when(this) {
            is SelectorState.Initial -> false
            is SelectorState.Loading -> true
            is SelectorState.SelectModel -> true
            is SelectorState.Done -> false
            is SelectorState.Failed -> false
        }
    }

    private fun handleTransition(
        old: SelectorState, new: SelectorState,
    ) {
        // Example: Initial to Loading subscribes to user config, Loading to SelectModel changes
        // nothing here, and SelectModel to Done unsubscribes.
        if (!old.isScanning() && new.isScanning()) {
            // start user config
            userConfigSource.addObserverWithContext(userConfigObserver, dispatcher)
        }

        if (old.isScanning() && !new.isScanning()) {
            // stop user config
            userConfigSource.removeObserver(userConfigObserver)
        }

        // Scans only the first entry's model. SelectModel is entered only from Loading with two or
        // more models, so first() always has an element.
        if (old !is SelectorState.SelectModel && new is SelectorState.SelectModel) {
            scanner.state.addObserverWithContext(scannerStateObserver, dispatcher)
            scanner.start(new.models.first().model)
        }

        // Leaving SelectModel for Done or Failed detaches the scanner observer before stopping the
        // scanner.
        if (old is SelectorState.SelectModel && new !is SelectorState.SelectModel) {
            scanner.state.removeObserver(scannerStateObserver)
            scanner.stop()
        }
    }

    /**
     * Routes by current state: reduceStarting handles Initial, reduceInitial handles Loading,
     * reduceScanning handles SelectModel, and Done and Failed return themselves.
     */
    private fun reduceState(state: SelectorState, action: SelectorAction): SelectorState {
        return when (state) {
            is SelectorState.Initial -> reduceStarting(state, action)
            is SelectorState.Loading -> reduceInitial(state, action)
            is SelectorState.SelectModel -> reduceScanning(state, action)
            is SelectorState.Done -> reduceBluetoothDisabled(state, action)
            is SelectorState.Failed -> reduceDone(state, action)
        }
    }

    /**
     * From Initial only Start or Stop is valid; a Stop before Start ends in Failed(Cancelled).
     */
    private fun reduceStarting(state: SelectorState.Initial, action: SelectorAction): SelectorState {
        return when (action) {
            is Start -> SelectorState.Loading
            is SelectorAction.Stop -> SelectorState.Failed(SelectionError.Cancelled)
            else -> throw InvalidActionException(state, action)
        }
    }

    private fun reduceInitial(
        state: SelectorState.Loading, action: SelectorAction,
    ): SelectorState {
        return when (action) {
            is SelectorAction.Stop -> SelectorState.Failed(SelectionError.Cancelled)
            is NoUserConfig -> SelectorState.Failed(SelectionError.NotAuthenticated)
            is NoAvailableModels -> SelectorState.Failed(SelectionError.NoAvailableModel)
            is AvailableModels -> {
                // A single model needs no choice and goes straight to Done with true, whereas a
                // user Select gives false. Two or more go to SelectModel with empty device lists,
                // e.g. [A, B] becomes (A, []) and (B, []).
                if (action.models.size == 1) {
                    SelectorState.Done(action.models.first(), true)
                } else {
                    SelectorState.SelectModel(action.models.toDeviceModels())
                }
            }

            else -> throw InvalidActionException(state, action)
        }
    }

    private fun reduceScanning(
        state: SelectorState.SelectModel, action: SelectorAction,
    ): SelectorState {
        // A new AvailableModels while choosing rebuilds the entries in the new order and keeps
        // devices already found for models that remain; Detected replaces the device list of one
        // model only.
        return when (action) {
            is SelectorAction.Stop -> SelectorState.Failed(SelectionError.Cancelled)
            is SelectorAction.Select -> SelectorState.Done(action.model, false)
            is AvailableModels -> SelectorState.SelectModel(action.models.mergeDevices(state.models))
            is NoUserConfig -> SelectorState.Failed(SelectionError.NotAuthenticated)
            is NoAvailableModels -> SelectorState.Failed(SelectionError.NoAvailableModel)
            is Detected -> SelectorState.SelectModel(state.models.replaceModelDevices(action.model, action.devices))
            else -> throw InvalidActionException(state, action)
        }
    }

    private fun reduceBluetoothDisabled(
        state: SelectorState.Done, action: SelectorAction,
    ): SelectorState {
        return state
    }

    private fun reduceDone(
        state: SelectorState.Failed, action: SelectorAction,
    ): SelectorState {
        return state
    }

    private fun List<ReaderModel>.toDeviceModels(): List<ReaderModelEntry> {
        return map { ReaderModelEntry(it, emptyList()) }
    }

    /**
     * Replaces rather than appends, so the scanner's latest list for that model is taken as
     * complete; a model not in the list leaves every entry unchanged.
     */
    private fun List<ReaderModelEntry>.replaceModelDevices(
        model: ReaderModel, devices: List<ReaderInfo>,
    ): List<ReaderModelEntry> {
        return map {
            if (it.model == model) ReaderModelEntry(it.model, devices) else it
        }
    }

    /**
     * Example: existing (A, [d1]) and (B, [d2]) with new models [B, C] give (B, [d2]) and (C, []);
     * A and its devices are dropped.
     */
    private fun List<ReaderModel>.mergeDevices(
        existing: List<ReaderModelEntry>,
    ): List<ReaderModelEntry> = map { model ->
        ReaderModelEntry(model, existing.firstOrNull { it.model == model }?.readers.orEmpty())
    }

    /**
     * As an AssertionError it extends Error, so catch blocks that handle only Exception do not
     * catch it.
     */
    class InvalidActionException(state: SelectorState, action: SelectorAction) : AssertionError("Invalid action $action in state $state")
}
