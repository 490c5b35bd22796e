/*
 * Walks the user through a list of prerequisites passed in the fragment arguments, showing one
 * pending item at a time with a title, description, illustration and action button. When the list
 * comes back empty, or the user taps the toolbar navigation, it posts a result code to its parent
 * fragment manager. Builder packs the prerequisites into the arguments, and onCreate sorts them by
 * priority and hands them to the view model, whose live data drives buildPrerequisitesUI. A button
 * tap goes through handlePrerequisite, which asks for a runtime permission, opens a settings
 * screen or starts an authentication flow. Most paths that come back call
 * viewModel.updatePrerequisites so the remaining list is checked again, and lock task pinning
 * diverts some of them into an unpin dialog.
 */
package requirements

import android.app.ActivityManager
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import auth.AuthenticatorTrigger
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.modal.OttoDialogComponent
import com.torlatro.sdk.core.permission.Prerequisite
import core.AppServices
import core.ColorIds
import app.resources.Dimen
import app.resources.ImageIds
import core.LayoutIds
import core.ResIds
import core.StringIds
import app.http.NetworkClientFactory
import illustration.IllustrationImage
import illustration.IllustrationStyle
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import lifecycle.ServiceRegistry
import app.diagnostics.Loggable
import app.diagnostics.logDebug
import app.diagnostics.logError
import repository.RequirementsRepository
import app.http2.PaymentAction
import navigation.BaseFragment

/**
 * The parent listens under RESULT_TAG for a bundle whose RESULT_EXTRA_CODE holds
 * RESULT_EXTRA_CODE_OK or RESULT_EXTRA_CODE_CANCEL.
 */
class RequirementsFragment : BaseFragment(), Loggable {

    /**
     * Lazy, so AppServices is only asked for the authenticator the first time an authentication
     * flow starts.
     */
    private val authenticator: AuthenticatorTrigger by lazy { AppServices.lazyManager() }
    /**
     * This factory lambda runs only when the view model is first created. It looks up the
     * repository and the network client factory in the registry and calls error(), throwing
     * IllegalStateException, if the registry is not a ServiceRegistry or either entry is missing
     * or has the wrong type.
     */
    private val viewModel by viewModels<RequirementsViewModel> {
        val authRegistry = AppServices.registry() as? ServiceRegistry
            ?: error("Register is not implemented correctly.")
        val authModule = authRegistry[RequirementsRepository::class.java] as? RequirementsRepository
            ?: error("No module found for: ${RequirementsRepository::class.java}")
        val networkRegistry = AppServices.registry() as? ServiceRegistry
            ?: error("Register is not implemented correctly.")
        val nwClientFactory = networkRegistry[NetworkClientFactory::class.java] as? NetworkClientFactory
            ?: error("No module found for: ${NetworkClientFactory::class.java}")
        RequirementsViewModel.ViewModelFactory(authModule, nwClientFactory)
    }

    /**
     * Both launchers are assigned in onCreate because registerForActivityResult has to be called
     * before the fragment reaches STARTED; registering later throws.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var systemFeatureLauncher: ActivityResultLauncher<Intent>

    /**
     * These view references are only assigned in onViewCreated; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var image: OttoIllustration
    private lateinit var button: Button
    private lateinit var imageView: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var requirementsLayout: View
    private lateinit var loadingView: ImageView
    /**
     * Stays null until the delayed loading indicator is actually shown, which is why onDestroyView
     * stops it through a safe call.
     */
    private var loadingDrawable: CircularProgressDrawable? = null

    class Builder {
        private var prerequisites: List<Prerequisite>? = null

