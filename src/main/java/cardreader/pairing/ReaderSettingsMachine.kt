/*
 * Runs the card-reader pairing flow as a state machine: each PairingAction, whether posted by a
 * caller or produced by a helper component, is folded by reduce into a new PairingState, and the
 * store's change callback then stops the helpers the old state owned and starts the ones the new
 * state owns. Callers enter through dispatch, which posts to the dispatcher, while helpers report
 * back through the five observer channels, which wrap each helper state in an action. Every
 * reducer except the one for InvalidState maps StopAction to InvalidState. The config controller,
 * model selector, scanner and bonder live inside the states that carry them, so a helper keeps
 * running only while consecutive states pass it along; the reader controller is only observed
 * while bond status is checked.
 */
package cardreader.pairing

import app.cardreader.session.ReaderController
import app.cardreader.session.ReaderController.ReaderState
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import cardreader.pairing.ModelScanner.ModelScannerAction
import cardreader.pairing.ModelScanner.ModelScannerState
import cardreader.pairing.ModelSelector.SelectorAction
import cardreader.pairing.ModelSelector.SelectorState
import cardreader.pairing.PairingController.PairingAction
import cardreader.pairing.PairingController.PairingState
import cardreader.pairing.ReaderBonder.BondEvent
import cardreader.pairing.ReaderBonder.BondState
import cardreader.pairing.UserConfigController.UserConfigAction
import cardreader.pairing.UserConfigController.UserConfigState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

/**
 * The four factories build a fresh helper each time a reducer enters a state that needs one, and
 * mutate is what starts it. readerSettings is shared: it is only observed during
 * CheckingBondStatusState and is never started or stopped here.
 */
