/*
 * Declares the contract for a pairing flow: callers send PairingAction values through dispatch and
 * watch the current PairingState on state. Each state class carries the data its step holds, such
 * as the chosen ReaderModel, the found ReaderInfo, or the UserConfigController, ModelSelector,
 * ModelScanner or ReaderBonder in use. Internal actions wrap state updates from those
 * collaborators and from ReaderController as PairingAction values, so they fit the same dispatch
 * call as the user-facing actions. The companion factory builds a ReaderSettingsMachine with a
 * PairingListener tied to the same UUID.
 */
package cardreader.pairing

import analytics.dispatch.EventTracker2
import app.cardreader.session.ReaderController
import app.connection.ConnectionState
import app.observable.Observable
import app.thread.Dispatcher
import card.reader.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

interface PairingController {

    val state: Observable<PairingState>

    /**
     * Single entry point for every PairingAction, including the internal ones below; what an
     * action does in a given state is decided by the implementation that create returns.
     */
    fun dispatch(action: PairingAction)

    /**
     * Sealed, so a when over PairingState can be exhaustive without an else branch; each subclass
     * returns a fixed label from toString, so logs show the step name rather than the default
     * class name and hash.
     */
    sealed class PairingState {

        object InitialState : PairingState() {
            override fun toString(): String {
                return "Initial"
            }
        }

        // previousState is itself a PairingState, so this wrapper can hold any other step,
        // including another BluetoothDisabledState.
        class BluetoothDisabledState(
            val previousState: PairingState
        ) : PairingState() {
            override fun toString(): String {
                return "BluetoothDisabled"
            }
        }

        // LoadingState and ReadersState are the only states that carry a UserConfigController.
        class LoadingState(
            val retry: Boolean,
            val userConfigController: UserConfigController
        ) : PairingState() {
            override fun toString(): String {
                return "Loading"
            }
        }

        // readers holds ConnectionState entries from the connection layer, not the ReaderInfo
        // values used by the scanning and bonding states.
        class ReadersState(val readers: List<ConnectionState>,
                           val userConfigController: UserConfigController) : PairingState() {
            override fun toString(): String {
                return "Readers"
            }
        }

        // LoadingModelsState and SelectModelState are the only states holding a ModelSelector;
        // SelectModelState adds the ReaderModelEntry list to choose from.
        class LoadingModelsState(
            val modelPicker: ModelSelector
        ) : PairingState() {
            override fun toString(): String {
                return "LoadingModels"
            }
        }

        class SelectModelState(
            val models: List<ReaderModelEntry>,
            val modelPicker: ModelSelector
        ) : PairingState() {
            override fun toString(): String {
                return "SelectModel"
            }
        }

        class ShowPowerOnInstructionsState(
            val reader: ReaderModel,
            val showAgain: Boolean
        ) : PairingState() {
            override fun toString(): String {
                return "ShowPowerOnInstructions"
            }
        }

        class StartPairingModeState(
            val reader: ReaderModel,
            val enabled: Boolean
        ) : PairingState() {
            override fun toString(): String {
                return "StartPairingMode"
            }
        }

        // scanning is a flag kept apart from devices, so a non-empty device list and a finished
        // scan can be told apart.
        class ScanningState(
            val reader: ReaderModel,
            val devices: List<ReaderInfo>,
            val scanning: Boolean,
            val scanner: ModelScanner
        ) : PairingState() {
            override fun toString(): String {
                return "Scanning"
            }
        }

        class InfoState(
            val reader: ReaderModel,
            val bonded: Boolean
        ) : PairingState() {
            override fun toString(): String {
                return "Info"
            }
        }

        // From here through FinalizingBondingState every state carries reader, device and bonded;
        // those from BondingState on also carry the ReaderBonder, which BondFailedState drops in
        // favour of the BondError.
        class CheckingBondStatusState(
            val reader: ReaderModel,
            val device: ReaderInfo,
            val bonded: Boolean
        ) : PairingState() {
            override fun toString(): String {
                return "CheckingBondStatus"
            }
        }

        class BondingState(
            val reader: ReaderModel,
            val device: ReaderInfo,
            val bonded: Boolean,
            val bonder: ReaderBonder
        ) : PairingState() {
            override fun toString(): String {
                return "Bonding"
            }
        }

        // Holds its fields as lateinit properties with private setters behind a protected
        // no-argument constructor; the public constructor delegates to it and then assigns all
        // four fields. A lateinit field read before it is assigned throws
        // UninitializedPropertyAccessException. Because Kotlin does not allow lateinit on Boolean,
        // bonded instead starts as false.
        class AdvertisingStopNeededState protected constructor() : PairingState() {
            lateinit var reader: ReaderModel
                private set
            lateinit var device: ReaderInfo
                private set
            var bonded: Boolean = false
                private set
            lateinit var bonder: ReaderBonder
                private set

            constructor(
                reader: ReaderModel,
                device: ReaderInfo,
                bonded: Boolean,
                bonder: ReaderBonder
            ) : this() {
                this.reader = reader
                this.device = device
                this.bonded = bonded
                this.bonder = bonder
            }

            override fun toString(): String {
                return "AdvertisingStopNeeded"
            }
        }

        // ConfirmCodeState and ConfirmCodeOnReaderState have identical fields, so only the class
        // and its toString label tell them apart; matching code must test the type.
        class ConfirmCodeState(
            val code: Int,
            val reader: ReaderModel,
            val device: ReaderInfo,
            val bonded: Boolean,
            val bonder: ReaderBonder
        ) : PairingState() {
            override fun toString(): String {
                return "ConfirmCode"
            }
        }

