/*
 * Runs one card-reader payment screen flow. It reads a CardReaderAction.Payment from the navigator
 * and starts the view model's presenter in onStart and stops it in onStop. Each payment event goes
 * to dispatchState. Completed and failed events set a navigator result and finish. Other events
 * pass through the pipeline, which picks a child screen fragment to swap into the container and
 * may apply a high-contrast theme. A second observer turns the view model's steps into a
 * confirmation dialog or finishing. Back presses and the dialog buttons feed actions back into
 * that step machine. PaymentBuilder builds the Intent that starts this flow.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import analytics.Analytics
import app.cardpayment.AccessibilityMode
import app.cardpayment.GratuityMode
import com.torlatro.sdk.feature.cardreader.payment.PaymentError
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.util.AlertDialogExtensionsKt.showAndObserve
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import feature.Durations
import cardreader.feature.LayoutIds
import cardreader.feature.ThemeIds
import cardreader.feature.ViewIds
import navigation.BaseFragment
import app.payment3.CardReaderPayment
import app.payment3.CardReaderPayment.PaymentEventState
import config.DevModeSettings
import ui.transition.DialogHelper
import ui.transition.ScreenDescriptor
import cardreader.ui.PaymentScreenMapper
import theming.ThemeUtils
import card.reader.ContrastTheme
import app.cardreader.ui.PaymentTransitions

open class PaymentFragment : BaseFragment() {
    /**
     * Resolved on the first read of payment, which happens in onStart. Any navigator action other
     * than CardReaderAction.Payment throws IllegalArgumentException.
     */
    private val paymentLazy = lazy {
        when (val action = navigator().action) {
            is CardReaderAction.Payment -> action
            else -> throw IllegalArgumentException("The Action must be of type CardPayment")
        }
    }
    private val payment by paymentLazy
    private val amount: Long get() = payment.amount

    // Bit flags: 1 = tipping enabled, 4 = installments enabled.
    private val flags: Long
        get() {
            // The two bits are combined with or. With installments on and a tipping style other
            // than None the result is 4 or 1 = 5; with neither it is 0.
            val enableInstallments = if (payment.enableInstallments) 4L else 0L
            val enableTips = if (payment.tippingStyle != GratuityMode.None) 1L else 0L
            return enableTips or enableInstallments
        }
    private val reference: TransactionReference get() = payment.reference
    private val paymentMode: GratuityMode get() = payment.tippingStyle

    /**
     * Scoped to the activity, so the presenter and step state survive view recreation of this
     * fragment.
     */
    private val viewModel: PaymentViewModel by activityViewModels()
    /**
     * Created by handleDialog on the first pending step and reused while steps stay pending. It is
     * set back to null on any other step, so the next confirmation builds a new dialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * The last connection applied by handleState. Its screenClass is given to the pipeline and
     * compared with the next connection to decide whether to swap screens, and its
     * transitionSelector supplies the outgoing screen's exit transition.
     */
    private var currentScreen: ScreenDescriptor? = null
    private val pipeline: Pipeline = Pipeline.create(
        listOf(
            PaymentTransitions(),
            PaymentScreenMapper()
        )
    )
    private val stateObserver = Observer<PaymentEventState> { dispatchState(it) }
    private val stepObserver = Observer<PaymentViewModel.PaymentStep> { handleDialog(it) }

    /**
     * Kept so that a theme repeated on every event is applied to the activity only once.
     */
    private var currentTheme: ContrastTheme? = null
    /**
     * Stored when a NoAppsEvent arrives. It is tracked only if the user later presses the dialog's
     * positive button.
     */
    private var pinCancelledEvent: Analytics.AnalyticsEvent.PinCancelledInApp? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The theme is set before inflating so the host layout resolves its attributes from the
        // payment style.
        requireActivity().setTheme(ThemeIds.paymentStyle)
        return inflater.inflate(LayoutIds.paymentHost, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (DevModeSettings.devModeEnabled) {
            viewModel.state.removeObservers(this)
        }
    }

    override fun onStart() {
        super.onStart()

        // Sent on every start, so coming back after onStop starts again with the same amount,
        // reference, gratuity mode and flags.
        viewModel.sendAction(CardReaderPayment.PaymentAction.StartAction(amount, reference, paymentMode, flags))
    }

    override fun onStop() {
        super.onStop()

        viewModel.sendAction(CardReaderPayment.PaymentAction.StopAction)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both observers are bound to the view lifecycle, so they receive values only while the
        // view is started and are removed when it is destroyed.
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
        viewModel.steps.observe(viewLifecycleOwner, stepObserver)
        // Back presses never pop this fragment directly. They become StartAction, and
        // normalizeStep decides whether to stay, close, cancel or ask for confirmation.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            Log.d("#####", "In here?")
            viewModel.dispatch(PaymentViewModel.ViewAction.StartAction)
        }
    }

    private fun updateTheme(accessibility: AccessibilityMode?) {
        // Only HighContrast and Speech modes carry a theme. For null or any other mode the method
        // returns and keeps whatever theme was applied earlier.
        val theme = when (accessibility) {
            is AccessibilityMode.HighContrast -> accessibility.config
            is AccessibilityMode.Speech -> accessibility.config
            else -> return
        }
        if (currentTheme != theme) {
            currentTheme = theme
            applyThemeStyle(theme)
        }
    }

    private fun applyThemeStyle(theme: ContrastTheme) {
        // The four high-contrast themes map to overlays; any other theme gives null. In that case
        // no overlay is applied, but the system bars are still refreshed from the current theme.
        val overlayRes = themeOverlayRes(theme)
        // Passing true forces the overlay's attributes over those already on the activity theme.
        overlayRes?.let { requireActivity().theme.applyStyle(it, true) }
        updateSystemBars()
    }

    /**
     * Colours are read from the activity theme with 0 as the fallback, so this must run after the
     * overlay is applied for the new colours to show.
     */
    private fun updateSystemBars() {
        requireActivity().window.statusBarColor =
            ThemeUtils.getColor(requireActivity().theme, android.R.attr.statusBarColor, 0)
        requireActivity().window.decorView.setBackgroundColor(
            ThemeUtils.getColor(
                requireActivity().theme,
                android.R.attr.colorBackground,
                0
            )
        )
        // The light status bar flag exists only from API 23 (M), so older versions keep their
        // tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val isLightStatusBar = ThemeUtils.getBoolean(
                requireActivity().theme,
                android.R.attr.windowLightStatusBar,
                false
            )
            // Only the light status bar bit is set or cleared; all other system UI visibility bits
            // are kept.
            requireActivity().window.decorView.systemUiVisibility = if (isLightStatusBar) {
                // We want to change tint color to black.
                requireActivity().window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // We want to change tint color to white.
                requireActivity().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Failed and completed events end the flow, while every other event, even one that maps to no
     * screen, goes to handleState.
     */
    private fun dispatchState(state: CardReaderPayment.PaymentEventState) = when (state) {
        is CardReaderPayment.PaymentEventState.FailedEvent -> handleFailure(state)
        is CardReaderPayment.PaymentEventState.CompletedEvent -> handleCompleted(state)
        else -> handleState(state)
    }

    private fun handleDialog(pendingStep: PaymentViewModel.PaymentStep) {
        // ClosedStep ends the flow with no extra result; any result already on the navigator
        // stays.
        if (pendingStep is PaymentViewModel.PaymentStep.ClosedStep) {
            navigator().finish(null)
        } else if (pendingStep is PaymentViewModel.PaymentStep.PendingStep) {
            if (dialog == null) {
                dialog = DialogHelper.buildConfirmDialog(
                    AlertDialog.Builder(requireActivity(), ThemeIds.dialog),
                    ::onPositiveButton, ::onNegativeButton).create()
            }
            dialog?.let { showAndObserve(it, this) }
        } else {
            // Any non-pending, non-closed step means the confirmation is over, so the dialog is
            // dismissed and dropped.
            dialog?.dismiss()
            dialog = null
        }
    }

    private fun handleState(state: CardReaderPayment.PaymentEventState) {
        if (state is CardReaderPayment.PaymentEventState.NoAppsEvent) {
            // Kept so onPositiveButton can track a PIN cancellation if the user then confirms.
            pinCancelledEvent = Analytics.AnalyticsEvent.PinCancelledInApp(state.paymentTransaction)
        }
        if (state is CardReaderPayment.HasTransaction) {
            // The theme is updated before the screen fragment is created, so a screen built in
            // this same call already finds the overlay on the activity theme.
            updateTheme(state.paymentTransaction.details)
        }
        // A null connection means the pipeline has no screen for this state, and the current
        // screen stays.
        val connection = pipeline.createConnection(requireActivity(), currentScreen?.screenClass, state)
        connection?.let {
            // The child is replaced only when the screen class changes; repeated events for the
            // same screen leave the fragment in place.
            if (currentScreen?.screenClass != connection.screenClass) {
                val fragment = it.screenProvider.invoke()
                val existingFragment = childFragmentManager.findFragmentById(ViewIds.screenContainer) as? PaymentFragment2
                val exitTransition = currentScreen?.transitionSelector?.let { selector ->
                    selector.invoke(it.screenClass)
                }
                // The resource duration is applied only when an outgoing fragment exists and its
                // selector gave an exit transition. A first screen keeps its transition's own
                // duration.
                if (exitTransition != null && existingFragment != null) {
                    it.transition?.duration = resources.getInteger(Durations.transition).toLong()
                }
                fragment.enterTransition = it.transition
                existingFragment?.exitTransition = exitTransition
                // The outgoing screen writes its background into the new screen's arguments. With
                // no outgoing screen the bundle is empty.
                val bundle = Bundle().also { bundle -> existingFragment?.savePreviousBackground(bundle) }
                fragment.arguments = bundle

                existingFragment?.onDefaultState()

                // Not added to the back stack, so back presses reach the callback registered in
                // onViewCreated rather than popping child screens.
                childFragmentManager.beginTransaction().disallowAddToBackStack().setReorderingAllowed(true)
                    .replace(ViewIds.screenContainer, fragment)
                    .commit()
                // Updated only after a swap, so the next event is compared against the screen
                // actually shown.
                currentScreen = it
            }
        }
    }

    private fun handleCompleted(state: CardReaderPayment.PaymentEventState.CompletedEvent) {
        // The result is set before finishing so it is present whichever path finishes.
        navigator().setResult(CardPaymentResult.Completed(state.resultPayload, reference.value))
        val failedStatus = state.paymentTransaction.status as? ReaderStatus.Failed
        // A Failed reader status with a non-zero timeout takes the delayed path. A missing status,
        // a non-Failed status or a timeout of 0 finishes at once.
        if ((failedStatus?.timeoutMillis ?: 0L) != 0L) {
            val fragment = this
            // Finishes after a fixed 2000 ms delay on the main thread, independent of the timeout
            // value.
            Handler(Looper.getMainLooper()).postDelayed({ fragment.navigator().finish(null) }, 2000L)
        } else {
            navigator().finish(null)
        }

    }

    private fun handleFailure(state: CardReaderPayment.PaymentEventState.FailedEvent) {
        val result = CardPaymentResultMapper.toPaymentResult(state.failedTransaction as PaymentError, reference.value)
        // Only results of type TorlatroResult are set. Anything else leaves the result already on
        // the navigator.
        if (result is TorlatroResult) {
            navigator().setResult(result)
        }
        // Only a user cancellation finishes here. Other failures go to handleState so the pipeline
        // can show a screen for the failed event.
        if (state.failedTransaction is PaymentError.CanceledByUserError) {
            navigator().finish(null)
        } else {
            handleState(state)
        }
    }

    /**
     * Sends the PinCancelledInApp event stored by handleState to the feature's UI tracker; it does
     * nothing if no NoAppsEvent arrived.
     */
    private fun removeStepListener() = pinCancelledEvent?.let { CardReaderFeature.container.ui.track(it) }

    private fun onPositiveButton() {
        removeStepListener()
        // BackAction runs revertStep, which closes, returns to idle or restores the wrapped step
        // with a cancel.
        viewModel.dispatch(PaymentViewModel.ViewAction.BackAction)
    }

    private fun onNegativeButton() {
        // FinishAction unwraps the pending step, and handleDialog then dismisses the dialog
        // because the step is no longer pending.
        viewModel.dispatch(PaymentViewModel.ViewAction.FinishAction)
    }

    private fun themeOverlayRes(theme: ContrastTheme): Int? {
        return when (theme) {
            ContrastTheme.HighContrastWhiteOnBlack -> ThemeIds.whiteOnBlack
            ContrastTheme.HighContrastBlackOnYellow -> ThemeIds.blackOnYellow
            ContrastTheme.HighContrastBlackOnWhite -> ThemeIds.blackOnWhite
            ContrastTheme.HighContrastWhiteOnBlue -> ThemeIds.whiteOnBlue
            else -> null
        }
    }

    class PaymentBuilder(private val context: Context) {
        /**
         * -1 marks an unset amount; build rejects any negative value but accepts 0.
         */
        private var amount: Long = -1
        private var reference: TransactionReference? = null
        private var tipEnabled = false
        private var tipMode: GratuityMode = GratuityMode.None
        private var skipAllowed: Boolean = true
        fun setEnabled(enabled: Boolean): PaymentBuilder = this
        fun setAmount(amount: Long): PaymentBuilder {
            this.amount = amount
            return this
        }

        fun setReference(reference: TransactionReference): PaymentBuilder {
            this.reference = reference
            return this
        }

        fun setTipEnabled(enabled: Boolean): PaymentBuilder {
            // true selects GratuityMode.Default and false selects None, which is what the
            // fragment's flags read as tipping on or off.
            tipMode = when (enabled) {
                true -> GratuityMode.Default
                false -> GratuityMode.None
            }
            return this
        }

        fun build(): Intent {
            if (amount < 0) throw IllegalArgumentException("Invalid amount $amount")
            // A reference is required, and build throws if setReference was never called.
            val ref = reference ?: throw IllegalArgumentException("Transaction reference must be specified")
            return ActionUtils.charge(CardReaderAction.Payment(ref, amount, tipMode, skipAllowed, tipEnabled), context)
        }
    }
}
