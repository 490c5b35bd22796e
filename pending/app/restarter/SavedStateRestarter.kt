/*
 * Binds a save/restore controller to an owner's lifecycle. attach registers a Recreator observer
 * and hands the lifecycle to the controller. performRestore attaches on first use and then passes
 * the bundle on, while performSave forwards the output bundle. Attaching needs the lifecycle still
 * INITIALIZED, and restoring must happen before STARTED.
 */
package app.restarter

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.a_2

internal class SavedStateRestarter private constructor(
    private val owner: CompletionContent
) {

    private var isRestored = false
    val controller: a_2 = a_2()

    internal fun attach() {
        val lifecycle = owner.lifecycle
        // Stage is 1 only in INITIALIZED, so the check below fails in any later state.
        val stage = if (lifecycle.currentState == Lifecycle.State.INITIALIZED) 1 else 0
        check(stage != 0) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.addObserver(Recreator(owner))
        controller.e(lifecycle)
        isRestored = true
    }

    internal fun performRestore(bundle: Bundle?) {
        // This flag keeps an explicit attach followed by a restore from registering a second
        // Recreator.
        if (!isRestored) {
            attach()
        }
        val lifecycle = owner.lifecycle
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "performRestore cannot be called when owner is ${lifecycle.currentState}" }
        controller.f(bundle)
    }

    internal fun performSave(outBundle: Bundle) = controller.g(outBundle)

    companion object Factory {
        @JvmStatic
        fun create(owner: CompletionContent) = SavedStateRestarter(owner)
    }
}
