/*
 * Exposes the reader's connection state as an observable online/offline value. Factory.create
 * builds the implementation, which derives that value from a DeviceController's state and is
 * notified on the given dispatcher.
 */
package card.reader

import app.observable.Observable
import app.thread.Dispatcher
import bluetooth.DeviceController

interface ReaderController {

    val state: Observable<ConnectionState>

    sealed class ConnectionState {
        object OfflineState : ConnectionState()
        object OnlineState : ConnectionState()
    }

    companion object Factory {

        fun create(deviceController: DeviceController, dispatcher: Dispatcher): ReaderController {
            return ReaderStateController(deviceController, dispatcher)
        }
    }
}
