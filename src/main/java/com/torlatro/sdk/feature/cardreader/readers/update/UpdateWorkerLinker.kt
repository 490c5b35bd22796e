/*
 * Bridge that passes notification shown and hidden events to the update scheduler; create wires
 * the linker to an UpdateNotificationScheduler built from the context.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import cardreader.update.UpdateNotificationScheduler

internal interface UpdateWorkerLinker {

    sealed class LinkerEvent {
        object Shown : LinkerEvent()
        object Hidden : LinkerEvent()
    }

    fun send(event: LinkerEvent)

    companion object {
        fun create(context: Context): UpdateWorkerLinker =
            UpdateNotificationWorkerLinkerImpl(UpdateNotificationScheduler(context))
    }
}
