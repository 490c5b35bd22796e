/*
 * Decides which payment screen fragment to show for each payment event, and which androidx
 * transition to play when moving between two screen classes. createScreenRegistry turns an event
 * into a pair of fragment class and zero-argument factory, or null when no screen is returned.
 * Along the way it plays outcome sounds for cancel, failure and approval. createForwardTransition
 * and createBackwardTransition look up a transition resource from the pair of classes involved and
 * inflate it. A class pair that matches none of their branches gets null.
 */
package app.cardreader.ui

import android.content.Context
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import app.cardpayment.CardholderPrompt
import app.cardpayment.EntryMode
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment2
import com.torlatro.sdk.feature.cardreader.ui.util.SoundPlayer
import com.torlatro.sdk.feature.cardreader.ui.util.TransactionOutcome
import config.Features
import ui.transition.ScreenTransitionProvider
import app.payment3.CardReaderPayment
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment as ReaderPaymentFragment
import app.payment3.PaymentViewModelImpl
import cardreader.feature.TransitionIds
import java.lang.Class

class PaymentTransitions : ScreenTransitionProvider {

    /**
     * Read on every access, so a change to the flag takes effect on the next event.
     */
    private val isFeatureEnabled: Boolean get() = Features.LOG_TRANSACTION_EVENTS_TO_SERVER.isEnabled

