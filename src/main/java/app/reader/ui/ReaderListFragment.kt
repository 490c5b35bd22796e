/*
 * Lists card reader models in a RecyclerView from the activity-shared reader-selection state and
 * offers a link to buy a reader. Each ReaderListEvent is mapped through toReaderItem into adapter
 * rows, and the postponed enter transition is released after the next layout pass. Tapping a row
 * dispatches ReaderInfoClicked to the view model, while the buy entry opens a translated link and
 * records an analytics event. One animated drawable is created per view and handed to every row
 * that has enabled readers. Its callbacks are cleared and it is stopped when the view is
 * destroyed.
 */
package app.reader.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import analytics.Analytics
import card.reader.Translations
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.PluralIds
import cardreader.feature.StringIds
import cardreader.feature.ViewIds
import cardreader.pairing.ReaderInfo
import cardreader.pairing.ReaderModelEntry
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.util.AnimatableCallback
import app.reader.display.ReaderDisplayMapper
import reader.viewmodel.ReaderState
import livedata.asLiveData
import java.util.concurrent.TimeUnit

internal class ReaderListFragment : Fragment() {
    companion object {
        fun create(): Fragment = ReaderListFragment()
    }

    private lateinit var recyclerView: RecyclerView
    private val viewModel: ReaderSelectionViewModel by activityViewModels()
    private val stateObserver = Observer<ReaderState.ReaderStateEvent> { onStateChanged(it) }
    private lateinit var adapter: ReaderListAdapter
    private lateinit var toolbar: Toolbar

    private var loadingAnimation: AnimatedVectorDrawableCompat? = null
    /**
     * Runs right after the buy link is launched and records ClickedBuyReaderWizard.
     */
    private var afterLinkAction: () -> Unit = {
        CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ClickedBuyReaderWizard)
    }

    private fun onStateChanged(event: ReaderState.ReaderStateEvent?) {
        when (event) {
            is ReaderState.ReaderStateEvent.ReaderListEvent -> showReaderList(event)
        }
    }

    private fun onBuyReaderClick() {
        // Resolves the defaultLink string in the Account translation scope through the host.
        val link = CardReaderFeature.container.host.translateById(
            Translations.TranslationScope.Account,
            StringIds.defaultLink
        )

        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        afterLinkAction()

    }

    private fun onReaderInfoClick(model: ReaderModel) {
        viewModel.dispatch(ReaderState.ReaderAction.ReaderInfoClicked(model))
    }

    private fun showReaderList(event: ReaderState.ReaderStateEvent.ReaderListEvent) {
        // Replaces the whole list and redraws every row, so no per-item change animation is
        // produced.
        adapter.items = event.readers.mapTo(ArrayList(), this::toReaderItem)
        adapter.notifyDataSetChanged()

        // Start the postponed transition once the list has been laid out
        recyclerView.post { startPostponedEnterTransition() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(LayoutIds.readerList, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the callback registered in onViewCreated, which was given this view's
        // RecyclerView, before stopping the drawable.
        loadingAnimation?.clearAnimationCallbacks()
        loadingAnimation?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /**
         * Postpone enter transition until the readers are loaded
         */
        postponeEnterTransition(1, TimeUnit.SECONDS)
        recyclerView = view.findViewById(ViewIds.recyclerView)
        toolbar = view.findViewById(ViewIds.toolbar)
        toolbar.setNavigationOnClickListener(this::onBackClick)
        // The adapter takes the buy callback directly, while the per-row info callback is attached
        // to each item in toReaderItem.
        adapter = ReaderListAdapter(layoutInflater, this::onBuyReaderClick)
        recyclerView.layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.VERTICAL,
            false
        )
        // create can return null; then no callback is registered and every row gets a null
        // animation.
        loadingAnimation =
            AnimatedVectorDrawableCompat.create(view.context, ColorRes.loadingAnimation).also {
                it?.registerAnimationCallback(AnimatableCallback(recyclerView, it))
            }
        recyclerView.adapter = adapter
        // Registered last so the adapter and layout manager are in place before showReaderList can
        // run.
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    private fun onBackClick(view: View) {
        activity?.onBackPressed()
    }

    /**
     * Builds one row from a model entry: icon and label come from ReaderDisplayMapper with
     * ReaderColor.Unknown, and the count includes only enabled readers. For example, three readers
     * with two enabled give "2 " plus the plural string for quantity 2, along with the loading
     * animation. Zero enabled give a null count and no animation.
     */
    private fun toReaderItem(pair: ReaderModelEntry): ReaderListAdapter.ReaderItem {
        val displayInfo = ReaderDisplayMapper.map(pair.model, ReaderColor.Unknown)
        val filteredReaders = pair.readers.filter(ReaderInfo::isEnabled)
        return ReaderListAdapter.ReaderItem(
            pair.model,
            ::onReaderInfoClick,
            displayInfo.iconRes,
            displayInfo.labelRes,
            StringIds.readerListLabel,
            if (filteredReaders.isNotEmpty()) filteredReaders.size.toString() + " " + resources.getQuantityString(
                PluralIds.readersCount,
                filteredReaders.size
            )
            else null,
            if (filteredReaders.isNotEmpty()) {
                // Every row with enabled readers receives this same drawable instance rather than
                // its own copy.
                loadingAnimation
            } else {
                null
            }
        )
    }
}
