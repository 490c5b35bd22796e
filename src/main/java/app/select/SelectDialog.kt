/*
 * Shows a list of SelectOption items in a dialog, configured from its arguments bundle, and
 * reports picks to a host listener. onCreate reads the bundle and finds the host listeners.
 * onCreateView builds the list with a SelectOptionAdapter and sets up the toolbar and button,
 * reading the fields onCreate filled, so onCreate must run first. The adapter calls back into this
 * dialog. Single picks go to SingleListener and then the dialog closes. Each multi-select change
 * goes to MultiListener and the dialog stays open.
 */
package app.select

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import app.resources.AnimationIds
import app.resources.FontIds
import app.resources.LayoutIds
import app.resources.ResourceIds
import com.zalsavel.ui.components.selectcomponent.SelectComponent
import com.zalsavel.ui.components.selectcomponent.SelectOption
import com.zalsavel.ui.components.selectcomponent.SelectOptionList
import ui.dialog.AdaptiveDialogFragment

/**
 * Implements both adapter listener interfaces so the same object can be handed to the adapter for
 * either mode.
 */
class SelectDialog : AdaptiveDialogFragment(), SelectOptionAdapter.SingleItemListener, SelectOptionAdapter.MultiItemListener {

    private var options: SelectOptionList? = null
    /**
     * After onCreate this holds 0, not null, when the key is absent, because Bundle.getInt returns
     * 0 for missing keys; 0 means no title.
     */
    private var titleRes: Int? = null
    private var multiCtaTitleRes: Int? = null
    /**
     * Used until onCreate overwrites it from the bundle.
     */
    private var type = SelectComponent.SelectionMode.SINGLE
    private var navIconDescription :String? = null
    private var ctaDescription: String? = null
    /**
     * Either listener may stay null, and the matching callback is then dropped.
     */
    private var singleListener: SingleListener? = null
    private var multiListener : MultiListener? = null

    override fun getContentLayout(): Int {
        return LayoutIds.selectDialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Large screens get the dialogEnter window animation and others get dialogExit; the safe
        // calls skip this when there is no dialog or window.
        if (isLargeScreen()) {
            dialog?.window?.attributes?.windowAnimations = AnimationIds.dialogEnter
        } else {
            dialog?.window?.attributes?.windowAnimations = AnimationIds.dialogExit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The parent fragment is tried before the activity, and each listener is resolved on its
        // own, so a host may implement one, both or neither.
        singleListener = parentFragment as? SingleListener ?: activity as? SingleListener
        multiListener = parentFragment as? MultiListener ?: activity as? MultiListener

        // Only a missing bundle throws; missing keys inside it do not, since getInt yields 0 and
        // getString yields null.
        arguments?.let {
            options = it.getParcelable(EXTRAS_OPTIONS)
            titleRes = it.getInt(EXTRAS_TITLE)
            multiCtaTitleRes = it.getInt(EXTRAS_MULTI_CTA_TITLE)
            // The mode is stored as an ordinal: for example, 1 picks the second declared
            // SelectionMode, and a value outside the enum's range throws.
            type = SelectComponent.SelectionMode.values()[it.getInt(EXTRAS_TYPE)]
            navIconDescription = it.getString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION)
            ctaDescription = it.getString(EXTRAS_CTA_CONTENT_DESCRIPTION)
        } ?: throw IllegalArgumentException("Arguments must be set")
    }

    override fun onCreateView(inflater: LayoutInflater, 
                                       container: ViewGroup?, 
                                       savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout is inflated into this new LinearLayout, and inflate then returns that same
        // container, so the lookups below search its inflated children.
        val view = LinearLayout(activity)
        val rootView = inflater.inflate(getContentLayout(), view, true)
        val optionsLayout = rootView.findViewById<View>(ResourceIds.optionList) as ListView
        val ctaBtn = rootView.findViewById<Button>(ResourceIds.ctaButton)

        // Shadows the field with a non-null copy; a bundle without options fails here, not in
        // onCreate.
        val options = options ?: throw IllegalArgumentException("SelectOptions must be set to populate dialog")

        // This dialog is passed as both listeners, so the adapter's callbacks arrive at
        // onOptionSelected and onSelectionChanged below.
        val adapter = SelectOptionAdapter(requireContext(),
                                options.selectOptions,
                                this,
                                type,
                                this)
        optionsLayout.adapter = adapter

        setupToolbar(rootView)
        setupCtaButton(ctaBtn)

        return view
    }

