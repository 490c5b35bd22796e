/*
 * Declares what a payment accessibility flow must provide: a speech output and an onEvent entry
 * that receives the transactions manager, plus the state, event and prompt types the flow works
 * with. Each state except Initial carries the transactions it applies to. Silence and Speaking
 * also carry the accessibility mode and contrast option, and Speaking adds the spoken text and its
 * duration. The companion factory always builds a PaymentsAccessibilityManagerImpl, and the
 * PaymentPrompt values key the resource tables in PromptResources.
 */
package app.cardpayment2

import android.content.Context
import app.thread.Dispatcher
import card.reader.AccessibilityMode
import card.reader.ContrastOption
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManagerApi
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManagerImpl

interface PaymentFlow : environment.CardPaymentEnvironment {

    val speechOutput: SpeechOutput
    fun onEvent(manager: TransactionsManagerApi)

    /**
     * The toString overrides print only how many transactions a state holds, so log output never
     * includes the transactions themselves.
     */
    sealed class FlowState {
        object Initial : FlowState() {
            override fun toString(): String {
                return "Initial"
            }
        }
        class Initializing(val forTransactions: List<Transaction>) : FlowState() {
            override fun toString(): String {
                return "Initializing(${forTransactions.size})"
            }
        }

        class NotActive(val forTransactions: List<Transaction>) : FlowState() {
            override fun toString(): String {
                return "NotActive(${forTransactions.size})"
            }
        }

        class Silence(val forTransactions: List<Transaction>, val mode: AccessibilityMode, val contrastOption: ContrastOption) : FlowState() {
            override fun toString(): String {
                return "Silence(${forTransactions.size})"
            }
        }

        class Speaking(
            val forTransactions: List<Transaction>,
            val mode: AccessibilityMode,
            val contrastOption: ContrastOption,
            val duration: Long,
            val text: CharSequence,
        ) : FlowState() {
            override fun toString(): String {
                return "Speaking(${forTransactions.size})"
            }
        }
    }

    sealed class FlowEvent {
        /**
         * newTransactions is private, so outside code sees it only through the count in toString.
         */
        class TransactionsChanged(val oldTransactions: List<Transaction>, private val newTransactions: List<Transaction>) : FlowEvent() {
            override fun toString(): String {
                return "TransactionsChanged(${oldTransactions.size}, ${newTransactions.size})"
            }
        }
        class TransactionChanged(val transaction: Transaction.State) : FlowEvent() {
            override fun toString(): String {
                return "TransactionChanged($transaction)"
            }
        }
    }

    companion object PaymentFlowFactory {

        /**
         * Each call constructs a new PaymentsAccessibilityManagerImpl from the given context,
         * speech output and dispatcher.
         */
        fun create(context: Context, config: SpeechOutput, dispatcher: Dispatcher): PaymentFlow =
            PaymentsAccessibilityManagerImpl(context, config, dispatcher)
    }

    /**
     * Every value has an entry in promptIds. ConfirmOnDevice, SelectApp, CardRead, Authorizing,
     * SignatureNoChip and SignatureChip have no entry in shortPromptIds.
     */
    enum class PaymentPrompt {
        WaitingForCard,
        TryAnotherCard,
        PresentChip,
        ConfirmOnDevice,
        SelectApp,
        CardRead,
        Authorizing,
        WrongPin,
        LastPinAttempt,
        Approved,
        ApprovedWithTip,
        SignatureNoChip,
        SignatureChip,
        RemoveCard,
        Declined,
        Canceled,
        SelectPercentageTipping,
    }
}
