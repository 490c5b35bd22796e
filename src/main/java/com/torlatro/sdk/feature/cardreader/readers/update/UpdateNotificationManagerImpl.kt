/*
 * Turns the provider's item lists into a notification state and tells the worker linker when a
 * notification appears or goes away. Each ProviderState arrives through onEvent on the given
 * dispatcher. reduce maps it to Idle or Notify, staying on the reader already shown while that
 * reader is still listed. The result is stored in the state holder and copied to the events flow.
 * mutate is registered with the holder and receives the old and new states, from which it sends
 * Shown or Hidden. Failures are posted straight to the updater during reduce rather than kept as a
 * state.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.FailedItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.PendingItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.ProgressItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateItem.ReadyItem
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateController.UpdateState as State
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateStateProvider.ProviderState
import app.observable.MutableValue
import app.observable.Observer
import app.thread.Dispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Tracks card reader update progress and displays the matching notification.
 */
internal class UpdateNotificationManagerImpl(
    private val messages: NotificationProvider,
    private val notifier: CardReaderUpdater,
    private val linker: UpdateWorkerLinker,
    provider: UpdateStateProvider,
    dispatcher: Dispatcher
) : UpdateController, Observer<ProviderState> {

    /**
     * Starts Idle; mutate is given to the holder as its change hook, which is where linker
     * messages come from.
     */
    private val stateProvider = MutableValue.create<State>(State.Idle, ::mutate)
    private val stateFlow = MutableStateFlow<State>(State.Stopped)

    // UpdateController implementation
    override val state: MutableValue<State> get() = stateProvider

    // UpdateController implementation
    override val events: SharedFlow<State> get() = stateFlow

    init {
        provider.state.addObserverWithContext(this, dispatcher)
    }

    ////////////////////////////////////////////////////////////////////////////////
    // observer implementation

    override fun onEvent(event: ProviderState) {
        // The reduced value is written to stateFlow inside the update block, so collectors of
        // events see each result as it is computed.
        stateProvider.update { state ->
            reduce(state, event).also {
                stateFlow.value = it
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // internal api

    internal fun mutate(oldState: State, newState: State) {
        if (newState is State.Notify) {
            // Shown is sent again when the tag is unchanged but the notification differs by
            // reference, for example when a progress tick's createNotification call yields a new
            // instance.
            if (oldState !is State.Notify || newState.notification !== oldState.notification) {
                linker.send(UpdateWorkerLinker.LinkerEvent.Shown)
            }
        } else {
            // Hidden goes out only when the state enters Idle, so consecutive Idle results send
            // nothing.
            if (newState is State.Idle && oldState !is State.Idle)
                linker.send(UpdateWorkerLinker.LinkerEvent.Hidden)
        }
    }

    internal fun reduce(state: State, event: ProviderState): State {
        // The only other ProviderState is Empty, which always yields Idle.
        if (event !is ProviderState.Items) {
            return State.Idle
        }

        // An Items event from UpdateStateProviderImpl is never empty, because that class publishes
        // Empty instead, so first() has an element.
        val item = (state as? State.Notify)?.let { notify -> event.items.find { it.name == notify.tag } }
            ?: event.items.first()

        // PendingItem is not expected here because the provider drops pending items. A FailedItem
        // posts the failure notification under UPDATE_FAILED and returns Idle, so mutate then
        // sends Hidden if a notification was showing.
        return when (item) {
            is ProgressItem -> State.Notify(
                item.name,
                messages.createNotification(NotificationProvider.NotificationState.Progress(item.percent))
            )

            is FailedItem -> State.Idle.also {
                // show new message if failed
                notifier.update(UPDATE_FAILED, messages.createNotification(NotificationProvider.NotificationState.Failure))
            }

            is ReadyItem -> State.Notify(
                item.name,
                messages.createNotification(NotificationProvider.NotificationState.Hidden)
            )

            is PendingItem -> throw AssertionError()
        }
    }

    companion object {
        /**
         * Id passed with the failure notification to CardReaderUpdater.update.
         */
        private const val UPDATE_FAILED = -14125123
    }
}
