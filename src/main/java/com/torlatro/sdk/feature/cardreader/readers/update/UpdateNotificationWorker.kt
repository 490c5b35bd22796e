/*
 * WorkManager worker that shows the foreground notification during a reader update. doWork
 * collects the events flow of an UpdateController, which is resolved lazily from Keys. Each Notify
 * state replaces the foreground notification, while Idle and Stopped are ignored. The work
 * succeeds when the flow completes; on an IllegalStateException it logs the error and fails.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateController.UpdateState
import context.factory.KeyTag
import context.factory.Keys
import kotlinx.coroutines.CancellationException
import lifecycle.LaunchException
import app.logging.Logger2

class UpdateNotificationWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    private val controller: UpdateController by lazy {
        Keys.INSTANCE.resolve(KeyTag(UpdateController::class.java), null)
    }

    private suspend fun collectStates() {
        controller.events.collect {
            when (it) {
                is UpdateState.Notify -> showNotification(it.notification.build())
                UpdateState.Idle, UpdateState.Stopped -> Unit
            }
        }
    }

    private suspend fun showNotification(notification: Notification) {
        val foregroundInfo =
            if (Build.VERSION.SDK_INT >= 34)
                // Using one fixed ID means each Notify updates the same foreground notification.
                // From API 34 on, a foreground service type must also be given.
                ForegroundInfo(-1231646415, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else ForegroundInfo(-1231646415, notification)

        setForeground(foregroundInfo)
    }

    override suspend fun doWork(): Result {
        return try {
            collectStates()
            Result.success()
        } catch (e: IllegalStateException) {
            // CancellationException extends IllegalStateException, so it is rethrown here; this
            // lets worker cancellation proceed instead of being logged as a failure.
            if (e is CancellationException) throw e
            val message = "UpdateNotificationWorker - ${e.message}"
            Logger2.get("UpdateNotificationWorker")
                .d(message, LaunchException("UpdateNotificationWorker", message, e))
            Result.failure()
        }
    }
}
