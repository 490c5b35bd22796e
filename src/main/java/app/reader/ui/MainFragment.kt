/*
 * Hosts the reader setup flow in a child fragment container and swaps the visible screen whenever
 * the activity-scoped view model emits a reader state event. onViewCreated subscribes to the view
 * model's state, starts it, sends back presses to the view model as a Back action and, on Android
 * 13 or later, may ask for the notification permission. stateObserver maps each event to a screen
 * class, and showFragment replaces the container's content with that screen. The animation comes
 * from the transitions table for the outgoing and incoming pair. currentTag records which screen
 * is showing; showFragment reads and writes it to skip repeat events.
 */
package app.reader.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import navigation.BaseFragment
import cardreader.R
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.features.ActionUtils
import livedata.asLiveData
import reader.viewmodel.ReaderState

class MainFragment : BaseFragment() {
    /**
     * Scoped to the hosting activity rather than to this fragment, so the same instance and its
     * state outlive this fragment's view being recreated.
     */
    private val viewModel by activityViewModels<ReaderSelectionViewModel>()
    /**
     * Several events share a screen: PowerOn and PairMode both open pairing; Connecting,
     * StopAdvertise and Finalizing open the connection screen; ReaderConnected and ReaderCode open
     * confirm; Success and Error open the result screen. Because showFragment ignores a class that
     * is already shown, ConnectingEvent followed by FinalizingEvent keeps the same
     * ReaderConnectionFragment instance. Events not listed fall through to else and change
     * nothing.
     */
    private val stateObserver = Observer<ReaderState.ReaderStateEvent> {
        when (it) {
            is ReaderState.ReaderStateEvent.BluetoothEnableEvent -> showFragment(BluetoothEnableFragment::class.java) {
                BluetoothEnableFragment.create()
            }

            is ReaderState.ReaderStateEvent.ReaderInfoEvent -> showFragment(ReaderInfoFragment::class.java) { ReaderInfoFragment.newInstance() }
            is ReaderState.ReaderStateEvent.ReaderDetailEvent -> showFragment(ReaderDetailFragment::class.java) { ReaderDetailFragment.newInstance() }
            is ReaderState.ReaderStateEvent.ReaderListEvent -> showFragment(ReaderListFragment::class.java) { ReaderListFragment.create() }
            is ReaderState.ReaderStateEvent.PowerOnEvent -> showFragment(ReaderPairingFragment::class.java) { ReaderPairingFragment.createInstance() }
            is ReaderState.ReaderStateEvent.PairModeEvent -> showFragment(ReaderPairingFragment::class.java) { ReaderPairingFragment.createInstance() }

            is ReaderState.ReaderStateEvent.ReaderEvent -> showFragment(ReaderFragment::class.java) { ReaderFragment.createInstance() }

            is ReaderState.ReaderStateEvent.ConnectingEvent -> showFragment(ReaderConnectionFragment::class.java) { ReaderConnectionFragment.createInstance() }

            is ReaderState.ReaderStateEvent.StopAdvertiseEvent -> showFragment(ReaderConnectionFragment::class.java) { ReaderConnectionFragment.createInstance() }

            is ReaderState.ReaderStateEvent.ReaderConnectedEvent -> showFragment(ReaderConfirmFragment::class.java) { ReaderConfirmFragment.newInstance() }
            is ReaderState.ReaderStateEvent.ReaderCodeEvent -> showFragment(ReaderConfirmFragment::class.java) { ReaderConfirmFragment.newInstance() }

            is ReaderState.ReaderStateEvent.FinalizingEvent -> showFragment(ReaderConnectionFragment::class.java) { ReaderConnectionFragment.createInstance() }

            is ReaderState.ReaderStateEvent.ReaderSuccessEvent -> showFragment(ReaderResultFragment::class.java) { ReaderResultFragment.newInstance() }

            is ReaderState.ReaderStateEvent.ReaderErrorEvent -> showFragment(ReaderResultFragment::class.java) { ReaderResultFragment.newInstance() }


            is ReaderState.ReaderStateEvent.AuthStatusEvent -> showFragment(ReaderSupportFragment::class.java) { ReaderSupportFragment.create() }
            is ReaderState.ReaderStateEvent.DismissEvent -> handleDismiss()
            else -> Unit
        }
    }
    /**
     * Fully qualified class name of the screen now in the container, used both as the fragment tag
     * and for duplicate checks. It is null until the first event is handled and lives only in this
     * instance, not in saved state.
     */
    private var currentTag: String? = null

