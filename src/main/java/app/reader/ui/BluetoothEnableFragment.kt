/*
 * Shows a prompt asking the user to turn Bluetooth on, driven by the reader-selection state that
 * the hosting activity shares. Once the view exists, the fragment observes the view model's state.
 * A BluetoothEnableEvent fills in the image, title, description and button, announces the title to
 * accessibility services, and releases the postponed enter transition. The OK button fires the
 * system request to enable Bluetooth, while the toolbar's navigation icon dispatches NavigateUp to
 * the view model.
 */
package app.reader.ui

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.resources.ImageIds
import app.resources.ResourceIds
import app.resources.StringResIds
import accessibility.AccessibilityUtils
import cardreader.feature.LayoutIds
import reader.viewmodel.ReaderState
import livedata.asLiveData
import java.util.concurrent.TimeUnit

class BluetoothEnableFragment : Fragment() {
    companion object {
        fun create(): Fragment = BluetoothEnableFragment()
    }

    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var image: ImageView
    private lateinit var button: Button
    private lateinit var statusImage: ImageView
    private lateinit var toolbar: Toolbar
    /**
     * The view model is keyed to the hosting activity, so this fragment shares one instance with
     * other fragments of that activity that use the activity as owner.
     */
    private val viewModel: ReaderSelectionViewModel by viewModels(::requireActivity)

    private val stateObserver = Observer<ReaderState.ReaderStateEvent>(this::onStateChanged)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until showState releases it, or for at most one second if no
        // BluetoothEnableEvent arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds.bluetoothEnableFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The views can be looked up after observing because LiveData delivers only once the view
        // lifecycle reaches STARTED, which is after this method returns.
        viewModel.state.asLiveData().observe(viewLifecycleOwner, stateObserver)
        title = view.findViewById(ResourceIds.title)
        description = view.findViewById(ResourceIds.description)
        image = view.findViewById(ResourceIds.image)
        button = view.findViewById(ResourceIds.button)
        statusImage = view.findViewById(ResourceIds.statusImage)
        toolbar = view.findViewById(ResourceIds.toolbar)
        toolbar.setNavigationOnClickListener(::onToolbarNavClick)
    }

    private fun showState() {
        val imageRes = ImageIds.bluetoothEnableImage
        val titleRes = StringResIds.title
        val descriptionRes = StringResIds.description

        image.setVisibility(View.VISIBLE)
        image.setImageResource(imageRes)
        title.setText(titleRes)

        // If the service cannot be cast to AccessibilityManager, the announcement is skipped and
        // the rest of the screen is still bound.
        val accessibilityService =
            requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE)
        (accessibilityService as? AccessibilityManager)?.run {
            AccessibilityUtils.announce(this, getString(titleRes))
        }

        description.setText(descriptionRes)
        button.setText(android.R.string.ok)
        button.setOnClickListener(::onButtonClick)
        // Releases the transition postponed in onCreate now that every view is bound.
        startPostponedEnterTransition()

    }

    private fun onButtonClick(view: View) {
        requestBluetoothEnable()
    }

    private fun onToolbarNavClick(view: View) {
        viewModel.dispatch(ReaderState.ReaderAction.NavigateUp)
    }

    private fun requestBluetoothEnable() {
        // Opens the system enable-Bluetooth dialog, tagged with request code 1003.
        startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1003)
    }

    private fun onStateChanged(event: ReaderState.ReaderStateEvent) {
        // Any other event type is ignored, so the screen keeps what it last showed.
        when (event) {
            is ReaderState.ReaderStateEvent.BluetoothEnableEvent -> showState()
        }
    }
}
