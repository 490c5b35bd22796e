package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.ui.feedback.CompletionFragment
import app.ui.feedback.InfoFragment
import app.ui.feedback.Range
import qrc.R

/**
 * Hosts the screens of a QR payment under a toolbar and shows the one each payment state needs;
 * the info screen goes over them and leaves with Back.
 */
abstract class ToolbarFragment : Fragment() {

    /** start: the toolbar title, end: the close button's description. */
    abstract val hostStrings: Range

    abstract fun createErrorFragment(): PaymentResultFragment

    abstract fun createIdleFragment(): PaymentStatusFragment

    abstract fun createInfoScreen(): InfoFragment

    abstract fun createInfoFragment(): CompletionFragment

    abstract fun createDetailFragment(): QrCodeFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.qrc_toolbar_host, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = view.findViewById(R.id.qrc_host_toolbar)
        toolbar.title = getString(hostStrings.start)
        toolbar.navigationContentDescription = getString(hostStrings.end)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        // Back takes the info screen away while it is shown, before the payment's own Back.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, closeInfo)
        childFragmentManager.addOnBackStackChangedListener { closeInfo.isEnabled = childFragmentManager.backStackEntryCount > 0 }
    }

    private val closeInfo = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = childFragmentManager.popBackStack()
    }

    /** The QR code while the payment waits for the buyer. */
    open fun showActiveState() = show(createDetailFragment())

    fun showInfoScreen() {
        if (childFragmentManager.findFragmentById(R.id.qrc_host_overlay) != null) return
        childFragmentManager.beginTransaction()
            .add(R.id.qrc_host_overlay, createInfoScreen())
            .addToBackStack(null)
            .commit()
    }

    fun renderState(state: QrcPaymentState) {
        when (state) {
            is QrcPaymentState.InitialState, is QrcPaymentState.StartingState, is QrcPaymentState.InProgressState -> showActiveState()
            is QrcPaymentState.ScannedState, is QrcPaymentState.AuthorizingState -> show(createIdleFragment())
            is QrcPaymentState.CompletedState -> show(createInfoFragment())
            is QrcPaymentState.FailedState -> if (!state.isRetryable) show(createErrorFragment())
            else -> Unit
        }
    }

    // A screen of the class already shown stays, so repeated states don't restart it.
    private fun show(fragment: Fragment) {
        val current = childFragmentManager.findFragmentById(R.id.qrc_host_container)
        if (current?.javaClass == fragment.javaClass || view == null) return
        childFragmentManager.beginTransaction().replace(R.id.qrc_host_container, fragment).commit()
    }
}