        /**
         * If no prerequisite was added, the bundle holds no array, so getRequirementsFromArguments
         * yields an empty list.
         */
        fun build(): RequirementsFragment {
            val arguments = Bundle().apply {
                prerequisites?.let {
                    putParcelableArray(
                        EXTRA_REQUIREMENTS,
                        it.toTypedArray()
                    )
                }
            }
            val fragment = RequirementsFragment()
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Creates a new list on every call and keeps duplicates; insertion order only matters
         * between equal priorities, because the list is sorted when read back.
         */
        fun addPrerequisite(prerequisite: Prerequisite): Builder {
            val prerequisiteList = prerequisites ?: emptyList()
            prerequisites = prerequisiteList + prerequisite
            return this
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores the granted map in the view model first, then asks it to check the prerequisites
        // again.
        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            handlePermissionResults(result)
            viewModel.updatePrerequisites()
        }
        // The activity result code is ignored, so whatever the user did on the settings screen,
        // the list is checked again.
        systemFeatureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            viewModel.updatePrerequisites()
        }
        // Runs on every creation, including after recreation, so the view model is always reloaded
        // from the arguments.
        val prerequisites = getRequirementsFromArguments()
        viewModel.loadPrerequisites(prerequisites)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Holds the enter transition for at most one second. The loading branch of
        // buildPrerequisitesUI, called from onViewCreated, releases it right away.
        postponeEnterTransition(1L, TimeUnit.SECONDS)
        return inflater.inflate(LayoutIds.requirements, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the spinner animation, which would otherwise keep running after its ImageView is
        // gone.
        loadingDrawable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(ResIds.requirementsTitle)
        description = view.findViewById(ResIds.requirementsDescription)
        image = view.findViewById(ResIds.requirementsImage)
        button = view.findViewById(ResIds.requirementsButton)
        imageView = view.findViewById(ResIds.requirementsIcon)
        toolbar = view.findViewById(ResIds.toolbar)
        // Only reports a cancel result; leaving the screen is left to whoever listens for it.
        toolbar.setNavigationOnClickListener {
            sendResult(RESULT_EXTRA_CODE_CANCEL)
        }
        requirementsLayout = view.findViewById(ResIds.requirementsLayout)
        loadingView = view.findViewById(ResIds.loadingView)

        // Hides the content, schedules the spinner and releases the postponed transition before
        // the live data has delivered anything.
        buildPrerequisitesUI(emptyList(), true)
        viewModel.getPrerequisitesLiveData().observe(viewLifecycleOwner) { prerequisiteUiState ->
            buildPrerequisitesUI(prerequisiteUiState)
        }

        // Runs on every view creation, for example when coming back from the back stack, so state
        // changed elsewhere is picked up.
        viewModel.updatePrerequisites()
    }

    /**
     * Has three outcomes: while loading it shows the spinner, with an empty list it reports
     * success, and otherwise it renders the first pending entry.
     */
    private fun buildPrerequisitesUI(
        prerequisites: List<Prerequisite>,
        isLoading: Boolean = false,
    ) {
        when {
            isLoading -> {
                requirementsLayout.visibility = View.GONE
                showLoadingViewWithDelay()
                startPostponedEnterTransition()
            }

            // Posts RESULT_EXTRA_CODE_OK and leaves the views as they are; each empty emission
            // posts it again.
            prerequisites.isEmpty() -> {
                sendResult(RESULT_EXTRA_CODE_OK)
            }

            else -> {
                // Only the first rendered state swaps the spinner for the content; later updates
                // find the layout already visible.
                if (requirementsLayout.visibility == View.GONE) {
                    loadingView.visibility = View.GONE
                    requirementsLayout.visibility = View.VISIBLE
                }
                // Only the head of the list from the view model is shown. The others wait until a
                // recheck removes it.
                val statePending = prerequisites.first()

                // Only Authentication and NFC get their own labels; every other prerequisite uses
                // the platform OK string.
                val buttonStringRes = when (statePending) {
                    is Prerequisite.Authentication ->
                        StringIds.authenticateButton
                    is Prerequisite.SystemFeature.NFC ->
                        StringIds.nfcSettingsButton
                    else ->
                        android.R.string.ok
                }

                // Network, Location and Bluetooth use built-in illustrations, while Authentication
                // and NFC use drawable resources. If both lookups give null, the image keeps
                // whatever it showed before.
                val illustrationImage = when (statePending) {
                    is Prerequisite.SystemFeature.Network -> IllustrationImage.GENERIC_ERROR
                    is Prerequisite.Permission.Location,
                    is Prerequisite.SystemFeature.Location -> IllustrationImage.PERMISSIONS_LOCATION
                    is Prerequisite.Permission.Bluetooth,
                    is Prerequisite.SystemFeature.Bluetooth -> IllustrationImage.PERMISSIONS_BLUETOOTH
                    else -> null
                }
                val illustrationRes = when (statePending) {
                    is Prerequisite.Authentication -> ImageIds.authenticationImage
                    is Prerequisite.SystemFeature.NFC -> ImageIds.nfcImage
                    else -> null
                }

                // Both Location variants share one title and description, while the Bluetooth
                // permission and the Bluetooth feature each get their own.
                when (statePending) {
                    is Prerequisite.SystemFeature.Network ->
                        title.setText(StringIds.networkErrorTitle)
                    is Prerequisite.Permission.Location,
                    is Prerequisite.SystemFeature.Location ->
                        title.setText(StringIds.locationTitle)
                    is Prerequisite.Permission.Bluetooth ->
                        title.setText(StringIds.bluetoothPermissionTitle)
                    is Prerequisite.SystemFeature.Bluetooth ->
                        title.setText(StringIds.bluetoothTitle)
                    is Prerequisite.Authentication ->
                        title.setText(StringIds.authenticationTitle)
                    is Prerequisite.SystemFeature.NFC ->
                        title.setText(StringIds.nfcTitle)
                }
                when (statePending) {
                    is Prerequisite.SystemFeature.Network ->
                        description.setText(StringIds.networkErrorDescription)
                    is Prerequisite.Permission.Location,
                    is Prerequisite.SystemFeature.Location ->
                        description.setText(StringIds.locationDescription)
                    is Prerequisite.Permission.Bluetooth ->
                        description.setText(StringIds.bluetoothPermissionDescription)
                    is Prerequisite.SystemFeature.Bluetooth ->
                        description.setText(StringIds.bluetoothDescription)
                    is Prerequisite.Authentication ->
                        description.setText(StringIds.authenticationDescription)
                    is Prerequisite.SystemFeature.NFC ->
                        description.setText(StringIds.nfcDescription)
                }

                if (illustrationImage != null) {
                    image.showIllustration(illustrationImage, IllustrationStyle.DEFAULT)
                } else if (illustrationRes != null) {
                    image.setImageResource(illustrationRes)
                }

                button.visibility = View.VISIBLE
                button.setText(buttonStringRes)
                // The listener captures this statePending. Every rebuild replaces it, so a tap
                // always acts on the entry currently shown.
                button.setOnClickListener {
                    handlePrerequisite(statePending)
                }

                // Elevated authentication starts right away, without waiting for a click
                when (statePending) {
                    is Prerequisite.Authentication.Elevated -> handlePrerequisite(statePending)
                    else -> {}
                }
            }
        }
    }

