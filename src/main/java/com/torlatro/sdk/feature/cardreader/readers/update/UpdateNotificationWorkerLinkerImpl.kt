/*
 * A two-state switch that turns Shown and Hidden messages into scheduling or cancelling on the
 * UpdateNotifier. send runs reduce inside the holder. mutate, registered as the holder's change
 * hook, acts only on real transitions: Shown moves Active to Idle and schedules, and Hidden moves
 * Idle back to Active and cancels. Repeated messages leave the state as it is, so nothing is
 * scheduled or cancelled twice in a row.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.feature.cardreader.readers.update.UpdateWorkerLinker.LinkerEvent
import cardreader.update.UpdateNotifier
import app.observable.MutableValue

internal class UpdateNotificationWorkerLinkerImpl(private val notifier: UpdateNotifier) : UpdateWorkerLinker {
    sealed class State {
        object Idle : State()
        object Active : State()
    }

    /**
     * Starts Active, so a first Hidden does nothing and a first Shown schedules.
     */
    private val stateHolder = MutableValue.create<State>(State.Active, ::mutate)

    override fun send(event: LinkerEvent) {
        stateHolder.update { reduce(it, event) }
    }

    internal fun mutate(oldState: State, newState: State) {
        if (oldState !is State.Idle && newState is State.Idle) {
            notifier.schedule()
        }

        if (oldState !is State.Active && newState is State.Active) {
            notifier.cancel()
        }
    }

    internal fun reduce(state: State, event: LinkerEvent) = when (state) {
        is State.Active -> reduceFromActive(state, event)
        is State.Idle -> reduceFromIdle(state, event)
    }

    private fun reduceFromIdle(state: State.Idle, event: LinkerEvent) = when (event) {
        is LinkerEvent.Shown -> state
        is LinkerEvent.Hidden -> State.Active
    }

    private fun reduceFromActive(state: State.Active, event: LinkerEvent) = when (event) {
        is LinkerEvent.Shown -> State.Idle
        is LinkerEvent.Hidden -> state
    }
}