    /**
     * Branch order matters: CancelEvent and FailedEvent are matched before TransactionHolder. An
     * event type listed in the inner when is routed only if it also implements TransactionHolder,
     * and every other state yields null. The class in each pair is what the transition methods
     * below compare, while the factory builds the instance.
     */
    @Suppress("CyclomaticComplexMethod", "NestedBlockDepth")
    override fun createScreenRegistry(
        context: Context,
        c: CardReaderPayment.PaymentEventState,
    ): Pair<Class<out PaymentFragment2>, () -> PaymentFragment2>? = when (c) {
        is CardReaderPayment.PaymentEventState.CancelEvent -> {
            // Cancel and failure sounds play only while LOG_TRANSACTION_EVENTS_TO_SERVER is
            // enabled; a cancel event returns no screen either way.
            if (isFeatureEnabled) {
                SoundPlayer().playSound(
                    context,
                    TransactionOutcome.TRANSACTION_CANCELLED,
                    true
                )
            }
            null
        }

        is CardReaderPayment.PaymentEventState.FailedEvent -> {
            if (isFeatureEnabled) {
                SoundPlayer().playSound(
                    context,
                    TransactionOutcome.TRANSACTION_CANCELLED,
                    true
                )
            }

            // Reads the same flag as isFeatureEnabled, so with the flag on a failure gets both the
            // sound and PaymentErrorFragment, and with it off it gets neither.
            if (Features.LOG_TRANSACTION_EVENTS_TO_SERVER.isEnabled)
                PaymentErrorFragment::class.java to PaymentErrorFragment.Companion
            else null
        }

        // Only states that hold the live transaction, so only while the payment is active.
        is PaymentViewModelImpl.TransactionHolder ->
                when (c) {
                    is CardReaderPayment.PaymentEventState.WaitingForReaderEvent -> ReaderStatusFragment::class.java to ReaderStatusFragment.Companion
                    is CardReaderPayment.PaymentEventState.ConnectingEvent -> ReaderStatusFragment::class.java to ReaderStatusFragment.Companion
                    is CardReaderPayment.PaymentEventState.WaitingForGratuityEvent -> PaymentFlowFragment::class.java to PaymentFlowFragment.Factory
                    is CardReaderPayment.PaymentEventState.GratuityEvent -> PaymentFlowFragment::class.java to PaymentFlowFragment.Factory
                    is CardReaderPayment.PaymentEventState.WakingUpReaderEvent -> ReaderStatusFragment::class.java to ReaderStatusFragment.Companion
                    is CardReaderPayment.PaymentEventState.PresentCardEvent -> {
                        // The prompt decides the screen: TryAnotherCard shows CardMessageFragment,
                        // PresentChip and ScaChallenge share PaymentSummaryFragment, and
                        // OnDeviceCVMRequired shows ReaderLoadingFragment. Any other prompt shows
                        // PaymentFragment, whose update method also skips PresentChip and
                        // ScaChallenge.
                        when (c.paymentTransaction.verificationMethod) {
                            CardholderPrompt.TryAnotherCard -> CardMessageFragment::class.java to CardMessageFragment.Companion
                            CardholderPrompt.PresentChip,
                            CardholderPrompt.ScaChallenge -> PaymentSummaryFragment::class.java to PaymentSummaryFragment.Companion
                            CardholderPrompt.OnDeviceCVMRequired -> ReaderLoadingFragment::class.java to ReaderLoadingFragment.Companion
                            else -> PaymentFragment::class.java to PaymentFragment.Companion
                        }
                    }

                    is CardReaderPayment.PaymentEventState.PlainStateEvent -> {
                        // Same prompt table as PresentCardEvent except for the fallback, which
                        // depends on entry mode. Example: a plain state with no matching prompt
                        // and EntryMode.Chip goes to ReaderStatusFragment; the same state with any
                        // other entry mode goes to PaymentResultFragment.
                        when (c.paymentTransaction.verificationMethod) {
                            CardholderPrompt.TryAnotherCard -> CardMessageFragment::class.java to CardMessageFragment.Companion
                            CardholderPrompt.PresentChip,
                            CardholderPrompt.ScaChallenge -> PaymentSummaryFragment::class.java to PaymentSummaryFragment.Companion
                            CardholderPrompt.OnDeviceCVMRequired -> ReaderLoadingFragment::class.java to ReaderLoadingFragment.Companion
                            else -> {
                                if (c.entryMode == EntryMode.Chip) {
                                    ReaderStatusFragment::class.java to ReaderStatusFragment.Companion
                                } else {
                                    PaymentResultFragment::class.java to PaymentResultFragment.FragmentFactory
                                }
                            }
                        }
                    }

                    is CardReaderPayment.PaymentEventState.AppListItemsEvent -> ReaderStatusFragment::class.java to ReaderStatusFragment.Companion
                    is CardReaderPayment.PaymentEventState.NoAppsEvent -> ReaderStatusFragment::class.java to ReaderStatusFragment.Companion
                    is CardReaderPayment.PaymentEventState.AppListEvent -> {
                        // Same entry-mode split as the PlainStateEvent fallback.
                        if (c.entryMode == EntryMode.Chip) {
                            ReaderStatusFragment::class.java to ReaderStatusFragment.Companion
                        } else {
                            PaymentResultFragment::class.java to PaymentResultFragment.FragmentFactory
                        }
                    }
                    is CardReaderPayment.PaymentEventState.CardPromptEvent -> ContrastModeFragment::class.java to ContrastModeFragment.Companion
                    is CardReaderPayment.PaymentEventState.ApprovedEvent -> {
                        // The approval sound plays regardless of the feature flag, unlike the
                        // cancel and failure sounds, and no screen is returned.
                        SoundPlayer().playSound(
                            context,
                            TransactionOutcome.TRANSACTION_COMPLETE,
                            true
                        )
                        null
                    }

                    else -> null
                }

        else -> null
    }

