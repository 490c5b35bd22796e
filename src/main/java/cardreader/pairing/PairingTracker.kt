/*
 * Turns pairing state transitions into analytics events. Each onStateChange call runs a series of
 * independent checks against the previous and next PairingState, so a single transition can emit
 * several events. For example, SelectModelState to ScanningState sends ClickedStartScanning and
 * then ViewedScanning. sendEvent builds a JSON details object from the session id and whatever
 * optional model, reason and device are given, wraps it in an EventRecord, and passes it to the
 * EventTracker2.
 */
package cardreader.pairing

import analytics.dispatch.EventRecord
import analytics.dispatch.EventTracker2
import cardreader.pairing.PairingController.PairingState
import cardreader.pairing.PairingController.PairingState.AdvertisingStopNeededState
import cardreader.pairing.PairingController.PairingState.BluetoothDisabledState
import cardreader.pairing.PairingController.PairingState.BondFailedState
import cardreader.pairing.PairingController.PairingState.BondSuccessState
import cardreader.pairing.PairingController.PairingState.BondingState
import cardreader.pairing.PairingController.PairingState.CheckingBondStatusState
import cardreader.pairing.PairingController.PairingState.ConfirmCodeOnReaderState
import cardreader.pairing.PairingController.PairingState.ConfirmCodeState
import cardreader.pairing.PairingController.PairingState.FinalizingBondingState
import cardreader.pairing.PairingController.PairingState.InfoState
import cardreader.pairing.PairingController.PairingState.LoadingModelsState
import cardreader.pairing.PairingController.PairingState.ScanningState
import cardreader.pairing.PairingController.PairingState.SelectModelState
import cardreader.pairing.PairingController.PairingState.StartPairingModeState
import cardreader.pairing.ReaderBonder.BondError
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import json.JsonObject2

/**
 * sessionId is stamped on every event, and modelName supplies the readerType text whenever an
 * event carries a model.
 */
