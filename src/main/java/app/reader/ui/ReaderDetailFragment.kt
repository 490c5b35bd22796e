/*
 * Shows the details of the card reader held in the activity-scoped ReaderSelectionViewModel,
 * rebuilt from each ReaderDetailEvent it emits, and lets the user forget that reader.
 * onViewCreated wires the toolbar and RecyclerView and then observes the shared state. showReader
 * turns each detail event into a header row chosen by connection and link state, followed by
 * key/value detail rows, and hands the whole list to ReaderInfoAdapter. The adapter's forget
 * callback opens a confirmation dialog that dispatches ReaderAction.Forget. Three analytics
 * lambdas report the first displayed reader, the dialog being shown and the confirmed forget.
 */
package app.reader.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import analytics.Analytics
import app.reader.display.ReaderDisplayMapper
import livedata.asLiveData
import card.reader.CardReaderInfo
import card.reader.ContactlessCheck
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import cardreader.feature.R
import app.connection.ConnectionState
import app.connection.Timing
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import reader.viewmodel.ReaderState.ReaderAction
import reader.viewmodel.ReaderState.ReaderStateEvent
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class ReaderDetailFragment : Fragment() {

    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ReaderInfoAdapter

    // Tracks the first displayed reader only, then unregisters itself
    private var readerListener: ((ConnectionState) -> Unit)? = { state ->
        CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ViewedReaderDetails(state))
        readerListener = null
    }
    private var onDialogShown: (ConnectionState) -> Unit = { state ->
        CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ViewedForgetPopup(state))
    }

    private var onForgetConfirmed: (ConnectionState) -> Unit = { state ->
        CardReaderFeature.container.ui.track(Analytics.AnalyticsEvent.ClickedForgetReader(state))
    }

    private val viewModel by activityViewModels<ReaderSelectionViewModel>()

    /**
     * Held in a field so onDestroyView can dismiss a dialog that is still open when the view goes
     * away.
     */
    private var dialog: AlertDialog? = null

    companion object {
        fun newInstance(): Fragment = ReaderDetailFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_reader_detail, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        // Checking isInitialized keeps this cleanup from creating the lazy drawable just to stop
        // it.
        if (loadingAnimation.isInitialized()) {
            loadingAnimation.value?.stop()
        }
        // Dismissing here keeps the dialog window from staying open after the fragment's view has
        // been destroyed.
        dialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The enter transition waits for showReader to post startPostponedEnterTransition; if no
        // detail event arrives, the framework starts it after one second anyway.
        postponeEnterTransition(1L, TimeUnit.SECONDS)

        toolbar = view.findViewById(R.id.readerDetailToolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        recyclerView = view.findViewById(R.id.recyclerView)
        adapter = app.reader.ui.ReaderInfoAdapter(layoutInflater) { readerState -> onForgetReader(readerState) }
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Render the reader details whenever the shared state changes
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    private val stateObserver = Observer<ReaderStateEvent> { observeState(it) }

    private fun observeState(it: ReaderStateEvent) {
        // Only ReaderDetailEvent is rendered; every other event is ignored on this screen.
        when (it) {
            is ReaderStateEvent.ReaderDetailEvent -> showReader(it)
        }
    }

    private fun getStatusText(reader: CardReaderInfo): String = getString(
        if (ContactlessCheck.isContactless(reader)) {
            R.string.cardreader_detail_status_ready
        } else {
            R.string.cardreader_detail_status_connected
        },
    )

    private fun showReader(event: ReaderStateEvent.ReaderDetailEvent) {
        val items = mutableListOf<app.reader.ui.ReaderInfoAdapter.ItemType>()
        val qualityState = event.state

        val showQualityBars = qualityState.config.capabilities.getActive()
        val warehouseInfo = ReaderDisplayMapper.map(qualityState.config.model, qualityState.config.color)
        val tentativeName = getString(R.string.reader_details_reader_section_title) + " " + qualityState.config.name
        // The section title comes first, so removePrefix rarely matches and replace does the
        // stripping: a name that starts with the hard-coded prefix becomes "<section title> <rest
        // of name>", with the prefix removed wherever it appears.
        val readerName = tentativeName.removePrefix("Acme ").replace("Acme ", "")
        // One reader model gets a fixed header string instead of the built name.
        val titleString = when (qualityState.config.model) {
            ReaderModel.DatecsTouchV1 -> {
                getString(R.string.reader_details_header_reader_no_v2)
            }
            else -> readerName
        }

        // The header row depends on the connection state; a connected reader's row is chosen by
        // its link timing, and a Paused link adds no header row at all.
        if (qualityState is ConnectionState.Connected) {
            when (val status = qualityState.link) {
                is Timing.Paused -> {
                    // No status item for this link state
                }
                is Timing.Running -> {
                    items.add(
                        app.reader.ui.ReaderInfoAdapter.ItemType.InfoPresentation(
                            warehouseInfo.imageRes,
                            titleString,
                            showQualityBars,
                            qualityState,
                            true,
                        ),
                    )
                }
                is Timing.Delay -> {
                    val longInfo = getString(R.string.reader_details_quality_long_info_scanning_for_other_devices)
                    items.add(
                        app.reader.ui.ReaderInfoAdapter.ItemType.Updating(
                            progress = -1,
                            subtitle = longInfo,
                            colorRes = R.color.status_neutral,
                            iconRes = warehouseInfo.imageRes,
                            progressText = null,
                            title = titleString,
                            actionable = showQualityBars,
                            row = qualityState,
                        ),
                    )
                }
                is Timing.Interval -> {
                    // Rounds the ratio up before it is used as both progress and label; for
                    // example, a ratio of 42.3 becomes 43, and the subtitle then reads "43%" in
                    // place of "%@".
                    val percentage = ceil(status.ratio).toInt()

                    val info = getString(R.string.reader_details_quality_long_info_connection).replace("%@", "$percentage%")
                    items.add(
                        app.reader.ui.ReaderInfoAdapter.ItemType.Updating(
                            progress = percentage,
                            subtitle = info,
                            colorRes = R.color.status_neutral,
                            iconRes = warehouseInfo.imageRes,
                            progressText = R.string.reader_details_status_calculating_connection,
                            title = titleString,
                            actionable = showQualityBars,
                            row = qualityState,
                        ),
                    )
                }
                is Timing.Sample -> {
                    // With a Sample link, the progress is fixed at 0 and "0%" is shown, in the
                    // unknown status colour instead of the neutral one.
                    val info = getString(R.string.reader_details_quality_long_info_connection).replace("%@", "0%")
                    items.add(
                        app.reader.ui.ReaderInfoAdapter.ItemType.Updating(
                            progress = 0,
                            subtitle = info,
                            colorRes = R.color.status_unknown,
                            iconRes = warehouseInfo.imageRes,
                            progressText = R.string.reader_details_status_calculating_connection,
                            title = titleString,
                            actionable = showQualityBars,
                            row = qualityState,
                        ),
                    )
                }
            }
        } else {
            // A reader that is not connected gets the same presentation row as a Running link, but
            // with the final flag set to false.
            items.add(
                app.reader.ui.ReaderInfoAdapter.ItemType.InfoPresentation(
                    warehouseInfo.imageRes,
                    titleString,
                    showQualityBars,
                    qualityState,
                    false,
                ),
            )
        }

        items.add(ReaderInfoAdapter.ItemType.DetailText(R.string.reader_details_key_model_type, getString(warehouseInfo.titleRes)))
        items.add(ReaderInfoAdapter.ItemType.DetailText(R.string.reader_details_key_serial_number, qualityState.config.serial))
        items.add(ReaderInfoAdapter.ItemType.DetailText(R.string.reader_details_key_terminal_version, qualityState.config.software.softwareVersionName))
        items.add(ReaderInfoAdapter.ItemType.DetailText(R.string.reader_details_key_secure_chip_version, qualityState.config.software.firmwareVersion))
        // The secondary chip row appears only when a bluetooth version is reported, so the list
        // has five or six detail rows.
        qualityState.config.software.bluetoothVersion?.let { chipVersion ->
            items.add(ReaderInfoAdapter.ItemType.DetailText(R.string.reader_details_key_secure_chip_secondary_version, chipVersion))
        }
        items.add(ReaderInfoAdapter.ItemType.DetailText(R.string.reader_details_key_status, getStatusText(qualityState.config)))

        // Update values
        adapter.items = items
        // The whole list is replaced on each event, so every row is rebound instead of diffed.
        adapter.notifyDataSetChanged()

        // Unlike the header title, the toolbar strips the prefix only when the raw name starts
        // with it.
        toolbar.title = qualityState.config.name.removePrefix("Acme ")
        toolbar.contentDescription = toolbar.title.toString()
        // Posting waits until the RecyclerView has laid out the new rows before the postponed
        // transition runs.
        recyclerView.post { startPostponedEnterTransition() }
        readerListener?.invoke(qualityState)
    }

    private fun cancelForget(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    private fun onForgetReader(readerState: ConnectionState) {
        // The builder captures readerState, so the dialog names and forgets the reader shown when
        // the forget button was tapped, even if a later event changes the list.
        dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialog)
            .setTitle(getString(R.string.reader_details_title_forget_reader_confirmation))
            .setMessage(getString(R.string.reader_details_message_forget_reader_confirmation).replace("%@", readerState.config.name))
            .setPositiveButton(getString(android.R.string.ok)) { dialog, _ ->
                viewModel.dispatch(ReaderAction.Forget)
                dialog.dismiss()
                // Analytics runs only after Forget has been dispatched and the dialog dismissed.
                onForgetConfirmed.invoke(readerState)
            }
            .setNegativeButton(getString(android.R.string.cancel), ::cancelForget)
            .create()

        dialog?.run {
            show()
            // The shown event is tracked only after show() has been called on the created dialog.
            onDialogShown.invoke(readerState)
        }
    }

    private val loadingAnimation = lazy {
        AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.circle_dashed).also {
            it?.start()
        }
    }
}