    /**
     * Selects a transition from the two classes, checking the second one first. When it is
     * PaymentFragment, PaymentSummaryFragment or PaymentResultFragment, the first class picks a
     * specific resource and falls back to defaultExit; PaymentErrorFragment always maps to
     * exitToError. Otherwise the first class alone decides, and each of the eight listed classes
     * gives defaultExit. Example: PaymentFragment then PaymentSummaryFragment gives
     * exitFromPayment; ReaderStatusFragment then CardMessageFragment gives defaultExit.
     */
    @Suppress("CyclomaticComplexMethod", "ComplexMethod")
    override fun createForwardTransition(
        context: Context,
        c1: Class<out PaymentFragment2>,
        c2: Class<out PaymentFragment2>,
    ): Transition? {
        val id: Int? = if (c2 == PaymentFragment::class.java) {
            if (c1 == PaymentSummaryFragment::class.java) {
                TransitionIds.exitFromSummary
            } else if (c1 == PaymentResultFragment::class.java) {
                TransitionIds.exitFromResult
            } else {
                TransitionIds.defaultExit
            }
        } else if (c2 == PaymentSummaryFragment::class.java) {
            if (c1 == PaymentFragment::class.java) {
                TransitionIds.exitFromPayment
            } else if (c1 == PaymentResultFragment::class.java) {
                TransitionIds.exitFromResult
            } else {
                TransitionIds.defaultExit
            }
        } else if (c2 == PaymentResultFragment::class.java) {
            if (c1 == PaymentFragment::class.java) {
                TransitionIds.exitFromPayment
            } else if (c1 == PaymentSummaryFragment::class.java) {
                TransitionIds.exitFromSummary
            } else {
                TransitionIds.defaultExit
            }
        } else if (c2 == PaymentErrorFragment::class.java) {
            TransitionIds.exitToError
        } else if (c1 == ReaderStatusFragment::class.java) {
            TransitionIds.defaultExit
        } else if (c1 == PaymentFragment::class.java) {
            TransitionIds.defaultExit
        } else if (c1 == PaymentResultFragment::class.java) {
            TransitionIds.defaultExit
        } else if (c1 == PaymentSummaryFragment::class.java) {
            TransitionIds.defaultExit
        } else if (c1 == CardMessageFragment::class.java) {
            TransitionIds.defaultExit
        } else if (c1 == ReaderLoadingFragment::class.java) {
            TransitionIds.defaultExit
        } else if (c1 == PaymentFlowFragment::class.java) {
            TransitionIds.defaultExit
        } else if (c1 == ContrastModeFragment::class.java) {
            TransitionIds.defaultExit
        } else {
            // A pair matching no branch, such as PaymentErrorFragment followed by
            // CardMessageFragment, gets no transition.
            null
        }
        // A null id skips inflation, so unmapped pairs return null without touching the inflater.
        return id?.let { TransitionInflater.from(context).inflateTransition(it) }
    }