    /**
     * Missing arguments or a missing array give an empty list, and an element that is not a
     * Prerequisite throws ClassCastException. sortedBy is stable, so priorities 2, 1, 2 come out
     * as the 1 first, then the two 2s in their original order.
     */
    private fun getRequirementsFromArguments(): List<Prerequisite> {
        return arguments?.getParcelableArray(EXTRA_REQUIREMENTS)
            ?.map { it as Prerequisite }
            ?.sortedBy { it.priority }
            ?: emptyList()
    }

    /**
     * Below minimumAndroidOSVersion nothing happens at all, not even a recheck. If the view model
     * reports the permission as already held, the app details screen opens instead of the system
     * prompt, or the unpin dialog appears while the task is pinned.
     */
    private fun requestPermission(
        permissionState: Prerequisite.Permission,
        minimumAndroidOSVersion: Int
    ) {
        if (Build.VERSION.SDK_INT >= minimumAndroidOSVersion) {
            if (viewModel.hasPermission(permissionState).not()) {
                permissionLauncher.launch(permissionState.permissions)
            } else {
                if (isInLockTaskMode()) {
                    showUnpinDialog()
                } else {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", requireContext().packageName, null)
                    intent.data = uri
                    systemFeatureLauncher.launch(intent)
                }
            }
        }
    }

    private fun handlePermissionResults(result: Map<String, Boolean>) {
        viewModel.saveRequestPermissionResult(result)
    }

    /**
     * Bluetooth uses the enable request intent instead of a settings page. If the launch throws,
     * for example because no activity handles the intent, the error is only logged and no recheck
     * follows.
     */
    private fun openSystemFeatureSettings(featureState: Prerequisite.SystemFeature) {
        val intent = when (featureState) {
            Prerequisite.SystemFeature.Network -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
            Prerequisite.SystemFeature.Location -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            Prerequisite.SystemFeature.Bluetooth -> Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            Prerequisite.SystemFeature.NFC -> Intent(Settings.ACTION_NFC_SETTINGS)
        }
        try {
            systemFeatureLauncher.launch(intent)
        } catch (t: Throwable) {
            logError("ActivityNotFoundException", t)
        }
    }

    /**
     * When there is no parent fragment manager, the result is dropped.
     */
    private fun sendResult(resultCode: Int) {
        val result = Bundle().apply {
            putInt(RESULT_EXTRA_CODE, resultCode)
        }
        parentFragmentManagerOrNull?.let {
            it.setFragmentResult(RESULT_TAG, result)
        }
    }

