/*
 * Chooses which fragment screen shows each payment event state, and which transition animates
 * between two screens. createScreenRegistry turns a state into a fragment class plus a factory.
 * The two transition methods then receive only fragment classes and pick a TransitionIds resource,
 * which TransitionInflater inflates. The forward path is keyed mainly on the screen being left,
 * and the backward path on the screen being returned to. Any pair that is not listed falls back to
 * a default id.
 */
package cardreader.ui

import android.content.Context
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import app.payment3.CardReaderPayment.PaymentEventState
import cardreader.feature.TransitionIds
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import ui.transition.IdleScreen
import paymentui.PaymentFragment2 as CardPaymentFragment
import ui.transition.ScreenTransitionProvider

class PaymentScreenMapper : ScreenTransitionProvider {

    /**
     * The branches build pairs whose factory types differ, so the result is cast to one declared
     * type. Generic arguments are erased, so at runtime the cast checks only that the value is a
     * Pair or null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createScreenRegistry(
        context: Context,
        state: PaymentEventState
    ): Pair<Class<out PaymentFragment2>, () -> PaymentFragment2>? {
        // Several states share one fragment class, for example the two tipping events. The
        // transition methods see only the class, so they cannot tell those states apart. Any state
        // not listed yields null.
        return when {
            // The branches are tested top-down, and the first matching `is` type wins.
            state is PaymentEventState.InitialEvent -> Pair(IdleScreen::class.java, IdleScreen.FACTORY)
            // ConnectingEvent, WaitingForReaderEvent and PresentCardEvent all map to
            // PaymentFragment. Moving among these three states gives the transition methods the
            // same class on both sides.
            state is PaymentEventState.ConnectingEvent -> Pair(
                PaymentFragment::class.java,
                PaymentFragment.Companion
            )
            state is PaymentEventState.WaitingForReaderEvent -> Pair(
                PaymentFragment::class.java,
                PaymentFragment.Companion
            )
            state is PaymentEventState.PresentCardEvent -> Pair(
                PaymentFragment::class.java,
                PaymentFragment.Companion
            )
            state is PaymentEventState.StartingEvent -> Pair(
                ReaderPreparingFragment::class.java,
                ReaderPreparingFragment.FACTORY
            )
            state is PaymentEventState.CompletedEvent -> Pair(
                SuccessFragment::class.java,
                SuccessFragment.SuccessFragmentFactory
            )
            state is PaymentEventState.WaitingForGratuityEvent -> Pair(
                TippingFragment::class.java,
                TippingFragment.Companion
            )
            state is PaymentEventState.GratuityEvent -> Pair(
                ReaderProgressFragment::class.java,
                ReaderProgressFragment.Companion
            )
            state is PaymentEventState.WrongGratuityValueEvent -> Pair(
                TippingFragment::class.java,
                TippingFragment.Companion
            )
            state is PaymentEventState.GratuityNotSupportedEvent -> Pair(
                ReaderProgressFragment::class.java,
                ReaderProgressFragment.Companion
            )
            state is PaymentEventState.InstallmentPlansEvent -> Pair(
                ReceiptFragment::class.java,
                ReceiptFragment.Companion
            )
            state is PaymentEventState.ReaderUpdatingEvent -> Pair(
                ReaderProgressFragment2::class.java,
                ReaderProgressFragment2.Companion
            )
            state is PaymentEventState.ReaderRebootingEvent -> Pair(
                ReaderProgressFragment2::class.java,
                ReaderProgressFragment2.Companion
            )
            state is PaymentEventState.WakingUpReaderEvent -> Pair(
                ReaderProgressFragment2::class.java,
                ReaderProgressFragment2.Companion
            )
            // CardPaymentFragment is the import alias for paymentui.PaymentFragment2. It is a
            // different class from the PaymentFragment2 base type used in these signatures.
            state is PaymentEventState.ConnectReaderEvent -> Pair(
                CardPaymentFragment::class.java,
                CardPaymentFragment.Companion
            )
            state is PaymentEventState.PlainStateEvent -> Pair(
                CardPaymentFragment::class.java,
                CardPaymentFragment.Companion
            )
            state is PaymentEventState.AppListItemsEvent -> Pair(
                CardPaymentFragment::class.java,
                CardPaymentFragment.Companion
            )
            state is PaymentEventState.AppListEvent -> Pair(
                AppListFragment::class.java,
                AppListFragment.FACTORY
            )
            state is PaymentEventState.NoAppsEvent -> Pair(
                PinEntryFragment::class.java,
                PinEntryFragment.Companion
            )
            state is PaymentEventState.RequireSignatureEvent -> Pair(
                SignatureFragment::class.java,
                SignatureFragment.SignatureFragmentFactory
            )
            state is PaymentEventState.ApprovedEvent -> Pair(
                ProcessingFragment::class.java,
                ProcessingFragment.Companion
            )
            // FailedEvent maps to ErrorFragment, which createForwardTransition checks before
            // looking at the source screen.
            state is PaymentEventState.FailedEvent -> Pair(
                ErrorFragment::class.java,
                ErrorFragment.Companion
            )
            else -> null
        } as Pair<Class<out PaymentFragment2>, () -> PaymentFragment2>?
    }

    /**
     * from is the screen being left and to is the screen being entered. Every class comparison
     * uses equality, so a subclass of a listed fragment does not match its parent's branch and
     * gets forwardDefault.
     */
    override fun createForwardTransition(
        context: Context,
        from: Class<out PaymentFragment2>,
        to: Class<out PaymentFragment2>
    ): Transition? {
        // Any move into ErrorFragment returns toError, whatever the source, so the per-source
        // tables below never handle ErrorFragment as a target. Sources with no branch, such as
        // ProcessingFragment or ErrorFragment itself, get forwardDefault.
        val transitionId = if (to == ErrorFragment::class.java) TransitionIds.toError else when (from) {
            // Some sources map to a single id and ignore the target (apart from error):
            // IdleScreen, SuccessFragment, ReaderProgressFragment2, ReceiptFragment,
            // PinEntryFragment and SignatureFragment.
            IdleScreen::class.java -> TransitionIds.fromIdle
            // Example: PaymentFragment to ReaderPreparingFragment gives fromPaymentToFlow.
            // PaymentFragment to SuccessFragment is not listed, so it gets forwardDefault.
            PaymentFragment::class.java -> when (to) {
                ReaderPreparingFragment::class.java -> TransitionIds.fromPaymentToFlow
                TippingFragment::class.java -> TransitionIds.fromPaymentToFlow
                CardPaymentFragment::class.java -> TransitionIds.fromPaymentToFlow
                ReceiptFragment::class.java -> TransitionIds.fromPaymentToResult
                ReaderProgressFragment2::class.java -> TransitionIds.fromPaymentToResult
                else -> TransitionIds.forwardDefault
            }
            ReaderPreparingFragment::class.java -> when (to) {
                PaymentFragment::class.java -> TransitionIds.fromPreparingToFlow
                TippingFragment::class.java -> TransitionIds.fromPreparingToFlow
                ReaderProgressFragment::class.java -> TransitionIds.fromPreparingToFlow
                CardPaymentFragment::class.java -> TransitionIds.fromPreparingToFlow
                // ReaderPreparingFragment to SuccessFragment is the only pair that uses
                // fromPreparingToSuccess.
                SuccessFragment::class.java -> TransitionIds.fromPreparingToSuccess
                ReceiptFragment::class.java -> TransitionIds.fromPreparingToResult
                ReaderProgressFragment2::class.java -> TransitionIds.fromPreparingToResult
                else -> TransitionIds.forwardDefault
            }
            SuccessFragment::class.java -> TransitionIds.fromSuccess
            ReaderProgressFragment2::class.java -> TransitionIds.fromReaderProgress2
            TippingFragment::class.java -> when (to) {
                PaymentFragment::class.java -> TransitionIds.fromTippingToPayment
                CardPaymentFragment::class.java -> TransitionIds.fromTippingToPayment
                ReceiptFragment::class.java -> TransitionIds.fromTippingToReceipt
                else -> TransitionIds.forwardDefault
            }
            ReaderProgressFragment::class.java -> when (to) {
                PaymentFragment::class.java -> TransitionIds.fromReaderProgressToPayment
                CardPaymentFragment::class.java -> TransitionIds.fromReaderProgressToPayment
                ReceiptFragment::class.java -> TransitionIds.fromReaderProgressToReceipt
                else -> TransitionIds.forwardDefault
            }
            ReceiptFragment::class.java -> TransitionIds.fromReceipt
            // Leaving CardPaymentFragment for SuccessFragment, AppListFragment or PinEntryFragment
            // shares one id. Only a return to PaymentFragment differs.
            CardPaymentFragment::class.java -> when (to) {
                PaymentFragment::class.java -> TransitionIds.fromCardPaymentToPayment
                SuccessFragment::class.java -> TransitionIds.fromCardPaymentToNext
                AppListFragment::class.java -> TransitionIds.fromCardPaymentToNext
                PinEntryFragment::class.java -> TransitionIds.fromCardPaymentToNext
                else -> TransitionIds.forwardDefault
            }
            AppListFragment::class.java -> when (to) {
                CardPaymentFragment::class.java -> TransitionIds.fromAppListToPayment
                PinEntryFragment::class.java -> TransitionIds.fromAppListToPayment
                SignatureFragment::class.java -> TransitionIds.fromAppListToSignature
                else -> TransitionIds.forwardDefault
            }
            PinEntryFragment::class.java -> TransitionIds.fromPinEntry
            SignatureFragment::class.java -> TransitionIds.fromSignature
            else -> TransitionIds.forwardDefault
        }
        // Whichever branch is taken, exactly one id is chosen and inflated.
        return TransitionInflater.from(context).inflateTransition(transitionId)
    }