    /**
     * PaymentErrorFragment as the second class is handled first. After that, the first class,
     * which may be null, selects a group, and the second class picks the resource inside it. Any
     * unlisted combination gives null. Example: PaymentFragment then ReaderLoadingFragment gives
     * enterReaderLoading, while ContrastModeFragment then ReaderLoadingFragment gives null.
     */
    @Suppress("CyclomaticComplexMethod", "ComplexMethod")
    override fun createBackwardTransition(
        context: Context,
        c1: Class<out PaymentFragment2>?,
        c2: Class<out PaymentFragment2>,
    ): Transition? {
        // Checked before the table so the error screen gets enterError for any first class,
        // including null.
        if (c2 == PaymentErrorFragment::class.java)
            return TransitionInflater.from(context).inflateTransition(TransitionIds.enterError)

        // A null first class and the imported ReaderPaymentFragment, aliased to keep it apart from
        // this package's PaymentFragment, lead to the same two entries.
        val id: Int? = if (c1 == null) {
            if (c2 == PaymentFragment::class.java) {
                TransitionIds.enterPayment
            } else if (c2 == PaymentFlowFragment::class.java) {
                TransitionIds.enterPaymentFlow
            } else {
                null
            }
        } else if (c1 == ReaderPaymentFragment::class.java) {
            if (c2 == PaymentFragment::class.java) {
                TransitionIds.enterPayment
            } else if (c2 == PaymentFlowFragment::class.java) {
                TransitionIds.enterPaymentFlow
            } else {
                null
            }
        } else if (c1 == PaymentFlowFragment::class.java) {
            if (c2 == ReaderStatusFragment::class.java) {
                TransitionIds.enterReaderStatusFromFlow
            } else if (c2 == PaymentFragment::class.java) {
                TransitionIds.enterPayment
            } else {
                null
            }
        } else if (c1 == ReaderStatusFragment::class.java) {
            if (c2 == PaymentFlowFragment::class.java) {
                TransitionIds.enterPaymentFlow
            } else if (c2 == PaymentFragment::class.java) {
                TransitionIds.enterPayment
            } else if (c2 == PaymentSummaryFragment::class.java) {
                TransitionIds.enterSummary
            } else if (c2 == PaymentResultFragment::class.java) {
                // ReaderStatusFragment to PaymentResultFragment has its own resource.
                // CardMessageFragment and ReaderLoadingFragment use the generic enterResult, and
                // PaymentFragment uses enterResultFromPayment.
                TransitionIds.enterResultFromReaderStatus
            } else {
                null
            }
        } else if (c1 == PaymentFragment::class.java) {
            if (c2 == ReaderStatusFragment::class.java) {
                TransitionIds.enterReaderStatus
            } else if (c2 == ContrastModeFragment::class.java) {
                TransitionIds.enterContrastMode
            } else if (c2 == PaymentSummaryFragment::class.java) {
                TransitionIds.enterSummaryFromPaymentScreen
            } else if (c2 == CardMessageFragment::class.java) {
                TransitionIds.enterCardMessage
            } else if (c2 == ReaderLoadingFragment::class.java) { // OnDeviceCVMRequired
                TransitionIds.enterReaderLoading
            } else if (c2 == PaymentResultFragment::class.java) {
                TransitionIds.enterResultFromPayment
            } else {
                null
            }
        } else if (c1 == CardMessageFragment::class.java) {
            if (c2 == PaymentResultFragment::class.java) {
                TransitionIds.enterResult
            } else if (c2 == PaymentSummaryFragment::class.java) {
                TransitionIds.enterSummary
            } else if (c2 == ReaderStatusFragment::class.java) {
                TransitionIds.enterReaderStatus
            } else if (c2 == ReaderLoadingFragment::class.java) {
                TransitionIds.enterReaderLoading
            } else {
                null
            }
        } else if (c1 == PaymentSummaryFragment::class.java) {
            if (c2 == ContrastModeFragment::class.java) {
                TransitionIds.enterContrastMode
            } else if (c2 == ReaderStatusFragment::class.java) {
                TransitionIds.enterReaderStatus
            } else if (c2 == PaymentFragment::class.java) {
                // From PaymentSummaryFragment or PaymentResultFragment, going to PaymentFragment
                // uses reenterPayment rather than enterPayment.
                TransitionIds.reenterPayment
            } else {
                null
            }
        } else if (c1 == ContrastModeFragment::class.java) {
            if (c2 == PaymentFragment::class.java) {
                TransitionIds.enterPayment
            } else if (c2 == PaymentSummaryFragment::class.java) {
                TransitionIds.enterSummary
            } else {
                null
            }
        } else if (c1 == PaymentResultFragment::class.java) {
            if (c2 == ReaderStatusFragment::class.java) {
                TransitionIds.enterReaderStatus
            } else if (c2 == PaymentFragment::class.java) {
                TransitionIds.reenterPayment
            } else if (c2 == PaymentSummaryFragment::class.java) {
                TransitionIds.enterSummaryFromPaymentScreen
            } else if (c2 == CardMessageFragment::class.java) {
                TransitionIds.enterCardMessage
            } else if (c2 == ReaderLoadingFragment::class.java) { // OnDeviceCVMRequired
                TransitionIds.enterReaderLoading
            } else {
                null
            }
        } else if (c1 == ReaderLoadingFragment::class.java) {
            if (c2 == CardMessageFragment::class.java) {
                TransitionIds.enterCardMessage
            } else if (c2 == PaymentSummaryFragment::class.java) {
                TransitionIds.enterSummary
            } else if (c2 == ReaderStatusFragment::class.java) {
                TransitionIds.enterReaderStatus
            } else if (c2 == PaymentResultFragment::class.java) {
                TransitionIds.enterResult
            } else {
                null
            }
        } else {
            null
        }

        return id?.let { TransitionInflater.from(context).inflateTransition(it) }
    }
}
