/*
 * Shows a completion page with a title from a string resource chosen by the subclass and an
 * animated check mark. onViewCreated binds the views and starts the animation, and the animation's
 * end is reported through onCompletionAnimationEnd. onDestroyView stops the drawable and drops its
 * callbacks, so the end hook does not fire for a destroyed view.
 */
package app.ui.feedback

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import feedbackres.AnimationIds
import feedbackres.InfoLayoutIds
import feedbackres.InfoViewIds

abstract class CompletionFragment : Fragment() {
    private lateinit var completedTitle: TextView
    private lateinit var completionCheck: ImageView
    /**
     * Kept only so stopCompletionAnimation can reach the drawable; it is null when the drawable
     * could not be created and after onDestroyView.
     */
    private var checkAnimation: AnimatedVectorDrawableCompat? = null

    /**
     * Its count is passed to getString, so it must be a string resource id.
     */
    abstract val content: ItemCount
    /**
     * Runs from the drawable's end callback; it is not reached once onDestroyView has cleared that
     * callback.
     */
    abstract fun onCompletionAnimationEnd()

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(InfoLayoutIds.completionPage, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        stopCompletionAnimation()
        checkAnimation = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        completedTitle = view.findViewById(InfoViewIds.completedTitle)
        completionCheck = view.findViewById(InfoViewIds.completionCheck)

        // Both calls use the lateinit views found above, so they must stay after the lookups.
        bindCompletedTitle()
        startCompletionAnimation()
    }

    private fun bindCompletedTitle() {
        completedTitle.text = getString(content.count)
    }

    private fun startCompletionAnimation() {
        val animation = AnimatedVectorDrawableCompat
            .create(requireContext(), AnimationIds.completionCheck)
        checkAnimation = animation
        if (animation != null) {
            completionCheck.setImageDrawable(animation)
            // checkAnimation already points at the new drawable, so this stops it and clears its
            // callbacks before the single end callback is registered.
            stopCompletionAnimation()
            animation.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                override fun onAnimationEnd(drawable: Drawable) {
                    super.onAnimationEnd(drawable)
                    onCompletionAnimationEnd()
                }
            })
            animation.start()
        }
    }

    private fun stopCompletionAnimation() {
        checkAnimation?.let { animation ->
            if (animation.isRunning) {
                animation.stop()
            }
            animation.clearAnimationCallbacks()
        }
    }
}
