/*
 * Each read of Factory.create builds a new StateHolder, so no two callers share state.
 */
package app.session

interface ScreenState {
    companion object Factory {
        val create: ScreenState
            get() = StateHolder()
    }

    sealed class Snapshot {
        object Empty : Snapshot() {
            override fun toString() = "Empty"
        }
    }
}
