package analytics.dispatch

import android.content.Context
import app.observable.Observer
import app.thread.Dispatcher

class LazyStarter(

    dispatcher: Dispatcher = Dispatcher.DEFAULT,
    private val scanner: () -> DeviceController
) : Scheduler {

    /**
     * Built on the first schedule call, so scanner() is called and the subscription made only
     * then.
     */
    private val state: StateWatcher by lazy {
        StateWatcher(scanner(), dispatcher)
    }

    override fun schedule() {
        // active is updated on the dispatcher, so it can lag behind the controller's real state.
        if (!state.active) {
            state.scanner.start()
        }
    }

    class StateWatcher(val scanner: DeviceController, dispatcher: Dispatcher) {

        private val listener = object : Observer<DeviceController.State> {
            override fun onEvent(value: DeviceController.State) {
                active = value is DeviceController.State.Running
            }
        }
        var active = false

        init {
            scanner.state.addObserverWithContext(listener, dispatcher)
        }
    }

    companion object ScannerFactory {

        fun create(context: Context): LazyStarter {
            return LazyStarter(scanner = {
                DeviceController.create(context)
            })
        }
    }
}
