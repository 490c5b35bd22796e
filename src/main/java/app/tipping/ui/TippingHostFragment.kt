/*
 * Hosts the tipping settings flow: it styles the toolbar, the read-more link and the message, then
 * places TerminalTippingSelectionFragment in its child container. Child screens call back into it
 * to set the toolbar title and announce it, and to replace the container's content with a
 * back-stack entry. The read-more link reports an analytics event before opening the market data
 * URI given to newInstance. It reads the tipping flag from whichever fragment currently sits in
 * the container.
 */
package app.tipping.ui

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import accessibility.AccessibilityUtils
import analytics.Analytics
import nk.RefundsManager
import cardreader.feature.ColorIds
import cardreader.feature.DrawableIds
import cardreader.feature.FontIds
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ThemeIds
import cardreader.feature.ViewIds
import com.zalsavel.ui.components.message.OttoMessageComponent
import com.torlatro.sdk.feature.cardreader.ui.util.DimensionConverterKt.spToPx

class TippingHostFragment : RefundsManager() {

    private lateinit var toolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The theme is set on the activity before inflation, so it is in place when the layout is
        // built.
        requireActivity().setTheme(ThemeIds.tipping_settings_theme)

        return inflater.inflate(LayoutIds.fragment_tipping_host, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The URI is required. A missing key, or the null that newInstance may store, throws here
        // before any views are set up.
        val argument = arguments?.getString("TippingSettings.MarketData.Uri") ?: throw IllegalArgumentException("Unknown market data URI")
        toolbar = view.findViewById(ViewIds.tipping_settings_toolbar)
        toolbar.setNavigationIcon(DrawableIds.tipping_navigation_icon)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // mutate() gives this toolbar its own copy of the drawable, so the tint does not reach
            // other users of the same icon. Q and later use BlendModeColorFilter; older versions
            // use the PorterDuff form.
            toolbar.navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(requireContext().getColor(ColorIds.tipping_navigation_icon_tint), BlendMode.SRC_IN)
        } else {
            toolbar.navigationIcon?.mutate()?.setColorFilter(ContextCompat.getColor(requireContext(), ColorIds.tipping_navigation_icon_tint), PorterDuff.Mode.SRC_IN)
        }
        toolbar.setNavigationOnClickListener { view -> onNavigateBackClicked(view) }

        val moreInfoLinkView = view.findViewById<TextView>(ViewIds.tipping_settings_more_info)
        val moreInfoLink = SpannableStringBuilder()
        // Kotlin evaluates arguments left to right, so the start is the length before appending
        // (0) and the end is the length after. A link text of 9 characters gives the span 0 to 9,
        // which underlines the whole text.
        moreInfoLink.setSpan(UnderlineSpan(), moreInfoLink.length, moreInfoLink.append(getString(StringIds.tipping_more_info_link)).length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        moreInfoLinkView.text = SpannedString(moreInfoLink)
        moreInfoLinkView.setOnClickListener { view -> onOpenMarketDataClicked(argument, view) }

        val message = view.findViewById<OttoMessageComponent>(ViewIds.tipping_settings_message)
        // Resources.getFont needs API 26 and TextView.setLineHeight needs API 28, so each is
        // guarded by version and older devices keep the defaults.
        message.setLeadingIcon(0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            message.titleView.typeface = message.resources.getFont(FontIds.tipping_message_title_font)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            message.titleView.lineHeight = spToPx(20, message.context).toInt()
        }

        // add puts the selection screen in the container without a back-stack entry. Later screens
        // arrive through showChildFragment.
        childFragmentManager.beginTransaction()
                .add(ViewIds.tipping_settings_fragment_container, TerminalTippingSelectionFragment())
                .commit()
    }

    internal fun onNavigateBackClicked(view: View) {
        requireActivity().onBackPressed()
    }

    internal fun onOpenMarketDataClicked(marketDataUri: String?, view: View) {
        // The event is tracked before the activity starts, while the selection fragment is still
        // in the container.
        reportTippingEnabled()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketDataUri)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        startActivity(intent)
    }

    private fun reportTippingEnabled() {
        val fragment = childFragmentManager.findFragmentById(ViewIds.tipping_settings_fragment_container)
        // Falls back to false when the container is empty, the fragment has no arguments, or the
        // key was never written.
        val tipping = fragment?.arguments?.getBoolean("TippingSettings.TippingEnabled.Key") ?: false

        CardReaderFeature.container.ui
                .track(Analytics.AnalyticsEvent.ClickedReadMore(tipping))
    }

    fun showChildFragment(fragment: Fragment, tag: String) {
        val transaction = childFragmentManager.beginTransaction()
        // replace plus addToBackStack lets a back press on the child stack bring the previous
        // screen back into the container.
        transaction.replace(ViewIds.tipping_settings_fragment_container, fragment)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    fun applyToolbarInsets() {
        // Throws NoSuchElementException if the toolbar has no title view.
        val titleTextView = toolbar.children.first { it is TextView && it.text == toolbar.title }
        AccessibilityUtils.focusAndAnnounce(titleTextView, null, true)
    }

    fun setToolbarTitle(@StringRes title: Int) {
        toolbar.setTitle(title)

        // The subtitle is built from the subtitle template, with the resolved title string filled
        // in.
        toolbar.subtitle = getString(StringIds.tipping_toolbar_subtitle, getString(title))
    }

    companion object {

        /**
         * Stores the URI under the key that onViewCreated reads; a null value makes that read
         * throw.
         */
        fun newInstance(marketDataUri: String?) = TippingHostFragment().apply {
            arguments = bundleOf("TippingSettings.MarketData.Uri" to marketDataUri)
        }
    }
}
