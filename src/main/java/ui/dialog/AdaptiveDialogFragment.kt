/*
 * Base dialog that inflates a shared root layout and places the subclass layout in its content
 * container. A boolean resource marks large screens and chooses the dialog theme and window
 * animation.
 */
package ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import app.resources.StyleIds

abstract class AdaptiveDialogFragment : DialogFragment() {
    /**
     * Lazy because requireContext only works once the fragment is attached; the value is read at
     * first use and kept.
     */
    private val largeScreen: Boolean by lazy { requireContext().resources.getBoolean(ColorIds.isLargeScreen) }

    abstract fun getContentLayout(): Int

    init {
        // The theme argument is 0, so the theme comes from the getTheme override.
        setStyle(STYLE_NO_FRAME, 0)
    }

    override fun getTheme(): Int = if (isLargeScreen())  StyleIds.largeScreenTheme else  StyleIds.smallScreenTheme

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val isLarge = isLargeScreen()
        // Without a dialog or window this is null, and the animation is left unchanged.
        val lpWindow = dialog?.window?.attributes

        if (isLarge)
            lpWindow?.windowAnimations =  StyleIds.largeScreenAnimation
        else
            lpWindow?.windowAnimations =  StyleIds.smallScreenAnimation
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The window resizes when the soft keyboard is shown.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val root = inflater.inflate( LayoutIds.dialogRoot, container, false) ?: return null
        val contentId = getContentLayout()
        // The cast throws if the root has no view with this id or that view isn't a ViewGroup.
        val contentContainer = root.findViewById<View>( ResourceIds.contentContainer) as ViewGroup
        // attachToRoot is true, so the content becomes a child of the container and isn't returned
        // separately.
        inflater.inflate(contentId, contentContainer, true)
        return root
    }

    fun isLargeScreen(): Boolean {
        return largeScreen
    }
}
