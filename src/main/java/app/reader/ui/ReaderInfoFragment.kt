/*
 * Shows the paired card readers as a list, built from reader-info events published by the
 * activity-scoped ReaderSelectionViewModel. Each event is sorted and turned into
 * ItemListAdapter.ItemModel rows, which then replace the adapter's list. Building each row also
 * sends a spoken accessibility announcement for that reader. Tapping a row dispatches a Select
 * action back to the view model. The enter transition is postponed when the view is created and
 * started after the first render.
 */
package app.reader.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import analytics.Analytics
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.connection.ConnectionState
import app.connection.Timing
import livedata.asLiveData
import app.reader.display.ReaderDisplayMapper
import card.reader.Result2
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.ColorRes
import cardreader.feature.LayoutIds
import cardreader.feature.StringIds
import cardreader.feature.ThemeColors
import cardreader.feature.ViewIds
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import reader.viewmodel.ReaderState
import java.util.concurrent.TimeUnit

internal class ReaderInfoFragment: Fragment() {
    companion object {
        fun newInstance(): Fragment {
            return ReaderInfoFragment()
        }
    }

    private val viewModel: ReaderSelectionViewModel by activityViewModels()

    /**
     * Created lazily on first use, and shared by every connected row that gets an animated
     * chevron. onDestroyView stops it only if it was created, so teardown never builds one just to
     * stop it.
     */
    private val cardReader = lazy { AnimatedVectorDrawableCompat.create(requireContext(), ColorRes.linkAnimation) }
    /**
     * Sends the ViewedReaderList analytics event for the first rendered list and then clears
     * itself, so later renders skip it. Because it is a field, it fires once per fragment
     * instance, not once per view.
     */
    private var listCallback: ((List<ConnectionState>) -> Unit)? = { it: List<ConnectionState> ->
        val event = Analytics.AnalyticsEvent.ViewedReaderList(it)
        CardReaderFeature.container.ui.track(event)
        listCallback = null
    }
    private val stateObserver = Observer<ReaderState.ReaderStateEvent> { event ->
        onStateChanged(event)
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private lateinit var adapter: ItemListAdapter
    private var accessibilityManager: AccessibilityManager? = null
    /**
     * Stays false until the first announcement has been dropped; onViewCreated resets it, so each
     * new view swallows one announcement again.
     */
    private var skipAnnouncement = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds.readerInfoFragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (cardReader.isInitialized()) {
            cardReader.value?.stop()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no reader-info event arrives within one second, the postponed transition starts on
        // its own.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        recyclerView = view.findViewById(ViewIds.recyclerView)
        toolbar = view.findViewById(ViewIds.toolbar)

        toolbar.setNavigationOnClickListener { onBackClicked(it) }
        accessibilityManager = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        skipAnnouncement = false

        adapter = ItemListAdapter(layoutInflater) {
            viewModel.dispatch(ReaderState.ReaderAction.Select(it))
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter

        // Observation is tied to viewLifecycleOwner, so events stop when the view is destroyed and
        // resume for a recreated view.
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    private fun onStateChanged(event: ReaderState.ReaderStateEvent) {
        if (event is ReaderState.ReaderStateEvent.ReaderInfoEvent) {
            renderContent(event)
        }
    }

    private fun renderContent(event: ReaderState.ReaderStateEvent.ReaderInfoEvent) {
        // Two stable sorts run in turn, so the later sort by name decides the order and model
        // order only breaks ties. For example, two readers both named X list the DatecsV2 before
        // the DatecsV1. A DatecsTouchV1 in the list makes rendering throw.
        val items = event.readers
            .asSequence()
            .sortedBy { connection ->
                when (connection.config.model) {
                    ReaderModel.DatecsV2 -> 0
                    ReaderModel.DatecsV1 -> 1
                    ReaderModel.DatecsTouchV1 -> throw IllegalStateException("Should not appear in paired list")
                }
            }
            .sortedBy { it.config.name }
            .map { buildRowModel(it) }
            .toList()

        adapter.items = items
        adapter.notifyDataSetChanged()
        // Posted to the list's queue, so the postponed transition starts after the rows just
        // handed to the adapter have been queued for layout.
        recyclerView.post { startTransitionDeferred() }

        listCallback?.invoke(event.readers)
    }

    private fun startTransitionDeferred() {
        startPostponedEnterTransition()
    }

    /**
     * Called once per reader on every render, so each render also sends one announcement per
     * reader.
     */
    private fun buildRowModel(connection: ConnectionState): ItemListAdapter.ItemModel {
        announceRow(connection)

        val img = ReaderDisplayMapper.map(connection.config.model, connection.config.color)
        // Despite its name, this holds the status string resource chosen by connection state.
        val secondaryVisible: Int = when (connection) {
            is ConnectionState.Disconnected -> StringIds.statusDisconnected
            is ConnectionState.Sleeping -> StringIds.statusConnecting
            is ConnectionState.Connected -> StringIds.statusConnected
        }
        val subtitleColor: Int = when (connection) {
            is ConnectionState.Disconnected -> ContextCompat.getColor(requireContext(), ThemeColors.statusInactive)
            is ConnectionState.Sleeping -> ContextCompat.getColor(requireContext(), ThemeColors.statusInactive)
            is ConnectionState.Connected -> ContextCompat.getColor(requireContext(), ThemeColors.statusActive)
        }
        // Connected readers whose link is Paused or Running get no chevron; any other link state
        // uses the shared animated drawable, which may be null.
        val chevron: AnimatedVectorDrawableCompat? = when (connection) {
            is ConnectionState.Disconnected -> null
            is ConnectionState.Sleeping -> null
            is ConnectionState.Connected -> when (connection.link) {
                is Timing.Paused, is Timing.Running -> null
                else -> cardReader.value
            }
        }

        // Only connected readers get a battery icon. Success2 picks the charging icon. For
        // Failure2 the value picks a level: above 85 is level 4, 26 to 85 is level 3, 11 to 25 is
        // level 2, 1 to 10 is level 1, and 0 or below is level 0. For example, 50 gives level 3.
        val batteryLevel: Int? = when (val session = (connection as? ConnectionState.Connected)?.session) {
            is Result2.Success2 -> ColorRes.batteryCharging
            is Result2.Failure2 ->
                if (session.value > 85) {
                    ColorRes.batteryLevel4
                } else if (session.value > 25) {
                    ColorRes.batteryLevel3
                } else if (session.value > 10) {
                    ColorRes.batteryLevel2
                } else if (session.value > 0) {
                    ColorRes.batteryLevel1
                } else {
                    ColorRes.batteryLevel0
                }
            else -> null
        }

        // Uses the same session cases as the battery icon, so the spoken description matches the
        // icon shown.
        val chevronContentDescription: String? = when (val session = (connection as? ConnectionState.Connected)?.session) {
            is Result2.Success2 -> getString(StringIds.batteryCharging)
            is Result2.Failure2 -> describeBattery(session)
            else -> null
        }

        return ItemListAdapter.ItemModel(
            connection.id,
            connection.config.name,
            img.iconRes,
            img.labelRes,
            subtitleColor,
            secondaryVisible,
            batteryLevel,
            chevron,
            chevronContentDescription
        )
    }

    private fun announceRow(connection: ConnectionState) {
        val img = ReaderDisplayMapper.map(connection.config.model, connection.config.color)
        // The reader's name is spoken without its fixed leading prefix.
        val rowText = "${getString(img.labelRes)}, ${connection.config.name.removePrefix("Acme ")}"
        // An Absent session gives null, and announce then sends nothing for that reader.
        val announcement = when (connection) {
            is ConnectionState.Disconnected -> "$rowText, ${getString(StringIds.statusDisconnected)}"
            is ConnectionState.Sleeping -> "$rowText, ${getString(StringIds.statusConnecting)}"
            is ConnectionState.Connected -> when (val session = connection.session) {
                is Result2.Success2 -> "$rowText, ${getString(StringIds.statusConnected)}, ${getString(StringIds.batteryCharging)}"
                is Result2.Failure2 -> "$rowText, ${getString(StringIds.statusConnected)}, ${describeBattery(session)}"
                is Result2.Absent -> null
            }
        }

        announce(announcement)
    }

    private fun announce(text: String?) {
        if (text == null) {
            return
        }
        val mgr = accessibilityManager
        // While accessibility is off, nothing is sent and the skip flag is not used up.
        if (mgr?.isEnabled == true) {
            // The first announcement after the view is created is swallowed.
            if (skipAnnouncement) {
                AccessibilityEvent.obtain().also {
                    it.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                    it.text.add(text)
                }.also { accessibilityManager?.sendAccessibilityEvent(it) }
            } else {
                skipAnnouncement = true
            }
        }
    }

    private fun describeBattery(failure: Result2.Failure2): String {
        // The format string's %@ placeholder is replaced with the raw value; for example, 40 puts
        // "40" in place of %@, and the battery description string follows after a comma.
        return "${getString(StringIds.batteryPercentFormat).replace("%@", failure.value.toString())}, ${getString(StringIds.batteryDescription)}"
    }
}