    // Transition animation for each (from, to) fragment pair
    private val transitions = listOf(
        Triple(
            ReaderInfoFragment::class.java,
            ReaderDetailFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderDetailFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderDetailFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderInfoFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderListFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderListFragment::class.java,
            ReaderPairingFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderPairingFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderListFragment::class.java,
            ReaderFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderConnectionFragment::class.java,
            ReaderFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderResultFragment::class.java,
            ReaderFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderResultFragment::class.java,
            ReaderListFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderResultFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderFragment::class.java,
            ReaderSupportFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            ReaderSupportFragment::class.java,
            ReaderFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),


        Triple(
            ReaderInfoFragment::class.java,
            BluetoothEnableFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            BluetoothEnableFragment::class.java,
            ReaderInfoFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderDetailFragment::class.java,
            BluetoothEnableFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            BluetoothEnableFragment::class.java,
            ReaderDetailFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        ),
        Triple(
            ReaderFragment::class.java,
            BluetoothEnableFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN
        ),
        Triple(
            BluetoothEnableFragment::class.java,
            ReaderFragment::class.java,
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
        )

    )

    companion object {
        // JvmStatic lets Java callers write MainFragment.settingsIntent(context); the Intent comes
        // from ActionUtils.show for the Settings card reader action.
        @JvmStatic
        fun settingsIntent(context: Context): Intent {
            return ActionUtils.show(CardReaderAction.Settings, context)
        }
    }


    /**
     * Matches the exact ordered pair, so direction matters: ReaderInfo to ReaderDetail opens,
     * ReaderDetail to ReaderInfo closes. Any pair not in the table, such as ReaderList to
     * ReaderConfirm, yields 0, the value of FragmentTransaction.TRANSIT_NONE, so the swap has no
     * transition animation.
     */
    private fun onGetTransition(
        from: Class<out Fragment>,
        to: Class<out Fragment>
    ): Int {
        return transitions.firstOrNull { it.first == from && it.second == to }?.third ?: 0
    }

    private fun handleDismiss() {
        // Passing null to finish ends the flow with no result attached. This runs only in response
        // to a DismissEvent from the view model.
        navigator().finish(null)
    }

    /**
     * The factory lambda runs only after the duplicate check passes, so no new screen instance is
     * built when the requested class is already showing.
     */
    private fun <T : Fragment> showFragment(name: Class<out T>, newFragment: () -> T) {
        val newTag = name.name
        if (currentTag == newTag) {
            return
        }
        val newFragment = newFragment()
        val containerId = R.id.fragment_container

        // Looked up by the previous tag so the transaction builder knows which screen is leaving;
        // on the first event there is no earlier screen.
        val fromFragment = childFragmentManager.findFragmentByTag(currentTag)
        // onGetTransition is passed as a function reference so the builder can choose the
        // animation from the outgoing and incoming classes. replace removes whatever occupies the
        // container and adds the new screen under its class-name tag.
        FragmentTransitions.buildTransaction(
            childFragmentManager,
            requireActivity(),
            fromFragment,
            newFragment,
            ::onGetTransition
        )
            .replace(containerId, newFragment, newTag)
            .commit()
        // Set right after commit, which only schedules the transaction, so a second event for the
        // same screen that arrives before the transaction runs is still skipped.
        currentTag = newTag

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_main, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed. No
        // screen change can run against a view that is gone.
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
        viewModel.start()

        // The callback is tied to the view lifecycle and consumes every back press while the view
        // exists. The fragment does not pop or close anything itself: the view model decides the
        // next event, and a DismissEvent leads to handleDismiss.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.dispatch(ReaderState.ReaderAction.Back)
        }

        // Ask for the notification permission on Android 13+ if it is not granted yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context != null &&
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            // The result callback is empty, so granting or denying the permission does not change
            // the flow. The request is skipped when the permission is already granted or the
            // fragment has no context.
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted ->

            }
                .launch(Manifest.permission.POST_NOTIFICATIONS)
        }

    }


}