    /**
     * Waits 400 ms so a fast load never flashes the spinner. The coroutine belongs to the view
     * lifecycle and is cancelled with it, and the spinner only appears if the content is still
     * hidden after the wait.
     */
    private fun showLoadingViewWithDelay() {
        viewLifecycleOwner.lifecycleScope.launch {
            delay(400L)
            if (isDetached.not()) {
                if (requirementsLayout.visibility == View.GONE) {
                    loadingView.visibility = View.VISIBLE

                    loadingDrawable = CircularProgressDrawable(requireContext()).apply {
                        this.strokeWidth = getResources().getDimension(Dimen.loadingStroke)
                        setColorSchemeColors(
                            ResourcesCompat.getColor(
                                getResources(),
                                ColorIds.loadingTint, null
                            )
                        )
                        start()
                    }
                    loadingView.setImageDrawable(loadingDrawable)
                }
            }
        }
    }

    /**
     * Skipped when detached or after the state was saved, because showing a dialog commits a
     * fragment transaction, and that throws once the state is saved. It also shows the button
     * again, since the login path hides it.
     */
    private fun showNetworkErrorDialog() {
        if (context != null && childFragmentManager.isStateSaved.not()) {
            OttoDialogComponent.Builder(requireContext())
                .setTitle(StringIds.networkErrorTitle)
                .setDescription(StringIds.networkErrorDescription)
                .setPrimaryButton(StringIds.networkErrorButton)
                .setCancelable(true)
                .build()
                .show(childFragmentManager, "NetworkError:TAG")
            button.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the button again, after startAuthLogin's failure path or a false result; the Granted
     * case of handlePrerequisite hid it before login.
     */
    private fun logLoginAuthFailed() {
        logDebug("Auth login <- authenticationTrigger: failed")
        button.visibility = View.VISIBLE
    }

    /**
     * A true result triggers a recheck. A false result or any failure other than IOException logs
     * and shows the button again, and an IOException opens the network error dialog.
     */
    private fun startAuthLogin(paymentActionType: PaymentAction) {
        logDebug("Auth login -> authenticationTrigger")
        authenticator.loginDefault(requireActivity(), null) { result ->
            logDebug("Auth login <- authenticationTrigger: ${result.getOrNull()}")
            result.onSuccess {
                if (it) {
                    viewModel.updatePrerequisites()
                } else {
                    logLoginAuthFailed()
                }
            }
            result.onFailure {
                if (it is IOException) {
                    showNetworkErrorDialog()
                } else {
                    logLoginAuthFailed()
                }
            }
        }
    }

    /**
     * Only logs; the elevation path never hides the button, so there is nothing to show again.
     */
    private fun logElevationAuthFailed() {
        logDebug("Auth elevation <- authenticationTrigger: failed")
    }

    /**
     * Same outcome handling as startAuthLogin, except that the action is passed on to elevate and
     * a failure only logs.
     */
    private fun startAuthElevation(paymentActionType: PaymentAction) {
        logDebug("Auth elevation -> authenticationTrigger")
        authenticator.elevate(requireActivity(), paymentActionType) { result ->
            logDebug("Auth elevation <- authenticationTrigger: ${result.getOrNull()}")
            result.onSuccess {
                if (it) {
                    viewModel.updatePrerequisites()
                } else {
                    logElevationAuthFailed()
                }
            }
            result.onFailure {
                if (it is IOException) {
                    showNetworkErrorDialog()
                } else {
                    logElevationAuthFailed()
                }
            }
        }
    }

    /**
     * The Location permission needs API 23 (M) or newer and the Bluetooth permission API 31 (S).
     * Every system feature goes to its settings screen, and authentication is replaced by the
     * unpin dialog while the task is pinned.
     */
    private fun handlePrerequisite(statePending: Prerequisite) {
        when (statePending) {
            is Prerequisite.Permission.Location ->
                requestPermission(statePending, Build.VERSION_CODES.M)
            is Prerequisite.SystemFeature ->
                openSystemFeatureSettings(statePending)
            is Prerequisite.Permission.Bluetooth ->
                requestPermission(statePending, Build.VERSION_CODES.S)
            is Prerequisite.Authentication -> {
                if (isInLockTaskMode()) {
                    showUnpinDialog()
                } else when (statePending) {
                    is Prerequisite.Authentication.Granted -> {
                        // Hides the button so it can't be tapped again during login; the failure
                        // paths show it again.
                        button.visibility = View.GONE
                        startAuthLogin(statePending.action)
                    }

                    is Prerequisite.Authentication.Elevated ->
                        startAuthElevation(statePending.action)
                }
            }
        }
    }

    /**
     * On API 26 and newer the keyguard manager asks for the dismissal, and success, error and
     * cancel all trigger a recheck. If no keyguard manager is returned, no recheck happens. Older
     * versions set the window flag and check again right away.
     */
    private fun dismissKeyguardAndUnlock() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getKeyguardManager()?.let { keyguardManager ->
                keyguardManager.requestDismissKeyguard(
                    requireActivity(),
                    object : KeyguardManager.KeyguardDismissCallback() {
                        override fun onDismissError() {
                            viewModel.updatePrerequisites()
                        }

                        override fun onDismissSucceeded() {
                            viewModel.updatePrerequisites()
                        }

                        override fun onDismissCancelled() {
                            viewModel.updatePrerequisites()
                        }
                    }
                )
            }
        } else {
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            viewModel.updatePrerequisites()
        }
    }