    // Applies the title font to the toolbar's title text view
    private fun applyTitleFont(toolbar: Toolbar) {
        // Uses the first child TextView whose text equals the toolbar title, which exists only
        // after setTitle; if none matches, the font is left unchanged.
        val childCount = toolbar.childCount

        for (i in 0..childCount-1) {
            val child = toolbar.getChildAt(i)

            if (child is TextView) {
                if (child.text == toolbar.title) {
                    val font = ResourcesCompat.getFont(toolbar.context, FontIds.titleFont)
                    child.typeface = font
                    break
                }
            }
        }
    }

    private fun setupCtaButton(button:Button) {
        // Shown only in MULTI mode with a nonzero title resource; after onCreate the value is
        // never null, so a missing key (0) hides the button.
        if (type == SelectComponent.SelectionMode.MULTI && (multiCtaTitleRes == null || multiCtaTitleRes != 0)) {
            button.visibility = View.VISIBLE
            multiCtaTitleRes?.let {
                button.text = getString(it)
                button.contentDescription = ctaDescription
            }
            // Only closes the dialog, because each toggle has already been reported through
            // onSelectionChanged.
            button.setOnClickListener({ dismiss() })
        } else {
            button.visibility = View.GONE
        }
    }

    private fun setupToolbar(view:View) {
        val toolbar = view.findViewById<View>(ResourceIds.toolbar) as Toolbar
        // A title of 0, from a missing key, leaves both the toolbar title and the navigation
        // description unset.
        titleRes?.let {
            if (it != 0) {
                toolbar.setTitle(it)
                toolbar.setNavigationContentDescription(navIconDescription)
                applyTitleFont(toolbar)
            }
        }

        // Navigation always dismisses without reporting anything.
        toolbar.setNavigationOnClickListener { dismiss() }
    }

    /**
     * Both single modes report the pick and then close the dialog.
     */
    override fun onOptionSelected(option: SelectOption, index: Int) {
        singleListener?.onOptionChosen(option, index)
        dismiss()
    }

    /**
     * Reports the full current selection on each change and keeps the dialog open.
     */
    override fun onSelectionChanged(selectedOptions: List<SelectOption>) {
        multiListener?.onOptionsChosen(selectedOptions)
    }

    /**
     * Because it extends the adapter's listener, a host must also implement onOptionSelected,
     * although the adapter's calls go to the dialog.
     */
    interface SingleListener : SelectOptionAdapter.SingleItemListener {
        fun onOptionChosen(option: SelectOption, index: Int)
    }

    interface MultiListener : SelectOptionAdapter.MultiItemListener {
        fun onOptionsChosen(options: List<SelectOption>)
    }

    /**
     * Bundle keys read in onCreate.
     */
    companion object {
        private const val EXTRAS_OPTIONS = "EXTRAS_OPTIONS"
        private const val EXTRAS_TITLE = "EXTRAS_TITLE"
        private const val EXTRAS_TYPE = "EXTRAS_TYPE"
        private const val EXTRAS_MULTI_CTA_TITLE = "EXTRAS_MULTI_CTA_TITLE"
        private const val EXTRAS_CTA_CONTENT_DESCRIPTION = "EXTRAS_CTA_CONTENT_DESCRIPTION"
        private const val EXTRAS_NAV_ICON_CONTENT_DESCRIPTION = "EXTRAS_NAV_ICON_CONTENT_DESCRIPTION"
    }
}
