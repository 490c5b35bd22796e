/*
 * Shows a fixed image on a custom-amount screen that sits inside a tipping host fragment.
 * newInstance packs the settings into arguments. onViewCreated sets the host's toolbar title and
 * insets, then reads the image resource back from those arguments.
 */
package app.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds

class TerminalTippingCustomAmountFragment : Fragment() {

    companion object Factory {
        val fragmentTag: String = "TerminalTippingCustomAmountFragment"

        fun newInstance(isTippingEnabled: Boolean, imageRes: Int) =
            TerminalTippingCustomAmountFragment().apply {
                arguments = bundleOf(
                    "TippingSettings.TippingEnabled.Key" to isTippingEnabled,
                    "TerminalTippingCustomAmountFragment.Image.Key" to imageRes,
                )
            }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(LayoutIds.tippingCustomAmount, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null when there is no parent or it is another type, in which case both toolbar calls are
        // skipped.
        val hostFragment = parentFragment as? TippingHostFragment

        hostFragment?.setToolbarTitle(StringIds.tippingTitle)
        hostFragment?.applyToolbarInsets()

        // getInt returns 0 for a missing key, so the placeholder is used only when arguments
        // itself is null.
        val imageRes =
            arguments?.getInt("TerminalTippingCustomAmountFragment.Image.Key")
                ?: ColorRes.placeholderImage
        view.findViewById<ImageView>(ViewIds.image)
            .setImageResource(imageRes)
    }
}