internal class PairingTracker(
    private val sessionId: String,
    private val modelName: (ReaderModel) -> String,
    private val eventLogger: EventTracker2
) : PairingListener {

    /**
     * Each optional argument adds its keys only when it is non-null, so an event sent without a
     * model has no readerType key.
     */
    private fun sendEvent(event: String, screen: String, model: ReaderModel? = null, reason: String? = null, device: ReaderInfo? = null) {
        val details = JsonObject2()

        details.put("sdkVersionV2", "2.16.2")

        details.put("sessionId", sessionId)

        model?.let {
            details.put("readerType", modelName(it))
        }

        reason?.let {
            details.put("reason", it)
        }

        // Device details add the reader name, a colour label from colorText and ON or OFF from
        // powerStateText.
        device?.let {
            details.put("name", it.name)
            details.put("rssi", it.productId)
            details.put("color", it.color.colorText)
            details.put("powerState", it.isEnabled.powerStateText)
        }
        // The record is always filed under CardReader and Pairing, with the screen and the event
        // name varying per call.
        val replacement: EventRecord = EventRecord("CardReader", "Pairing", screen, event, details)
        eventLogger.track(replacement)
    }

    override fun onStateChange(previous: PairingState, next: PairingState) {
        // The pattern of previous !is X and next is X fires only on entry into a state type, so
        // staying in SelectModelState across updates does not resend ViewedWizard.
        if (previous !is SelectModelState && next is SelectModelState) {
            sendEvent("ViewedWizard", "Wizard")
        }

        if (previous is SelectModelState && next is ScanningState) {
            sendEvent("ClickedStartScanning", "Scanning", next.reader)
        }

        // Starting a scan from pairing mode is logged as the same click as starting it from model
        // selection, and the entry check below then also adds ViewedScanning.
        if (previous is StartPairingModeState && next is ScanningState) {
            sendEvent("ClickedStartScanning", "Scanning", next.reader)
        }

        if (previous !is ScanningState && next is ScanningState) {
            sendEvent("ViewedScanning", "Scanning", next.reader)
        }

        // A device counts as new if no previous device shares both its imageUrl and its isEnabled
        // flag. A known image that switches from off to on is therefore reported again. Only the
        // first new device per update is sent, so two new devices arriving together produce one
        // FoundDevice event.
        if (previous is ScanningState && next is ScanningState) {
            val current = (previous as ScanningState).devices
            // The first device in the new scan result that was not already reported with the same power state
            val newDevice = next.devices.firstOrNull { device -> current.none { it.imageUrl == device.imageUrl && it.isEnabled == device.isEnabled } }
            if (newDevice != null) {
                sendEvent("FoundDevice", "Scanning", next.reader, device = newDevice)
            }
        }

        // Leaving scanning for any of these three states is logged as a cancelled exit, using the
        // reader of the scanning state being left.
        if (previous is ScanningState && (next is CheckingBondStatusState || next is StartPairingModeState || next is LoadingModelsState)) {
            sendEvent("ExitedScanning", "Scanning", (previous as ScanningState).reader, "Cancelled")
        }

        // Bonding start is logged only when reached from the bond-status check; entering
        // BondingState from any other state sends nothing.
        if (previous is CheckingBondStatusState && next is BondingState) {
            sendEvent("ViewedBondingStarted", "Bonding", next.reader)
        }

        if (previous !is ConfirmCodeState && next is ConfirmCodeState) {
            sendEvent("ViewedConfirmCode", "Bonding", next.reader, device = next.device)
        }

        // User clicks are not observed directly; they are inferred from the step-to-step
        // transitions of the confirmation flow.
        if (previous is ConfirmCodeState && next is ConfirmCodeOnReaderState) {
            sendEvent("ClickedConfirmOnPhone", "Bonding", next.reader, device = next.device)
        }

        if (previous is ConfirmCodeOnReaderState && next is FinalizingBondingState) {
            sendEvent("ClickedConfirmOnReader", "Bonding", next.reader, device = next.device)
        }

        if (previous !is FinalizingBondingState && next is FinalizingBondingState) {
            sendEvent("ViewedBondingFinalizing", "Bonding", next.reader, device = next.device)
        }

        if (previous !is AdvertisingStopNeededState && next is AdvertisingStopNeededState) {
            sendEvent("ViewedAdvertisingStopNeeded", "Bonding", next.reader, device = next.device)
        }

        if (previous !is BondSuccessState && next is BondSuccessState) {
            // The model here comes from the bond result, not from a reader field of the state.
            sendEvent("ViewedBondingFinished", "Bonding", next.bondResult.model)
        }

        if (previous !is BondFailedState && next is BondFailedState) {
            // This when has no else branch, so it must cover every BondError value, and any new
            // value needs a reason label added here before the code compiles.
            val reason = when (next.error) {
                BondError.Cancelled -> "Canceled"
                BondError.Failed -> "Failed"
                BondError.TransportError -> "TransportError"
                BondError.InvalidHardware -> "HardwareError"
                BondError.CodeRejected -> "CodeRejected"
                BondError.ConfirmCodeTimeout -> "Timeout"
                BondError.InvalidPublicKey -> "InvalidPublicKey"
                BondError.InvalidNonce -> "InvalidNonce"
                BondError.NoEncryption -> "NoEncryption"
            }
            sendEvent("ViewedBondingFailed", "Bonding", (next as BondFailedState).reader, reason)
        }

        // Help and Bluetooth-disabled views are sent without a model, so they carry only the
        // session id.
        if (previous !is InfoState && next is InfoState) {
            sendEvent("ViewedHelpView", "HelpView")
        }

        if (previous !is BluetoothDisabledState && next is BluetoothDisabledState) {
            sendEvent("ViewedBluetoothDisabled", "Permissions")
        }
    }

    /**
     * Maps each reader colour to the label sent in the color field.
     */
    private val ReaderColor.colorText: String
        get() = when (this) {
            ReaderColor.White -> "LIGHT"
            ReaderColor.Black -> "DARK"
            ReaderColor.Ocean -> "OCEAN"
            ReaderColor.Unknown -> ""
        }

    /**
     * Converts the device's isEnabled flag to the ON or OFF text sent as powerState.
     */
    private val Boolean.powerStateText: String
        get() = when (this) {
            true -> "ON"
            false -> "OFF"
        }
}