    /**
     * The result can only be null on the pre-M path, where ContextCompat looks the service up by
     * class.
     */
    private fun getKeyguardManager(): KeyguardManager? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        } else {
            ContextCompat.getSystemService(requireContext(), KeyguardManager::class.java)
        }
    }

    /**
     * On M and newer only LOCK_TASK_MODE_PINNED counts, so LOCK_TASK_MODE_LOCKED returns false.
     * Before M the deprecated boolean is used, which is true in either lock task mode.
     */
    private fun isInLockTaskMode(): Boolean {
        val activityManager =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requireContext().getSystemService(
                Context.ACTIVITY_SERVICE
            ) as ActivityManager
            else ContextCompat.getSystemService(
                requireContext(),
                ActivityManager::class.java
            )

        return if (activityManager == null) {
            false
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED
        } else
            @Suppress("DEPRECATION")
            activityManager.isInLockTaskMode
    }

    /**
     * Always false below M, so those devices get the generic unpin description.
     */
    private fun isDeviceSecure(): Boolean {
        val keyguardManager = requireContext().getSystemService(Context.KEYGUARD_SERVICE)
                as KeyguardManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager.isDeviceSecure
        } else false
    }

    /**
     * The listener is registered before the dialog is shown so the dialog's result is not missed.
     */
    private fun showUnpinDialog() {
        registerUnpinDialogResult()
        OttoDialogComponent.Builder(requireContext())
            .setIcon(ImageIds.unpinImage)
            .setIconTint(ContextCompat.getColor(requireContext(), ColorIds.unpinIconTint))
            .setTitle(StringIds.unpinTitle)
            .setDescription(if (isDeviceSecure()) StringIds.unpinDescriptionSecure else StringIds.unpinDescription)
            .setPrimaryButton(StringIds.unpinButton)
            .setSecondaryButton(android.R.string.cancel)
            .setRequestKey(UNPIN_DIALOG_REQUEST_KEY)
            .build()
            .show(childFragmentManager, UNPIN_DIALOG_TAG)
    }

    /**
     * Bound to this fragment's lifecycle and cleared after any result, so each showUnpinDialog
     * registers it again. Only the primary button leads to exitLockTaskAndDismiss.
     */
    private fun registerUnpinDialogResult() {
        childFragmentManager.setFragmentResultListener(
            UNPIN_DIALOG_REQUEST_KEY, this
        ) { _, result ->
            val ctaResult = result.getString("BUNDLE_KEY_CTA_CLICKED")
            if (ctaResult == "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED") {
                exitLockTaskAndDismiss()
            }
            childFragmentManager.clearFragmentResultListener(UNPIN_DIALOG_REQUEST_KEY)
        }
    }

    /**
     * Lock task is stopped first, then the keyguard is dismissed, and every path of
     * dismissKeyguardAndUnlock that reaches the keyguard step, or the older-version branch, ends
     * in a recheck.
     */
    private fun exitLockTaskAndDismiss() {
        requireActivity().stopLockTask()
        dismissKeyguardAndUnlock()
    }

    /**
     * RESULT_EXTRA_CODE_CANCEL is 0 and RESULT_EXTRA_CODE_OK is 1; the listener tells them apart
     * by the int stored under RESULT_EXTRA_CODE.
     */
    companion object {
        const val RESULT_TAG = "RequirementsFragment:RESULT_TAG"
        const val RESULT_EXTRA_CODE = "RequirementsFragment:RESULT_EXTRA_CODE"
        const val RESULT_EXTRA_CODE_CANCEL = 0
        const val RESULT_EXTRA_CODE_OK = 1
        const val EXTRA_REQUIREMENTS = "RequirementsFragment:EXTRA_REQUIREMENTS"
        const val UNPIN_DIALOG_REQUEST_KEY = "UnpinDialog:REQUEST_KEY"
        const val UNPIN_DIALOG_TAG = "UnpinDialog:TAG"
    }
}
