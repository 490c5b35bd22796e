/*
 * Defines how readers of one model are scanned for. Callers push actions into dispatch and watch
 * the resulting ModelScannerState through state. Actions come from two sides: user intents (start,
 * stop, select by name) and device events (scan thread started or stopped, Bluetooth switched on
 * or off, advertisements found or lost). The companion factory picks a classic or LE reader
 * description for the given model and wraps it in a DefaultReaderScanner together with the device
 * controller and the optional reader controller.
 */
package cardreader.pairing

import app.observable.Observable
import bluetooth.Advertisement
import bluetooth.DeviceController
import bluetooth.ScanIterator
import card.reader.ReaderController
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import payment.state.fifthUuid

/**
 * The reader scanner is able to scan for all readers of a certain model.
 */
interface ModelScanner {

    /**
     * Single entry point for both user intents and device events; an implementation folds each
     * action into a new state published through state.
     */
    fun dispatch(event: ModelScannerAction)

    /**
     * ReaderModelPickerScanner reacts only to ScanningState from this stream and reads its devices
     * list.
     */
    val state: Observable<ModelScannerState>

    /**
     * The scanner can change the state through user events, or through Bluetooth events.
     */
    sealed class ModelScannerState {

        /**
         * The initial state
         */
        object InitialState : ModelScannerState() {
            override fun toString(): String = "Initial"
        }

        /**
         * Waiting for Bluetooth initialized
         */
        object InitializingScannerState : ModelScannerState() {
            override fun toString(): String = "InitializingScanner"
        }

        /**
         * Bluetooth is needed,
         * should be enabled, and then restart the scanner
         */
        object BluetoothDisabledState : ModelScannerState() {
            override fun toString(): String = "BluetoothDisabled"
        }

        // Carries the state that was current when stopping began.
        class StoppingScannerState(val previousState: ModelScannerState) : ModelScannerState() {
            override fun toString(): String = "StoppingScanner"
        }

        // Holds the devices found so far together with the ScanIterator of the running scan;
        // ReaderModelPickerScanner copies devices from each ScanningState it observes.
        class ScanningState(val devices: List<ReaderInfo>,
                            val scanner: ScanIterator,
        ) : ModelScannerState() {
            override fun toString(): String = "Scanning"

        }

        class DoneState(val device: ReaderInfo) : ModelScannerState() {
            /**
             * The text includes the device's imageUrl, not its name or address.
             */
            override fun toString(): String = "Done[${device.imageUrl}]"
        }

        // reason is private, so code outside the class cannot tell a cancelled scan from a failed
        // one, and toString leaves it out.
        class FailedState(private val reason: ScanFailure) : ModelScannerState() {
            override fun toString(): String = "Failed"
        }
    }

    /**
     * Actions that a scanner can perform
     */
    sealed class ModelScannerAction {

        object StartAction : ModelScannerAction() {
            override fun toString(): String = "Start"
        }

        object StopAction : ModelScannerAction() {
            override fun toString(): String = "Stop"
        }

        class SelectAction(val name: String) : ModelScannerAction() {
            override fun toString(): String = "Select[$name]"
        }

        /**
         * Events received by the scanner that change its state.
         */
        sealed class DeviceEvent : ModelScannerAction() {

            object ScannerThreadStopped : DeviceEvent() {
                override fun toString(): String = "ScannerThreadStopped"
            }

            class ScannerThreadStarted(val scanner: ScanIterator) : DeviceEvent() {
                override fun toString(): String = "ScannerThreadStarted"
            }

            /**
             * Nested under DeviceEvent but extends ModelScannerAction directly, so a check for
             * DeviceEvent does not match it; the same holds for DeviceLost.
             */
            class DeviceFound(val device: Advertisement, val bluetoothEnabled: Boolean) : ModelScannerAction() {
                override fun toString(): String = "DeviceFound[${device.name},${device.address}]"
            }

            object BluetoothEnabledEvent : DeviceEvent() {
                override fun toString(): String = "BluetoothEnabled"
            }

            object BluetoothDisabledEvent : DeviceEvent() {
                override fun toString(): String = "BluetoothDisabled"
            }

            class DeviceLost(val device: Advertisement) : ModelScannerAction() {
                override fun toString(): String = "DeviceLost[${device.name},${device.address}]"
            }
        }
    }

    enum class ScanFailure {
        Cancelled,
        Failed,
    }

    companion object {
        /**
         * readerController may be null and is passed through unchanged as stateHolder.
         */
        fun create(model: ReaderModel,
                   deviceController: DeviceController,
                   readerController: ReaderController?,
        ): ModelScanner = when (model) {
            // DatecsV1 is scanned as a ClassicReader and DatecsV2 as an LeReader keyed by
            // fifthUuid; any other model throws IllegalArgumentException, so callers may pass only
            // these two.
            ReaderModel.DatecsV1 -> ClassicReader(model, 0x1f00)
            ReaderModel.DatecsV2 -> LeReader(model, fifthUuid)
            else -> throw IllegalArgumentException("Can't scan for reader $model")
        }.let { reader ->
            DefaultReaderScanner(deviceController, reader, stateHolder = readerController)
        }
    }
}
