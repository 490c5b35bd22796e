/*
 * Builds an information page from an InfoContent supplied by the subclass: a toolbar whose
 * navigation button acts as back, a title, three numbered items, an optional description and a
 * footer with clickable links. All binding happens in one pass in onViewCreated. Tapping a footer
 * link asks the subclass for an Intent through createLinkIntent and starts it only if one is
 * returned. At a large font scale the three item icons lose their background color.
 */
package app.ui.feedback

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.torlatro.sdk.feature.qrc.ui.view.HtmlClickableTextViewCompat
import accessibility.Accessibility
import feedbackres.ColorIds
import feedbackres.FooterLinkStyle
import feedbackres.InfoLayoutIds
import feedbackres.InfoViewIds
import qrc.activation.InfoLink
import qrc.activation.LinkTextBuilder

abstract class InfoFragment : Fragment() {
    private lateinit var toolbar: Toolbar
    private lateinit var infoTitle: TextView
    private lateinit var infoItemOne: TextView
    private lateinit var infoItemTwo: TextView
    private lateinit var infoItemThree: TextView
    private lateinit var infoDescription: TextView
    private lateinit var infoFooter: HtmlClickableTextViewCompat
    private lateinit var infoContainerOne: View
    private lateinit var infoContainerTwo: View
    private lateinit var infoContainerThree: View

    /**
     * Read in full during onViewCreated; a null description hides that view.
     */
    abstract val infoContent: InfoContent
    /**
     * Returning null makes a tap on that link do nothing.
     */
    abstract fun createLinkIntent(infoLink: InfoLink): Intent?

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(InfoLayoutIds.infoView,
                                container,
                                false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(InfoViewIds.toolbar)
        toolbar.title = infoContent.toolbarTitle
        toolbar.setNavigationOnClickListener { view ->
            navigateBack(view)
        }

        infoTitle = view.findViewById(InfoViewIds.infoTitle)
        infoTitle.text = infoContent.title

        infoContainerOne = view.findViewById(InfoViewIds.itemOneContainer)
        infoItemOne = view.findViewById(InfoViewIds.itemOne)
        infoItemOne.text = infoContent.itemOne
        // The container gets a spoken label that carries the item number, so an item "Open
        // settings" is announced as "1. Open settings".
        infoContainerOne.contentDescription = "1. ${infoContent.itemOne}"

        infoContainerTwo = view.findViewById(InfoViewIds.itemTwoContainer)
        infoItemTwo = view.findViewById(InfoViewIds.itemTwo)
        infoItemTwo.text = infoContent.itemTwo
        infoContainerTwo.contentDescription = "2. ${infoContent.itemTwo}"

        infoContainerThree = view.findViewById(InfoViewIds.itemThreeContainer)
        infoItemThree = view.findViewById(InfoViewIds.itemThree)
        infoItemThree.text = infoContent.itemThree
        infoContainerThree.contentDescription = "3. ${infoContent.itemThree}"

        infoDescription = view.findViewById(InfoViewIds.infoDescription)
        val descriptionText = infoContent.description
        if (descriptionText != null) {
            infoDescription.text = descriptionText
        } else {
            // GONE rather than empty text, so a missing description takes no space in the layout.
            infoDescription.visibility = View.GONE
        }

        val text = infoContent.footer
        // Links are drawn in the linkColor resource, resolved against the current context.
        val textColor = ContextCompat.getColor(requireContext(), ColorIds.linkColor)
        val builder = LinkTextBuilder(
            text,
            textColor
        )

        // One handler is registered per InfoLink value, keyed by its linkId. The lambda captures
        // that enum constant, so createLinkIntent learns which link was tapped.
        InfoLink.values().forEach {
            builder.addLink(it.linkId) {
                createLinkIntent(it)?.let { intent ->
                    startActivity(intent)
                }
            }
        }

        val clickable = builder.build()

        infoFooter = view.findViewById(InfoViewIds.infoFooter)
        infoFooter.setLinkStyle(FooterLinkStyle.bold)
        infoFooter.setClickableText(clickable)

        // Only at a large font scale are the backgrounds behind the item icons set to transparent;
        // otherwise they keep the color from the layout.
        if (Accessibility.isLargeFontScale(requireContext())) {
            val transparentColor = ContextCompat.getColor(
                requireContext(),
                android.R.color.transparent
            )

            val iconOne: TextView = view.findViewById(InfoViewIds.itemOneIcon)
            val iconTwo: TextView = view.findViewById(InfoViewIds.itemTwoIcon)
            val iconThree: TextView = view.findViewById(InfoViewIds.itemThreeIcon)

            iconOne.setBackgroundColor(transparentColor)
            iconTwo.setBackgroundColor(transparentColor)
            iconThree.setBackgroundColor(transparentColor)
        }
    }

    /**
     * The view argument is unused; going back is delegated to the activity's back press handling.
     */
    private fun navigateBack(view: View) {
        requireActivity().onBackPressed()
    }

}
