/*
 * Shows a reader help screen with a button to buy a reader and an underlined contact-support link.
 * The buy button records ClickedBuyReaderHelp and opens the default purchase link. The contact
 * link gets its click handler only when an AuthStatusEvent arrives from the activity-scoped view
 * model, and that event decides whether the DatecsV2 support link or the general one opens. Links
 * are resolved through the host in the Account translation scope. When no app can open a link, the
 * failure is logged instead of propagating.
 */
package app.reader.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import analytics.Analytics
import app.logging.Logger2
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import reader.viewmodel.ReaderState
import livedata.asLiveData

internal class ReaderSupportFragment : Fragment() {

    companion object {
        fun create(): Fragment {
            return ReaderSupportFragment()
        }
    }

    private val viewModel: ReaderSelectionViewModel by activityViewModels()

    private lateinit var toolbar: Toolbar
    private lateinit var buyCardReaderButton: Button
    private lateinit var contactSupport: TextView

    /**
     * Only AuthStatusEvent is handled; other event types leave the screen unchanged.
     */
    private val stateObserver = Observer<ReaderState.ReaderStateEvent> { onStateChanged(it) }

    private fun onStateChanged(event: ReaderState.ReaderStateEvent?) {
        when (event) {
            is ReaderState.ReaderStateEvent.AuthStatusEvent -> showContactSupport(event)
        }
    }

    private fun openDefaultLink() {
        val defLink = CardReaderFeature.container.host.translateById(
            Translations.TranslationScope.Account,
            StringIds.defaultLink
        )
        // startActivity throws ActivityNotFoundException when no installed app handles a VIEW
        // intent for this URI, and that case is only logged here.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(defLink)))
        } catch (e: ActivityNotFoundException) {
            Logger2.infoFragment.error("Error, no activity found to handle $defLink", e)
        }
    }

    private fun showContactSupport(event: ReaderState.ReaderStateEvent.AuthStatusEvent) {
        val isDatecsV2 = event.reader == ReaderModel.DatecsV2
        // Each event replaces the previous listener, so the latest reader decides which link a tap
        // opens. Before the first event, this fragment attaches no listener.
        contactSupport.setOnClickListener { onContactSupportClick(isDatecsV2, it) }
    }

    private fun onContactSupportClick(isDatecsV2: Boolean, view: View) {
        // Tracking runs before the link is opened, so the click is recorded even if no app can
        // handle the link.
        trackContactSupportClick()
        openSupportLink(isDatecsV2)
    }

    private fun openSupportLink(isDatecsV2: Boolean) {
        val link = CardReaderFeature.container.host.translateById(
            Translations.TranslationScope.Account,
            if (isDatecsV2) {
                StringIds.contactSupportLinkV2
            } else {
                StringIds.contactSupportLink
            }
        )
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            Logger2.infoFragment.error("Error, no activity found to handle $link", e)
        }
    }

    private fun onNavigateUp(view: View) {
        activity?.onBackPressed()
    }

    private fun onBuyClick(view: View) {
        trackBuyReaderClick()
        openDefaultLink()
    }

    private fun trackBuyReaderClick() {
        CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ClickedBuyReaderHelp)
    }

    private fun trackContactSupportClick() {
        CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ClickedContactSupport)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.supportFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(ViewIds.toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigateUp)
        toolbar.setTitle(StringIds.supportTitle)
        buyCardReaderButton = view.findViewById(ViewIds.buyCardReader)
        buyCardReaderButton.setOnClickListener(this::onBuyClick)
        contactSupport = view.findViewById(ViewIds.contactSupport)

        // Underline the contact support text
        val stringBuilder = SpannableStringBuilder()
        val underline: UnderlineSpan = UnderlineSpan()
        // The builder is still empty here, so startIndex is 0 and the span covers exactly the
        // support text.
        val startIndex = stringBuilder.length
        stringBuilder.append(getString(StringIds.contactSupportText))
        val endIndex = stringBuilder.length
        // INCLUSIVE_EXCLUSIVE would stretch the underline over text inserted at its start but not
        // at its end. Nothing is inserted later, so it covers just this text.
        stringBuilder.setSpan(
            underline, startIndex, endIndex,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Wraps the builder in an immutable SpannedString before handing it to the TextView.
        contactSupport.text = SpannedString(stringBuilder)

        // Observing comes last so contactSupport is assigned before showContactSupport can use it.
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
    }
}
