package livedata

import androidx.lifecycle.LiveData
import app.observable.Observable
import app.observable.Observer
import app.thread.Dispatcher

/**
 * LiveData view of an app [Observable]: it watches the source only while it has active observers
 * and hands each value on on the main thread. A new watch starts with the source's current value.
 */
class StateLiveDataAdapter<T>(private val source: Observable<T>) : LiveData<T>(), Observer<T> {

    override fun onActive() {
        source.addObserverWithContext(this, Dispatcher.Main)
    }

    override fun onInactive() {
        source.removeObserver(this)
    }

    override fun onEvent(event: T) {
        value = event
    }

    companion object {
        @JvmStatic
        fun <T> asLiveData(source: Observable<T>): LiveData<T> = StateLiveDataAdapter(source)
    }
}

fun <T> Observable<T>.asLiveData(): LiveData<T> = StateLiveDataAdapter(this)
