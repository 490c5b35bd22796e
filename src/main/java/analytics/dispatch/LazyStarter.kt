package analytics.dispatch

import android.content.Context
import app.observable.Observer
import app.thread.Dispatcher

class LazyStarter(

    dispatcher: Dispatcher = Dispatcher.DEFAULT,
    private val uploader: () -> EventUploader
) : Scheduler {

    /**
     * Built on the first schedule call, so uploader() is called and the subscription made only
     * then.
     */
    private val state: StateWatcher by lazy {
        StateWatcher(uploader(), dispatcher)
    }

    override fun schedule() {
        // active is updated on the dispatcher, so it can lag behind the uploader's real state.
        if (!state.active) {
            state.uploader.start()
        }
    }

    class StateWatcher(val uploader: EventUploader, dispatcher: Dispatcher) {

        private val listener = object : Observer<EventUploader.State> {
            override fun onEvent(value: EventUploader.State) {
                active = value is EventUploader.State.Running
            }
        }
        var active = false

        init {
            uploader.state.addObserverWithContext(listener, dispatcher)
        }
    }

    companion object UploaderFactory {

        fun create(context: Context): LazyStarter {
            return LazyStarter(uploader = {
                EventUploader.create(context)
            })
        }
    }
}
