/*
 * Keeps the current Snapshot in a MutableValue, starting from Empty by default.
 */
package app.session

import app.observable.MutableValue
import app.session.ScreenState.Snapshot

internal class StateHolder(
    initial: Snapshot = Snapshot.Empty
) : ScreenState {
    private val state = MutableValue.create(initial)
}
