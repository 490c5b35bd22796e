/*
 * Contract for a component that exposes reader update states both as an Observable and as a Flow;
 * Notify carries the tag and notification to show. create wires UpdateNotificationManagerImpl from
 * the notification provider, a reader updater, a worker linker and a state provider. The state
 * provider and the manager share one readersCache dispatcher.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import cardreader.update.NotificationFactory
import kotlinx.coroutines.flow.Flow
import app.observable.Observable
import app.cardreader.session.ReaderController
import app.cardreader.session.readersCache
import app.thread.Dispatcher

interface UpdateController {
    companion object {
        fun create(
            context: Context,
            controller: ReaderController,
            provider: NotificationProvider
        ): UpdateController {
            val dispatcher = Dispatcher.readersCache
            val stateProvider = UpdateStateProvider.create(controller, dispatcher)
            val updater = CardReaderUpdater.factory.create(context)
            val linker = UpdateWorkerLinker.create(context)
            return UpdateNotificationManagerImpl(
                provider,
                updater,
                linker,
                stateProvider,
                dispatcher
            )
        }
    }

    sealed class UpdateState {
        class Notify(val tag: String, val notification: NotificationFactory) : UpdateState()
        object Idle : UpdateState()
        object Stopped : UpdateState()
    }

    val state: Observable<UpdateState>
    val events: Flow<UpdateState>
}
