package driver2

import android.os.Handler
import android.os.Looper
import android.widget.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/**
 * android.widget.Filter as on a device: the filtering runs on a worker thread and its results come
 * back on the caller's looper (Robolectric's own shadow filters at once on the calling thread,
 * where a filter that waits for an answer from the main looper cannot).
 */
@Implements(Filter::class)
class WorkerThreadFilter {
    @RealObject
    private lateinit var filter: Filter

    @Implementation
    fun filter(constraint: CharSequence?, listener: Filter.FilterListener?) {
        val caller = Handler(Looper.myLooper()!!)
        val resultsType = Class.forName("android.widget.Filter\$FilterResults")
        Thread {
            val results = ReflectionHelpers.callInstanceMethod<Any>(filter, "performFiltering", from(CharSequence::class.java, constraint))
            caller.post {
                ReflectionHelpers.callInstanceMethod<Any>(filter, "publishResults", from(CharSequence::class.java, constraint), from(resultsType, results))
                listener?.onFilterComplete(if (results == null) 0 else ReflectionHelpers.getField<Int>(results, "count"))
            }
        }.start()
    }
}
