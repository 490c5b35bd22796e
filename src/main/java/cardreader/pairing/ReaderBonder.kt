/*
 * Defines bonding with a card reader: callers send BondEvents through dispatch and observe the
 * BondState it publishes, such as code confirmation, done with reader info, or failed with a
 * BondError. create chooses the implementation from the reader model.
 */
package cardreader.pairing

import app.cardreader.session.ReaderController
import app.cardreader.session.readersTransport
import app.observable.Observable
import app.payment4.ConnectionController
import app.thread.Dispatcher
import app.update.storage.KeyManager
import bluetooth.DeviceController
import card.reader.CardReaderInfo
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import payment.state.PaymentStateMachine2
import payment.state.ReaderBonderV1
import payment.state.ReaderBonderV2
import usb.UsbComponentManager
import usb.transport.TransportUtil

interface ReaderBonder {

    fun dispatch(event: BondEvent)

    val state: Observable<BondState>

    sealed class BondState {
        object IdleState : BondState()

        object ConnectingState : BondState()

        // toString leaves out the code, so a printed state does not reveal it.
        class ConfirmCodeState(val code: Int) : BondState() {
            override fun toString(): String = "ConfirmCode"
        }

        class ConfirmCodeOnReaderState(val code: Int) : BondState() {
            override fun toString(): String = "ConfirmCodeOnReader"
        }

        object FinalizingState : BondState() {
            override fun toString(): String = "Finalizing"
        }

        class DoneState(val id: String, val info: CardReaderInfo) : BondState() {
            override fun toString(): String = "Done"
        }

        // Unlike the other states, the printed text includes the error name.
        class FailedState(val error: BondError) : BondState() {
            override fun toString(): String = "Failed[$error]"
        }
    }

    /**
     * Carried by FailedState to say why bonding stopped.
     */
    enum class BondError {
        Cancelled, Failed, TransportError, InvalidHardware, CodeRejected, ConfirmCodeTimeout, InvalidPublicKey, InvalidNonce, NoEncryption
    }

    /**
     * Inputs accepted by dispatch; each is a singleton whose toString gives its short name.
     */
    sealed class BondEvent {
        object StartEvent : BondEvent() {
            override fun toString(): String = "Start"
        }

        object StopEvent : BondEvent() {
            override fun toString(): String = "Stop"
        }

        object ConfirmCodeEvent : BondEvent() {
            override fun toString(): String = "ConfirmCode"
        }

        object ContinueBondingEvent : BondEvent() {
            override fun toString(): String = "ContinueBonding"
        }
    }

    companion object {
        /**
         * The when has no else branch, so the three cases below cover every ReaderModel.
         */
        fun create(
            deviceController: DeviceController,
            controller: ReaderController,
            keyManager: KeyManager,
            model: ReaderModel,
            readerId: String,
            deviceAddress: String,
            color: ReaderColor,
            userConfig: Observable<UserConfig?>,
            usbManager: UsbComponentManager
        ): ReaderBonder = when (model) {
            // V1 gets a channel opened right away on the device address with 1.
            ReaderModel.DatecsV1 -> ReaderBonderV1(
                deviceController, deviceController.openChannel(
                    deviceAddress, 1
                ), readerId, controller
            )
            ReaderModel.DatecsV2 -> {
                val transport = TransportUtil.createTransport(usbManager, readerId, null)
                val dispatcher = Dispatcher.readersTransport
                // The lambda opens channel 2 and builds the connection and payment state machine
                // only when ReaderBonderV2 calls it, while the USB transport is created at once.
                ReaderBonderV2(
                    controller, keyManager, dispatcher, deviceAddress, {
                        val channel = deviceController.openChannel(deviceAddress, 2)
                        val connection = ConnectionController.create(channel, transport)
                        PaymentStateMachine2(channel, readerId, color, userConfig, connection)
                    })
            }
            // No bonder exists for this model, so asking for one throws.
            ReaderModel.DatecsTouchV1 -> throw AssertionError("Not supported reader")
        }
    }
}
