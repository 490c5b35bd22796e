package reader.viewmodel

import app.connection.ConnectionState
import app.logging.Logger2
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher
import card.reader.CardReaderInfo
import cardreader.pairing.PairingController
import cardreader.pairing.PairingController.PairingAction
import cardreader.pairing.PairingController.PairingState
import cardreader.pairing.ReaderBonder
import cardreader.pairing.ReaderInfo
import cardreader.pairing.ReaderModelEntry
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

/**
 * What the reader settings screens show, made from the pairing flow's state. The screens send
 * [ReaderAction]s; they become the pairing flow's actions, except opening and leaving one paired
 * reader's details, which this store keeps itself.
 */
class ReaderState @JvmOverloads constructor(
    private val pairing: PairingController,
    private val dispatcher: Dispatcher = Dispatcher.Main
) {
    /** The device being paired, as the pairing screens show it: its code, colour and transition key. */
    class DeviceInfo(val code: String, val color: ReaderColor, val transitionName: String)

    abstract class ReaderStateEvent {
        object LoadingEvent : ReaderStateEvent()
        object BluetoothEnableEvent : ReaderStateEvent()
        class ReaderInfoEvent(val readers: List<ConnectionState>) : ReaderStateEvent()
        class ReaderDetailEvent(val state: ConnectionState) : ReaderStateEvent()
        class ReaderListEvent(val readers: List<ReaderModelEntry>) : ReaderStateEvent()
        class PowerOnEvent(val model: ReaderModel) : ReaderStateEvent()
        class PairModeEvent(val model: ReaderModel) : ReaderStateEvent()
        class ReaderEvent(val readerModel: ReaderModel, val readers: List<ReaderInfo>, val infoVisible: Boolean) : ReaderStateEvent()
        class ConnectingEvent(val model: ReaderModel, val info: DeviceInfo) : ReaderStateEvent()
        class StopAdvertiseEvent(val model: ReaderModel, val info: DeviceInfo) : ReaderStateEvent()
        class ReaderConnectedEvent(val model: ReaderModel, val code: String, val info: DeviceInfo) : ReaderStateEvent()
        class ReaderCodeEvent(val model: ReaderModel, val code: String, val info: DeviceInfo) : ReaderStateEvent()
        class FinalizingEvent(val model: ReaderModel, val info: DeviceInfo) : ReaderStateEvent()
        class ReaderSuccessEvent(val address: String, val config: CardReaderInfo) : ReaderStateEvent()
        class ReaderErrorEvent(val error: ReaderBonder.BondError, val model: ReaderModel, val device: ReaderInfo) : ReaderStateEvent()
        class AuthStatusEvent(val reader: ReaderModel) : ReaderStateEvent()
        object DismissEvent : ReaderStateEvent()
    }

    sealed class ReaderAction {
        object Start : ReaderAction()
        object Cleared : ReaderAction()
        object Back : ReaderAction()
        object NavigateUp : ReaderAction()
        object Confirm : ReaderAction()
        object Done : ReaderAction()
        object ReaderInfoClick : ReaderAction()
        object Forget : ReaderAction()
        class SelectReader(val address: String) : ReaderAction()
        class ReaderInfoClicked(val model: ReaderModel) : ReaderAction()
        class Select(val id: String) : ReaderAction()
    }

    private val logger = Logger2.create("ReaderState")
    private var pairingState: PairingState = PairingState.InitialState
    /** The paired reader whose details are open, or null while the pairing flow's screen shows. */
    private var detail: ConnectionState? = null
    private val store = MutableValue.create<ReaderStateEvent>(ReaderStateEvent.LoadingEvent)

    val state: Observable<ReaderStateEvent> get() = store

    private val pairingObserver = Observer<PairingState> { onPairingState(it) }

    init {
        pairing.state.addObserverWithContext(pairingObserver, dispatcher)
    }

    fun dispatch(action: ReaderAction) {
        dispatcher.dispatch { onAction(action) }
    }

    private fun onAction(action: ReaderAction) {
        logger.d("Action: $action in $pairingState")
        val opened = detail
        when (action) {
            is ReaderAction.Start -> pairing.dispatch(PairingAction.StartAction)
            is ReaderAction.Cleared -> {
                pairing.state.removeObserver(pairingObserver)
                pairing.dispatch(PairingAction.StopAction)
            }
            is ReaderAction.Back, is ReaderAction.NavigateUp ->
                if (opened != null) closeDetail() else pairing.dispatch(PairingAction.ReturnAction)
            is ReaderAction.Confirm -> pairing.dispatch(
                if (pairingState is PairingState.ConfirmCodeState) PairingAction.ConfirmCodeAction else PairingAction.ContinueAction
            )
            is ReaderAction.Done -> pairing.dispatch(PairingAction.ContinueAction)
            is ReaderAction.ReaderInfoClick -> pairing.dispatch(PairingAction.InfoAction)
            is ReaderAction.SelectReader -> pairing.dispatch(PairingAction.BondDeviceAction(action.address))
            is ReaderAction.ReaderInfoClicked -> pairing.dispatch(PairingAction.SelectModelAction(action.model))
            is ReaderAction.Select -> {
                val reader = (pairingState as? PairingState.ReadersState)?.readers?.firstOrNull { it.id == action.id }
                if (reader != null) {
                    detail = reader
                    publish(ReaderStateEvent.ReaderDetailEvent(reader))
                }
            }
            is ReaderAction.Forget -> if (opened != null) {
                pairing.dispatch(PairingAction.ForgetAction(opened.id))
                closeDetail()
            }
        }
    }

    private fun closeDetail() {
        detail = null
        publish(eventOf(pairingState))
    }

    private fun onPairingState(state: PairingState) {
        pairingState = state
        val opened = detail
        if (opened != null && state is PairingState.ReadersState) {
            // The open reader's details follow its connection; a forgotten reader closes them.
            val current = state.readers.firstOrNull { it.id == opened.id }
            if (current != null) {
                detail = current
                publish(ReaderStateEvent.ReaderDetailEvent(current))
                return
            }
            detail = null
        } else if (opened != null) {
            detail = null
        }
        publish(eventOf(state))
    }

    private fun publish(event: ReaderStateEvent) {
        store.update { event }
    }

    private fun infoOf(device: ReaderInfo) = DeviceInfo(device.description, device.color, device.imageUrl)

    private fun eventOf(state: PairingState): ReaderStateEvent = when (state) {
        is PairingState.InitialState -> ReaderStateEvent.LoadingEvent
        is PairingState.LoadingState -> ReaderStateEvent.LoadingEvent
        is PairingState.LoadingModelsState -> ReaderStateEvent.LoadingEvent
        is PairingState.BluetoothDisabledState -> ReaderStateEvent.BluetoothEnableEvent
        is PairingState.ReadersState -> ReaderStateEvent.ReaderInfoEvent(state.readers)
        is PairingState.SelectModelState -> ReaderStateEvent.ReaderListEvent(state.models)
        is PairingState.ShowPowerOnInstructionsState -> ReaderStateEvent.PowerOnEvent(state.reader)
        is PairingState.StartPairingModeState -> ReaderStateEvent.PairModeEvent(state.reader)
        is PairingState.ScanningState -> ReaderStateEvent.ReaderEvent(state.reader, state.devices, state.scanning)
        is PairingState.InfoState -> ReaderStateEvent.AuthStatusEvent(state.reader)
        is PairingState.CheckingBondStatusState -> ReaderStateEvent.ConnectingEvent(state.reader, infoOf(state.device))
        is PairingState.BondingState -> ReaderStateEvent.ConnectingEvent(state.reader, infoOf(state.device))
        is PairingState.AdvertisingStopNeededState -> ReaderStateEvent.StopAdvertiseEvent(state.reader, infoOf(state.device))
        is PairingState.ConfirmCodeState -> ReaderStateEvent.ReaderConnectedEvent(state.reader, state.code.toString(), infoOf(state.device))
        is PairingState.ConfirmCodeOnReaderState -> ReaderStateEvent.ReaderCodeEvent(state.reader, state.code.toString(), infoOf(state.device))
        is PairingState.FinalizingBondingState -> ReaderStateEvent.FinalizingEvent(state.reader, infoOf(state.device))
        is PairingState.BondSuccessState -> ReaderStateEvent.ReaderSuccessEvent(state.address, state.bondResult)
        is PairingState.BondFailedState -> ReaderStateEvent.ReaderErrorEvent(state.error, state.reader, state.device)
        is PairingState.InvalidState -> ReaderStateEvent.DismissEvent
    }
}
