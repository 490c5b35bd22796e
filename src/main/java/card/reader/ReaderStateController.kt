/*
 * Keeps an observable connection state derived from the device controller. The state starts as
 * OfflineState, and every device-state notification, delivered through the given dispatcher,
 * recomputes it.
 */
package card.reader

import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import bluetooth.DeviceController
import card.reader.ReaderController.ConnectionState

internal class ReaderStateController(
    deviceController: DeviceController,
    dispatcher: Dispatcher
) :
    ReaderController {

    private val stateHolder = MutableValue.create<ConnectionState>(
        ConnectionState.OfflineState
    )

    override val state = stateHolder

    /**
     * The previous value is ignored, so each update depends only on the newest device state.
     */
    private val stateListener = Observer<DeviceController.State> { deviceState ->
        stateHolder.update { _ ->
            when (deviceState) {
                is DeviceController.State.Denied,
                is DeviceController.State.Disabled -> ConnectionState.OnlineState
                else -> ConnectionState.OfflineState
            }
        }
    }

    init {
        deviceController.state.addObserverWithContext(stateListener, dispatcher)
    }
}