    /**
     * Unlike the forward path, both classes may be null here.
     */
    override fun createBackwardTransition(
        context: Context,
        from: Class<out PaymentFragment2>?,
        to: Class<out PaymentFragment2>?
    ): Transition? {
        // A null from returns backInitial at once, without looking at to.
        from ?: return TransitionInflater.from(context).inflateTransition(TransitionIds.backInitial)
        // The choice is keyed on the destination first, the reverse of createForwardTransition. A
        // null to matches no class branch and gets backwardDefault.
        val transitionId = when (to) {
            // IdleScreen, ReaderProgressFragment2, ProcessingFragment and ErrorFragment as
            // destinations each use one id, whatever the source.
            IdleScreen::class.java -> TransitionIds.backToIdle
            PaymentFragment::class.java -> when (from) {
                ReaderPreparingFragment::class.java -> TransitionIds.backToPaymentFromPreparing
                ReaderProgressFragment2::class.java -> TransitionIds.backToPaymentFromReaderProgress2
                SuccessFragment::class.java -> TransitionIds.backToPaymentFromSuccess
                TippingFragment::class.java -> TransitionIds.backToPaymentFromTipping
                CardPaymentFragment::class.java -> TransitionIds.backToPaymentFromCardPayment
                else -> TransitionIds.backwardDefault
            }
            ReaderPreparingFragment::class.java -> when (from) {
                PaymentFragment::class.java -> TransitionIds.backToPreparingFromPayment
                SuccessFragment::class.java -> TransitionIds.backToPreparingFromSuccess
                else -> TransitionIds.backwardDefault
            }
            SuccessFragment::class.java -> when (from) {
                ReaderPreparingFragment::class.java -> TransitionIds.backToSuccess
                CardPaymentFragment::class.java -> TransitionIds.backToSuccess
                else -> TransitionIds.backwardDefault
            }
            ReaderProgressFragment2::class.java -> TransitionIds.backToReaderProgress2
            TippingFragment::class.java -> when (from) {
                PaymentFragment::class.java -> TransitionIds.backToTipping
                ReaderPreparingFragment::class.java -> TransitionIds.backToTipping
                SuccessFragment::class.java -> TransitionIds.backToTipping
                ReaderProgressFragment2::class.java -> TransitionIds.backToTippingFromReaderProgress2
                else -> TransitionIds.backwardDefault
            }
            ReaderProgressFragment::class.java -> when (from) {
                PaymentFragment::class.java -> TransitionIds.backToReaderProgress
                ReaderPreparingFragment::class.java -> TransitionIds.backToReaderProgress
                SuccessFragment::class.java -> TransitionIds.backToReaderProgress
                ReaderProgressFragment2::class.java -> TransitionIds.backToReaderProgressFromReaderProgress2
                else -> TransitionIds.backwardDefault
            }
            ReceiptFragment::class.java -> when (from) {
                PaymentFragment::class.java -> TransitionIds.backToReceipt
                ReaderPreparingFragment::class.java -> TransitionIds.backToReceipt
                SuccessFragment::class.java -> TransitionIds.backToReceipt
                TippingFragment::class.java -> TransitionIds.backToReceipt
                ReaderProgressFragment::class.java -> TransitionIds.backToReceipt
                else -> TransitionIds.backwardDefault
            }
            // Example: returning to CardPaymentFragment from ReaderProgressFragment reuses the id
            // used from TippingFragment. Returning from ReaderProgressFragment2 reuses the id used
            // from ReceiptFragment.
            CardPaymentFragment::class.java -> when (from) {
                PaymentFragment::class.java -> TransitionIds.backToCardPayment
                ReaderPreparingFragment::class.java -> TransitionIds.backToCardPayment
                SuccessFragment::class.java -> TransitionIds.backToCardPaymentFromSuccess
                TippingFragment::class.java -> TransitionIds.backToCardPaymentFromTipping
                ReaderProgressFragment::class.java -> TransitionIds.backToCardPaymentFromTipping
                ReceiptFragment::class.java -> TransitionIds.backToCardPaymentFromResult
                AppListFragment::class.java -> TransitionIds.backToCardPaymentFromAppList
                ReaderProgressFragment2::class.java -> TransitionIds.backToCardPaymentFromResult
                else -> TransitionIds.backwardDefault
            }
            // For AppListFragment, coming back from SuccessFragment, ReceiptFragment or
            // PinEntryFragment uses backToAppListFromResult. The other listed sources use
            // backToAppList.
            AppListFragment::class.java -> when (from) {
                PaymentFragment::class.java -> TransitionIds.backToAppList
                ReaderPreparingFragment::class.java -> TransitionIds.backToAppList
                SuccessFragment::class.java -> TransitionIds.backToAppListFromResult
                TippingFragment::class.java -> TransitionIds.backToAppList
                ReaderProgressFragment::class.java -> TransitionIds.backToAppList
                ReceiptFragment::class.java -> TransitionIds.backToAppListFromResult
                PinEntryFragment::class.java -> TransitionIds.backToAppListFromResult
                CardPaymentFragment::class.java -> TransitionIds.backToAppList
                else -> TransitionIds.backwardDefault
            }
            PinEntryFragment::class.java -> when (from) {
                SuccessFragment::class.java -> TransitionIds.backToPinEntry
                CardPaymentFragment::class.java -> TransitionIds.backToPinEntry
                AppListFragment::class.java -> TransitionIds.backToPinEntry
                else -> TransitionIds.backwardDefault
            }
            SignatureFragment::class.java -> when (from) {
                SuccessFragment::class.java -> TransitionIds.backToSignature
                AppListFragment::class.java -> TransitionIds.backToSignature
                else -> TransitionIds.backwardDefault
            }
            ProcessingFragment::class.java -> TransitionIds.backToProcessing
            ErrorFragment::class.java -> TransitionIds.backToError
            else -> TransitionIds.backwardDefault
        }
        return TransitionInflater.from(context).inflateTransition(transitionId)
    }
}
