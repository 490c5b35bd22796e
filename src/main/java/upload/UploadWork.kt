package upload

import analytics.dispatch.EventUploader
import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.observable.Observer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The periodic analytics upload: uploads every stored event and finishes when all sinks are done.
 */
class UploadWork(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val done = CountDownLatch(1)
        val uploader = EventUploader.create(applicationContext)
        uploader.state.addObserverWithContext(object : Observer<EventUploader.State> {
            override fun onEvent(event: EventUploader.State) {
                if (event is EventUploader.State.Idle) done.countDown()
            }
        }, app.thread.Dispatcher.DEFAULT)
        uploader.start()
        return if (done.await(10, TimeUnit.MINUTES)) Result.success() else Result.retry()
    }

    companion object {
        @JvmStatic
        fun buildRequest(intervalMillis: Long, requireNetwork: Boolean, requireCharging: Boolean): PeriodicWorkRequest =
            PeriodicWorkRequest.Builder(UploadWork::class.java, intervalMillis, TimeUnit.MILLISECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(if (requireNetwork) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED)
                        .setRequiresCharging(requireCharging)
                        .build()
                )
                .build()
    }
}