class ReaderSettingsMachine(
    uuid: UUID,
    private val readerSettings: ReaderController,
    private val stateListener: PairingListener,
    private val sessionFactory: () -> UserConfigController,
    private val connectionFactory: () -> ModelSelector,
    private val readerLookup: (ReaderModel) -> ModelScanner,
    private val linkFactory: (ReaderModel, ReaderInfo) -> ReaderBonder,
    private val dispatcher: Dispatcher
): PairingController {
    /**
     * Log category keyed by the uuid string, so transitions from separate machines can be told
     * apart.
     */
    private val logger = Logger2.readerSettingsLog.get(uuid.toString())

    /**
     * The store starts in InitialState with mutate as its change callback, so helpers are attached
     * and detached by the store's update path, not by the reducers.
     */
    private val stateStore: MutableValue<PairingState> = MutableValue
        .create(PairingState.InitialState, ::mutate)

    /**
     * Turns each user config controller state into an action and applies it directly rather than
     * through dispatch. The observer is registered with the dispatcher as its context in
     * switchSession.
     */
    private val sessionChannel = object : Observer<UserConfigState> {
        override fun onEvent(value: UserConfigState) {
            // Handled only by the LoadingState and ReadersState reducers, including when either is
            // wrapped in BluetoothDisabledState; every other state ignores it.
            applyAction(PairingAction.ReadersInfoLoaderStateChangedAction(value))
        }
    }

    private val connectionChannel = object : Observer<SelectorState> {
        override fun onEvent(value: SelectorState) {
            // Handled by the LoadingModelsState and SelectModelState reducers.
            applyAction(PairingAction.ReaderModelPickerStateChangedAction(value))
        }
    }

    private val pairingChannel = object : Observer<ModelScannerState> {
        override fun onEvent(value: ModelScannerState) {
            // Handled only by the ScanningState reducer.
            applyAction(PairingAction.ReaderScannerStateChangedAction(value))
        }
    }

    private val linkChannel = object : Observer<ReaderBonder.BondState> {
        override fun onEvent(value: ReaderBonder.BondState) {
            // Handled by the bonding-phase reducers, which map it through createFlowState.
            applyAction(PairingAction.ReaderBonderStateChangedAction(value))
        }
    }

    private val settingsChannel = object : Observer<ReaderState> {
        override fun onEvent(value: ReaderState) {
            // Handled only by CheckingBondStatusState, the one state for which settingsOf attaches
            // this observer.
            applyAction(PairingAction.ReadersManagerStateChangedAction(value))
        }
    }

    /**
     * AdvertisingStopNeededState keeps its bonder, so ContinueAction only sends
     * ContinueBondingEvent and stays put until the bonder reports a new state. ReturnAction starts
     * a fresh scan, and because the ScanningState carries no bonder, mutate stops this one.
     */
    private fun reduceSearching(state: PairingState.AdvertisingStopNeededState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(state.reader, listOf(), state.bonded, readerLookup(state.reader))
        is PairingAction.ContinueAction -> state.apply { bonder.dispatch(BondEvent.ContinueBondingEvent) }
        is PairingAction.ReaderBonderStateChangedAction ->
            action.bonderState.createFlowState(state.reader, state.device, state.bonder, state.bonded, state)

        else -> state
    }

    /**
     * StartAction is the only way forward from InitialState; it begins by loading the saved reader
     * list.
     */
    private fun reduceIdle(state: PairingState.InitialState, action: PairingAction) = when (action) {
        is PairingAction.StartAction -> PairingState.LoadingState(false, sessionFactory())
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.InvalidState
        else -> state
    }

    /**
     * InvalidState is terminal: every action returns it unchanged, so no helper is ever
     * reattached.
     */
    private fun reduceClosed(state: PairingState.InvalidState, action: PairingAction) = state

    /**
     * Intermediate loader states keep waiting. An empty list goes to model selection unless retry
     * is set, in which case the flow ends. Every LoadingState built in this class passes retry as
     * false.
     */
    private fun reducePaired(state: PairingState.LoadingState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.InvalidState
        is PairingAction.ReadersInfoLoaderStateChangedAction -> when (val loaderState = action.loaderState) {
            is UserConfigState.InitialUserConfigState -> state
            is UserConfigState.ForgettingState -> state
            is UserConfigState.LoadingUserConfigState -> state
            is UserConfigState.EmptyUserConfigState -> if (state.retry) {
                // A second empty result after a retry ends the flow instead of looping back into
                // model selection.
                PairingState.InvalidState
            } else {
                // New selector with no session: mutate stops the config controller and starts the
                // selector.
                PairingState.LoadingModelsState(connectionFactory())
            }

            is UserConfigState.ReadersUserConfigState -> PairingState.ReadersState(
                loaderState.readers,
                state.userConfigController
            )

            is UserConfigState.FailedState -> PairingState.InvalidState
            is UserConfigState.BluetoothDisabledUserConfigState -> PairingState.BluetoothDisabledState(state)
        }

        else -> state
    }

    /**
     * Waits for the model selector. A chosen model goes either to power-on instructions or
     * straight to scanning, depending on isLegacyModel. If several models are offered, the same
     * selector moves into SelectModelState, so it is not restarted.
     */
    private fun reduceLinked(state: PairingState.LoadingModelsState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.InvalidState
        is PairingAction.ReaderModelPickerStateChangedAction -> when (val pickerState = action.pickerState) {
            is SelectorState.Initial -> state
            is SelectorState.Loading -> state
            is SelectorState.Done -> if (pickerState.model.isLegacyModel()) {
                // For example, DatecsV1 lands here, while DatecsV2 goes to the ScanningState
                // branch below.
                PairingState.ShowPowerOnInstructionsState(pickerState.model, pickerState.successful)
            } else {
                // The successful flag from the selector becomes the ScanningState's scanning
                // field. That field later decides where ReturnAction and InfoAction lead.
                PairingState.ScanningState(
                    pickerState.model,
                    listOf(),
                    pickerState.successful,
                    readerLookup(pickerState.model)
                )
            }

            is SelectorState.SelectModel -> PairingState.SelectModelState(pickerState.models, state.modelPicker)
            is SelectorState.Failed -> PairingState.InvalidState
        }

        else -> state
    }

    /**
     * Power-on instructions for a legacy model. ContinueAction moves on to the pairing-mode step,
     * and ReturnAction either ends the flow or reopens model selection, depending on showAgain.
     */
    private fun reduceUnlinked(state: PairingState.ShowPowerOnInstructionsState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> if (state.showAgain) {
            // showAgain carries the selector's successful flag, so when the model was already
            // decided, going back ends the flow instead of asking again.
            PairingState.InvalidState
        } else {
            // A fresh selector is created, because the earlier one was stopped when this state was
            // entered.
            PairingState.LoadingModelsState(connectionFactory())
        }

        is PairingAction.ContinueAction -> PairingState.StartPairingModeState(
            state.reader,
            state.showAgain
        )

        else -> state
    }

    /**
     * ForgetAction is passed to the config controller and the state stays the same; the
     * controller's updated list then arrives as a ReadersInfoLoaderStateChangedAction. Forgetting
     * the last reader yields EmptyUserConfigState, which here goes straight to model selection,
     * with no retry check.
     */
    private fun reduceConnecting(state: PairingState.ReadersState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.InvalidState
        is PairingAction.ForgetAction -> {
            // Side effect inside the reducer: the controller is told to forget the given address.
            state.userConfigController
                .dispatch(UserConfigAction.ForgetUserConfigAction(action.address))
            // The state stays the same object, so mutate leaves the config controller running.
            state
        }
        is PairingAction.ConnectReaderAction -> PairingState.LoadingModelsState(connectionFactory())
        is PairingAction.ReadersInfoLoaderStateChangedAction -> when (val loaderState = action.loaderState) {
            is UserConfigState.InitialUserConfigState -> state
            is UserConfigState.ForgettingState -> state
            is UserConfigState.LoadingUserConfigState -> state
            is UserConfigState.EmptyUserConfigState -> PairingState.LoadingModelsState(connectionFactory())
            is UserConfigState.ReadersUserConfigState -> PairingState.ReadersState(
                loaderState.readers,
                state.userConfigController
            )

            is UserConfigState.FailedState -> PairingState.InvalidState
            is UserConfigState.BluetoothDisabledUserConfigState -> PairingState.BluetoothDisabledState(state)
        }

        else -> state
    }

    /**
     * While the scanner runs, scan results replace the device list but keep the same scanner
     * instance. switchPairing compares by identity, so this keeps the scan going without a
     * restart.
     */
    private fun reduceActive(state: PairingState.ScanningState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> if (state.reader.isLegacyModel()) {
            // Legacy models step back to the pairing-mode instructions instead of leaving the
            // scan.
            PairingState.StartPairingModeState(state.reader, state.scanning)
        } else {
            when {
                // When scanning is true, going back ends the flow. Otherwise the saved reader list
                // is reloaded through a new config controller.
                state.scanning -> PairingState.InvalidState
                else -> PairingState.LoadingState(false, sessionFactory())
            }
        }

        is PairingAction.BondDeviceAction -> state.apply { scanner.dispatch(ModelScannerAction.SelectAction(action.address)) }
        is PairingAction.ReaderScannerStateChangedAction -> when (val scannerState = action.scannerState) {
            is ModelScannerState.InitialState -> state
            is ModelScannerState.InitializingScannerState -> state
            is ModelScannerState.ScanningState -> PairingState.ScanningState(
                state.reader,
                scannerState.devices,
                state.scanning,
                state.scanner
            )

            is ModelScannerState.StoppingScannerState -> state
            is ModelScannerState.DoneState -> PairingState.CheckingBondStatusState(
                state.reader,
                scannerState.device,
                state.scanning
            )

            is ModelScannerState.FailedState -> PairingState.ScanningState(
                state.reader,
                listOf(),
                state.scanning,
                readerLookup(state.reader)
            )

            is ModelScannerState.BluetoothDisabledState -> PairingState.BluetoothDisabledState(state)
        }

        is PairingAction.InfoAction -> if (state.scanning) {
            // InfoAction opens the info screen only when scanning is true. Otherwise it reopens
            // model selection with an empty list and a new selector, which mutate starts.
            PairingState.InfoState(state.reader, state.scanning)
        } else {
            // The new selector will report its models through connectionChannel, so the empty list
            // is only the starting value.
            PairingState.SelectModelState(listOf(), connectionFactory())
        }

        else -> state
    }

    /**
     * SelectModelAction forwards the choice to the selector and keeps the state; the selector's
     * Done report then picks the next step, the same way reduceLinked does.
     */
    private fun reduceBound(state: PairingState.SelectModelState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.InvalidState
        is PairingAction.SelectModelAction -> state.apply { modelPicker.accept(SelectorAction.Select(action.reader)) }
        is PairingAction.ReaderModelPickerStateChangedAction -> when (val pickerState = action.pickerState) {
            is SelectorState.Initial -> state
            is SelectorState.Loading -> state
            is SelectorState.Done -> if (pickerState.model.isLegacyModel()) {
                // Same split as reduceLinked: legacy models are routed through power-on
                // instructions first.
                PairingState.ShowPowerOnInstructionsState(pickerState.model, pickerState.successful)
            } else {
                // No selector is carried forward, so mutate stops the selector and starts the new
                // scanner.
                PairingState.ScanningState(
                    pickerState.model,
                    listOf(),
                    pickerState.successful,
                    readerLookup(pickerState.model)
                )
            }

            is SelectorState.SelectModel -> PairingState.SelectModelState(pickerState.models, state.modelPicker)
            is SelectorState.Failed -> PairingState.InvalidState
        }

        else -> state
    }

    /**
     * ReturnAction goes back to the power-on instructions, passing enabled as showAgain.
     * ContinueAction starts scanning with a new scanner.
     */
    private fun reduceReady(state: PairingState.StartPairingModeState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ShowPowerOnInstructionsState(
            state.reader,
            state.enabled
        )

        is PairingAction.ContinueAction -> PairingState.ScanningState(
            state.reader,
            listOf(),
            state.enabled,
            readerLookup(state.reader)
        )

        else -> state
    }

    /**
     * BluetoothDisabledState wraps the state that was active. Any action other than StopAction is
     * reduced against that inner state, and the result replaces the wrapper. So even an action the
     * inner state ignores removes the wrapper. Because the helper lookups recurse into
     * previousState, helpers stay attached while wrapped and are not restarted when it is
     * unwrapped.
     */
    private fun reduceWrapped(state: PairingState.BluetoothDisabledState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        else -> reduce(
            state.previousState,
            action
        )
    }

    /**
     * Entering this state attaches settingsChannel (see settingsOf), so the reader controller's
     * state arrives as ReadersManagerStateChangedAction. A reader the controller already knows
     * skips bonding; otherwise bonding starts.
     */
    private fun reduceSearchResult(state: PairingState.CheckingBondStatusState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(
            state.reader, listOf(), state.bonded,
            readerLookup(state.reader)
        )

        is PairingAction.ReadersManagerStateChangedAction -> when (val managerState = action.managerState) {
            is ReaderState.HasReaders -> {
                // A reader matches when its id equals the device's imageUrl; the first match wins
                // if there are several.
                val reader = managerState.readers
                    .firstOrNull { it.id == state.device.imageUrl }

                if (reader != null) {
                    // Leaving this state detaches the reader controller, and no bonder is created.
                    PairingState.BondSuccessState(reader.id, reader.config)
                } else {
                    // linkFactory is called only on this path. The returned BondingState makes
                    // mutate observe the bonder and send StartEvent.
                    PairingState.BondingState(
                        state.reader,
                        state.device,
                        state.bonded,
                        linkFactory(state.reader, state.device)
                    )
                }
            }

            is ReaderState.Empty -> {
                // No known readers at all, so bonding always starts.
                PairingState.BondingState(
                    state.reader,
                    state.device,
                    state.bonded,
                    linkFactory(state.reader, state.device)
                )
            }

            else -> PairingState.InvalidState
        }

        else -> state
    }

    /**
     * Bonding in progress: each bonder report is mapped by createFlowState. ReturnAction abandons
     * bonding and rescans; the resulting ScanningState carries no bonder, so mutate stops it.
     */
    private fun reducePending(state: PairingState.BondingState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(
            state.reader, listOf(), state.bonded,
            readerLookup(state.reader)
        )

        is PairingAction.ReaderBonderStateChangedAction -> action.bonderState.createFlowState(
            state.reader,
            state.device,
            state.bonder,
            state.bonded,
            state
        )

        else -> state
    }

    /**
     * ConfirmCodeAction asks the bonder to confirm and keeps the state; the bonder's next report
     * moves the flow on.
     */
    private fun reduceConnected(state: PairingState.ConfirmCodeState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(
            state.reader, emptyList(), state.bonded,
            readerLookup(state.reader)
        )

        is PairingAction.ConfirmCodeAction -> {
            // Side effect inside the reducer; the state keeps the same bonder, so it stays
            // attached.
            state.bonder.dispatch(BondEvent.ConfirmCodeEvent)
            state
        }

        is PairingAction.ReaderBonderStateChangedAction -> action.bonderState.createFlowState(
            state.reader,
            state.device,
            state.bonder,
            state.bonded,
            state
        )

        else -> state
    }

    /**
     * Waiting for the code to be confirmed on the reader, so the only way forward is a bonder
     * report.
     */
    private fun reduceWaiting(state: PairingState.ConfirmCodeOnReaderState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(
            state.reader,
            emptyList(),
            state.bonded,
            readerLookup(state.reader)
        )

        is PairingAction.ReaderBonderStateChangedAction -> action.bonderState.createFlowState(
            state.reader,
            state.device,
            state.bonder,
            state.bonded,
            state
        )

        else -> state
    }

    /**
     * Finalizing: only a bonder report or the user moves the flow on.
     */
    private fun reduceDiscovering(state: PairingState.FinalizingBondingState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(
            state.reader, emptyList(), state.bonded,
            readerLookup(state.reader)
        )

        is PairingAction.ReaderBonderStateChangedAction -> action.bonderState.createFlowState(
            state.reader,
            state.device,
            state.bonder,
            state.bonded,
            state
        )

        else -> state
    }

    /**
     * Both ReturnAction and ContinueAction reload the saved reader list with a new config
     * controller, which should now include the bonded reader.
     */
    private fun reduceFound(state: PairingState.BondSuccessState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.LoadingState(false, sessionFactory())
        is PairingAction.ContinueAction -> PairingState.LoadingState(false, sessionFactory())
        else -> state
    }

    /**
     * After a failed bond, both ReturnAction and ContinueAction rescan with a new scanner.
     */
    private fun reduceMatching(state: PairingState.BondFailedState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(
            state.reader, listOf(), state.bonded,
            readerLookup(state.reader)
        )

        is PairingAction.ContinueAction -> PairingState.ScanningState(
            state.reader, listOf(), state.bonded,
            readerLookup(state.reader)
        )

        else -> state
    }

    /**
     * Leaving the info screen either way starts a fresh scan.
     */
    private fun reduceRetry(state: PairingState.InfoState, action: PairingAction) = when (action) {
        is PairingAction.StopAction -> PairingState.InvalidState
        is PairingAction.ReturnAction -> PairingState.ScanningState(
            state.reader, listOf(), state.bonded,
            readerLookup(state.reader)
        )

        is PairingAction.ContinueAction -> PairingState.ScanningState(
            state.reader, listOf(), state.bonded,
            readerLookup(state.reader)
        )

        else -> state
    }

    /**
     * Dispatches on the state's type to its reducer. Several reducers have side effects: they send
     * commands to helpers, and factory calls create new helpers. A result that never reaches the
     * store through applyAction leaves any helpers it created unstarted, because only mutate
     * starts them.
     */
    fun reduce(state: PairingState, action: PairingAction): PairingState = when (state) {
        is PairingState.InitialState -> reduceIdle(state, action)
        is PairingState.BluetoothDisabledState -> reduceWrapped(state, action)
        is PairingState.LoadingState -> reducePaired(state, action)
        is PairingState.ReadersState -> reduceConnecting(state, action)
        is PairingState.LoadingModelsState -> reduceLinked(state, action)
        is PairingState.SelectModelState -> reduceBound(state, action)
        is PairingState.ShowPowerOnInstructionsState -> reduceUnlinked(state, action)
        is PairingState.ScanningState -> reduceActive(state, action)
        is PairingState.StartPairingModeState -> reduceReady(state, action)
        is PairingState.CheckingBondStatusState -> reduceSearchResult(state, action)
        is PairingState.BondingState -> reducePending(state, action)
        is PairingState.AdvertisingStopNeededState -> reduceSearching(state, action)
        is PairingState.ConfirmCodeState -> reduceConnected(state, action)
        is PairingState.ConfirmCodeOnReaderState -> reduceWaiting(state, action)
        is PairingState.FinalizingBondingState -> reduceDiscovering(state, action)
        is PairingState.BondSuccessState -> reduceFound(state, action)
        is PairingState.BondFailedState -> reduceMatching(state, action)
        is PairingState.InvalidState -> reduceClosed(state, action)
        is PairingState.InfoState -> reduceRetry(state, action)
    }

    /**
     * Actions from outside are posted to the dispatcher, which the observer channels are also
     * registered with, so outside actions and helper reports are applied on the same dispatcher.
     */
    override fun dispatch(action: PairingAction) {
        dispatcher.post { applyAction(action) }
    }

    // Attaches and detaches the components owned by the old and new states
    internal fun mutate(stateOld: PairingState, stateNew: PairingState) {
        // Helpers are switched before the listener hears of the change, so the listener already
        // sees the new state's helpers started and the old ones stopped.
        switchSession(sessionOf(stateOld), sessionOf(stateNew))
        switchTerminal(terminalOf(stateOld), terminalOf(stateNew))
        switchPairing(pairingOf(stateOld), pairingOf(stateNew))
        switchReaderLink(readerLinkOf(stateOld), readerLinkOf(stateNew))
        switchSettings(settingsOf(stateOld), settingsOf(stateNew))
        // The listener gets both states, including a BluetoothDisabledState wrapper as it is.
        stateListener.onStateChange(stateOld, stateNew)
    }

    /**
     * Runs the reducer inside the store's update and logs every transition, including ones where
     * the state does not change.
     */
    private fun applyAction(action: PairingAction) {
        state.update {
            val next = reduce(it, action)
            logger.i("State: $it -> $next. Action: $action")
            next
        }
    }

    /**
     * Maps a bonder report to the matching pairing state. The in-progress states keep the same
     * bonder, so switchReaderLink leaves it running. DoneState and FailedState carry no bonder, so
     * mutate stops it. Any other bond state returns the given state unchanged.
     */
    private fun ReaderBonder.BondState.createFlowState(
        model: ReaderModel,
        info: ReaderInfo,
        bonder: ReaderBonder,
        bonded: Boolean,
        state: PairingState
    ): PairingState {
        // code, id, error and this.info are fields of the bond state. The plain info is the
        // scanned device passed in.
        return when (this) {
            is BondState.ConnectingState -> PairingState.BondingState(model, info, bonded, bonder)
            is BondState.ConfirmCodeState -> PairingState.ConfirmCodeState(code, model, info, bonded, bonder)
            is BondState.ConfirmCodeOnReaderState -> PairingState.ConfirmCodeOnReaderState(code, model, info, bonded, bonder)
            is BondState.FinalizingState -> PairingState.FinalizingBondingState(model, info, bonded, bonder)
            is BondState.DoneState -> PairingState.BondSuccessState(id, this.info)
            is BondState.FailedState -> PairingState.BondFailedState(error, model, info, bonded)
            else -> state
        }
    }

    /**
     * Decides whether a model needs the power-on instructions and pairing-mode steps before
     * scanning.
     */
    private fun ReaderModel.isLegacyModel() =
        when (this) {
            ReaderModel.DatecsV1 -> true
            ReaderModel.DatecsV2 -> false
            // Any path that checks this model throws from inside the reducer, which runs inside
            // the store update.
            ReaderModel.DatecsTouchV1 -> throw AssertionError()
        }

    /**
     * Reacts only to a bonder appearing or disappearing. When both states have one, nothing
     * happens, so reducers that stay in bonding must pass along the existing bonder, as
     * createFlowState does.
     */
    private fun switchReaderLink(old: ReaderBonder?, new: ReaderBonder?) {
        if (old != null && new == null) {
            // The observer is removed before StopEvent, so the bonder's final reports are not
            // turned into actions.
            old.state.removeObserver(linkChannel)
            old.dispatch(BondEvent.StopEvent)
        }
        if (old == null && new != null) {
            // The observer is added before StartEvent, so the first reports are delivered.
            new.state.addObserverWithContext(linkChannel, dispatcher)
            new.dispatch(BondEvent.StartEvent)
        }
    }

    /**
     * Same presence-only rule as switchReaderLink. LoadingModelsState to SelectModelState passes
     * the same selector, so it keeps running.
     */
    private fun switchTerminal(old: ModelSelector?, new: ModelSelector?) {
        if (old != null && new == null) {
            old.state.removeObserver(connectionChannel)
            old.accept(SelectorAction.Stop)
        }
        if (old == null && new != null) {
            new.state.addObserverWithContext(connectionChannel, dispatcher)
            new.accept(SelectorAction.Start)
        }
    }


    /**
     * Unlike the other switches, this one compares by identity. For example, when a scan fails,
     * reduceActive creates a new scanner, so the old one is stopped and the new one started even
     * though both states are ScanningState.
     */
    private fun switchPairing(old: ModelScanner?, new: ModelScanner?) {
        if (old != null && old !== new) {
            old.state.removeObserver(pairingChannel)
            old.dispatch(ModelScannerAction.StopAction)
        }
        if (new != null && old !== new) {
            new.state.addObserverWithContext(pairingChannel, dispatcher)
            new.dispatch(ModelScannerAction.StartAction)
        }
    }

    /**
     * Presence-only rule. LoadingState to ReadersState and ReadersState to ReadersState keep the
     * same controller.
     */
    private fun switchSession(old: UserConfigController?, new: UserConfigController?) {
        if (old != null && new == null) {
            old.state.removeObserver(sessionChannel)
            old.dispatch(UserConfigAction.StopUserConfigAction)
        }
        if (old == null && new != null) {
            new.state.addObserverWithContext(sessionChannel, dispatcher)
            new.dispatch(UserConfigAction.StartUserConfigAction)
        }
    }

    /**
     * The shared reader controller is only observed, never started or stopped.
     */
    private fun switchSettings(old: ReaderController?, new: ReaderController?) {
        if (old != null && new == null) {
            old.state.removeObserver(settingsChannel)
        }
        if (old == null && new != null) {
            new.state.addObserverWithContext(settingsChannel, dispatcher)
        }
    }

    /**
     * Unwraps BluetoothDisabledState recursively, so a wrapped bonding state keeps its bonder
     * attached.
     */
    private fun readerLinkOf(state: PairingState): ReaderBonder? = when (state) {
        is PairingState.BluetoothDisabledState -> readerLinkOf(state.previousState)
        is PairingState.BondingState -> state.bonder
        is PairingState.AdvertisingStopNeededState -> state.bonder
        is PairingState.ConfirmCodeState -> state.bonder
        is PairingState.ConfirmCodeOnReaderState -> state.bonder
        is PairingState.FinalizingBondingState -> state.bonder
        else -> null
    }

    /**
     * Only the two model-selection states own a selector; the BluetoothDisabledState wrapper is
     * looked through.
     */
    private fun terminalOf(state: PairingState): ModelSelector? {
        return when (state) {
            is PairingState.BluetoothDisabledState -> terminalOf(state.previousState)
            is PairingState.LoadingModelsState -> state.modelPicker
            is PairingState.SelectModelState -> state.modelPicker
            else -> null
        }
    }

    /**
     * Only ScanningState owns a scanner.
     */
    private fun pairingOf(state: PairingState): ModelScanner? = when (state) {
        is PairingState.BluetoothDisabledState -> pairingOf(state.previousState)
        is PairingState.ScanningState -> state.scanner
        else -> null
    }

    /**
     * The states that own a config controller are LoadingState and ReadersState.
     */
    private fun sessionOf(state: PairingState): UserConfigController? = when (state) {
        is PairingState.BluetoothDisabledState -> sessionOf(state.previousState)
        is PairingState.LoadingState -> state.userConfigController
        is PairingState.ReadersState -> state.userConfigController
        else -> null
    }

    /**
     * Only CheckingBondStatusState uses the reader controller, and a BluetoothDisabledState
     * wrapper is not looked through here.
     */
    private fun settingsOf(state: PairingState?): ReaderController? = when (state) {
        is PairingState.CheckingBondStatusState -> readerSettings
        else -> null
    }

    /**
     * Exposes the same store that applyAction updates and whose change callback is mutate.
     */
    override val state: MutableValue<PairingState>
        get() = stateStore
}
