/*
 * Runs the reader discovery step by inflating its layout, observing the activity-scoped selection
 * view model's state and then calling start on it. A reader list event auto-selects a supported
 * reader. A detail event puts ReaderDetailFragment into the container once. A dismiss event or the
 * system back button ends navigation with a null result.
 */
package app.reader.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import cardreader.feature.R

import livedata.StateLiveDataAdapter

import navigation.BaseFragment

import reader.viewmodel.ReaderState

class ReaderDiscoveryFragment : BaseFragment() {
    /**
     * activityViewModels gives every fragment of the same activity that requests this type the
     * same instance, so ReaderPairingFragment reads and dispatches to this view model too.
     */
    private val viewModel: ReaderSelectionViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reader_discovery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so the observer is removed with the view, and it is
        // registered before start is called.
        StateLiveDataAdapter.asLiveData(viewModel.state).observe(viewLifecycleOwner, stateObserver)
        viewModel.start()

        // Back presses are handled here only while the view lifecycle is active, and they end the
        // whole flow instead of popping a back stack entry.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            navigator().finish(null)
        }
    }

    private val stateObserver = Observer<ReaderState.ReaderStateEvent> { event ->
        when (event) {
            is ReaderState.ReaderStateEvent.ReaderInfoEvent -> selectFirstMatchingReader(event)
            is ReaderState.ReaderStateEvent.ReaderDetailEvent -> showChildFragment()
            is ReaderState.ReaderStateEvent.DismissEvent -> navigateBack()
        }
    }

    private fun navigateBack() {
        navigator().finish(null)
    }

    private fun showChildFragment() {
        // The tag lookup makes repeated detail events a no-op, so a second ReaderDetailEvent keeps
        // the existing child instead of replacing it.
        if (childFragmentManager.findFragmentByTag(ReaderDetailFragment::class.java.canonicalName) == null) {
            childFragmentManager.beginTransaction().replace(
                R.id.reader_container,
                ReaderDetailFragment.newInstance(),
                ReaderDetailFragment::class.java.canonicalName
            ).commit()
        }
    }

    private fun selectFirstMatchingReader(event: ReaderState.ReaderStateEvent.ReaderInfoEvent) {
        // Picks the first supported reader. If none is supported, no reader is selected.
        val reader = event.readers.firstOrNull {
            // The supported model list is fetched again for each candidate until one matches.
            it.config.model in cardreader.pairing.SupportedReaderModels.getSupportedModels()
        } ?: return
        // Only the reader id is sent, and the view model resolves the rest.
        viewModel.dispatch(ReaderState.ReaderAction.SelectReader(reader.id))
    }
}
