package livedata

import android.os.Looper
import androidx.lifecycle.LiveData
import app.observable.Observable
import app.observable.Observer

/**
 * LiveData view of an app Observable: it follows the source while it has active observers and
 * delivers each value on the main thread.
 */
class StateLiveDataAdapter<T>(private val source: Observable<T>) : LiveData<T>() {

    private val observer = Observer<T> {
        if (Looper.myLooper() == Looper.getMainLooper()) value = it else postValue(it)
    }

    override fun onActive() {
        source.addObserver(observer)
    }

    override fun onInactive() {
        source.removeObserver(observer)
    }

    companion object {
        @JvmStatic
        fun <T> asLiveData(source: Observable<T>): LiveData<T> = StateLiveDataAdapter(source)

        @JvmStatic
        fun <T> toLiveData(source: Observable<T>): LiveData<T> = StateLiveDataAdapter(source)
    }
}

fun <T> Observable<T>.toLiveData(): LiveData<T> = StateLiveDataAdapter(this)

fun <T> Observable<T>.adapt(): LiveData<T> = StateLiveDataAdapter(this)

fun <T> Observable<T>.asLiveData(): LiveData<T> = StateLiveDataAdapter(this)