        class ConfirmCodeOnReaderState(
            val code: Int,
            val reader: ReaderModel,
            val device: ReaderInfo,
            val bonded: Boolean,
            val bonder: ReaderBonder
        ) : PairingState() {
            override fun toString(): String {
                return "ConfirmCodeOnReader"
            }
        }

        class FinalizingBondingState(
            val reader: ReaderModel,
            val device: ReaderInfo,
            val bonded: Boolean,
            val bonder: ReaderBonder
        ) : PairingState() {
            override fun toString(): String {
                return "FinalizingBonding"
            }
        }

        // Keeps only the address and the CardReaderInfo result, without the reader, device or
        // bonder of the earlier steps.
        class BondSuccessState(
            val address: String,
            val bondResult: CardReaderInfo
        ) : PairingState() {
            override fun toString(): String {
                return "BondSuccess"
            }
        }

        // The only state whose label has variable content: toString returns "BondFailed[" followed
        // by the error's own string and "]".
        class BondFailedState(
            val error: ReaderBonder.BondError,
            val reader: ReaderModel,
            val device: ReaderInfo,
            val bonded: Boolean
        ) : PairingState() {
            override fun toString(): String {
                return "BondFailed[$error]"
            }
        }

        object InvalidState : PairingState() {
            override fun toString(): String {
                return "Invalid"
            }
        }
    }

    sealed class PairingAction {
        object StartAction : PairingAction() {
            override fun toString(): String {
                return "Start"
            }
        }

        object StopAction : PairingAction() {
            override fun toString(): String {
                return "Stop"
            }
        }

        object ReturnAction : PairingAction() {
            override fun toString(): String {
                return "Return"
            }
        }

        object ContinueAction : PairingAction() {
            override fun toString(): String {
                return "Continue"
            }
        }

        /**
         * SelectModelAction carries the chosen ReaderModel, while BondDeviceAction and
         * ForgetAction carry a device address string.
         */
        class SelectModelAction(val reader: ReaderModel) : PairingAction() {
            override fun toString(): String {
                return "SelectModel[$reader]"
            }
        }

        class BondDeviceAction(val address: String) : PairingAction() {
            override fun toString(): String {
                return "BondDevice[$address]"
            }
        }

        object ConfirmCodeAction : PairingAction() {
            override fun toString(): String {
                return "ConfirmCode"
            }
        }

        class ForgetAction(val address: String) : PairingAction() {
            override fun toString(): String {
                return "Forget[$address]"
            }
        }

        object ConnectReaderAction : PairingAction() {
            override fun toString(): String {
                return "ConnectReader"
            }
        }

        object InfoAction : PairingAction() {
            override fun toString(): String {
                return "Info"
            }
        }

        /**
         * The five internal actions wrap a state from UserConfigController, ModelSelector,
         * ModelScanner, ReaderBonder or ReaderController, and internal limits their construction
         * to this module. Their labels use javaClass.simpleName rather than the wrapped toString.
         * For example, wrapping UserConfigState.LoadingUserConfigState prints
         * "ReadersInfoLoaderStateChanged[LoadingUserConfigState]", not "...[Loading]".
         */
        internal class ReadersInfoLoaderStateChangedAction(val loaderState: UserConfigController.UserConfigState) : PairingAction() {
            override fun toString(): String {
                return "ReadersInfoLoaderStateChanged[" + loaderState.javaClass.simpleName + "]"
            }
        }

        internal class ReaderModelPickerStateChangedAction(val pickerState: ModelSelector.SelectorState) : PairingAction() {
            override fun toString(): String {
                return "ReaderModelPickerStateChanged[" + pickerState.javaClass.simpleName + "]"
            }
        }

        internal class ReaderScannerStateChangedAction(val scannerState: ModelScanner.ModelScannerState) : PairingAction() {
            override fun toString(): String {
                return "ReaderScannerStateChanged[" + scannerState.javaClass.simpleName + "]"
            }
        }

        internal class ReaderBonderStateChangedAction(val bonderState: ReaderBonder.BondState) : PairingAction() {
            override fun toString(): String {
                return "ReaderBonderStateChanged[" + bonderState.javaClass.simpleName + "]"
            }
        }

        internal class ReadersManagerStateChangedAction(val managerState: ReaderController.ReaderState) : PairingAction() {
            override fun toString(): String {
                return "ReadersManagerStateChanged[" + managerState.javaClass.simpleName + "]"
            }
        }
    }

    /**
     * Named companion, so callers write PairingController.create(...). Collaborators are passed as
     * factory functions rather than instances, which lets the implementation build a fresh
     * ModelScanner per ReaderModel and a ReaderBonder per ReaderModel and ReaderInfo pair.
     */
    companion object PairingControllerFactory {
        fun create(uuid: UUID,
                   controller: ReaderController,
                   tracker: EventTracker2,
                   userConfig: () -> UserConfigController,
                   modelSelector: () -> ModelSelector,
                   modelScanner: (ReaderModel) -> ModelScanner,
                   bonder: (ReaderModel, ReaderInfo) -> ReaderBonder,
                   dispatcher: Dispatcher): PairingController {
            // The same uuid reaches both the PairingListener and ReaderSettingsMachine; tracker
            // reaches the machine only through that listener.
            return ReaderSettingsMachine(uuid,
                    controller,
                    PairingListener.create(uuid, tracker),
                    userConfig,
                    modelSelector,
                    modelScanner,
                    bonder,
                    dispatcher)
        }
    }

}
