/*
 * Helpers that start or stop an Android animator on a target view.
 */
package app.ui.ext

import android.animation.Animator
import android.view.View

//#region Animator

fun Animator.cancelSafely() {
    // Ending a running animator first applies its final values before cancel runs.
    if (this.isRunning) this.end()
    this.cancel()
}

fun Animator.startWithTarget(animationTarget: View?) {
    this.apply {
        this.setTarget(animationTarget)
        this.start()
    }
}

fun Animator.startAndEnd(animationTarget: View?) {
    this.apply {
        this.setTarget(animationTarget)
        this.start()
        // Ending right after start applies the final values at once.
        this.end()
    }
}
