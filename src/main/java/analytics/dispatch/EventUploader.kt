package analytics.dispatch

import android.content.Context
import app.observable.MutableValue
import app.observable.Observable
import app.observable.Observer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs one upload of every stored event: a StateDispatcher for each registered event sink. It
 * is Running from start until every sink's dispatcher is Idle.
 */
class EventUploader private constructor(
    private val store: EventStore,
    private val sinks: List<EventSink>,
    private val executor: app.thread.Dispatcher,
) {
    sealed class State {
        object Idle : State()
        object Running : State()
    }

    private val mutableState = MutableValue.create<State>(State.Idle)
    val state: Observable<State> get() = mutableState

    fun start() {
        if (!mutableState.update { State.Running }) return
        if (sinks.isEmpty()) {
            mutableState.update { State.Idle }
            return
        }
        var running = sinks.size
        sinks.forEach { sink ->
            val dispatcher = StateDispatcher(sink, store, executor)
            dispatcher.state.addObserverWithContext(object : Observer<Dispatcher.State> {
                override fun onEvent(event: Dispatcher.State) {
                    if (event is Dispatcher.State.Idle) {
                        dispatcher.state.removeObserver(this)
                        if (--running == 0) mutableState.update { State.Idle }
                    }
                }
            }, executor)
            dispatcher.start()
        }
    }

    companion object {
        /**
         * Where the tracked events are uploaded; the app's analytics start registers them.
         */
        @JvmField
        val sinks: MutableList<EventSink> = CopyOnWriteArrayList()

        @JvmStatic
        fun create(context: Context) =
            EventUploader(EventStore.FACTORY.create(context), sinks.toList(), app.thread.Dispatcher.DEFAULT)
    }
}
