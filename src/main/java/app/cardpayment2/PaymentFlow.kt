package app.cardpayment2

import android.content.Context
import app.thread.Dispatcher
import app.cardpayment.AccessibilityMode
import card.reader.ContrastOption
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.v0_2

/**
 * Every instance comes from PaymentFlowFactory.create.
 */
internal sealed interface PaymentFlow {

    val config: PaymentFlowConfig
    fun onEvent(manager: v0_2)

    /**
     * Each state's toString prints only its name and transaction count, so message, audio and text
     * never appear in the string.
     */
    sealed class FlowState {
        object Initial : FlowState() {
            override fun toString(): String {
                return "Initial"
            }
        }
        class Initializing(val transactions: List<Transaction>) : FlowState() {
            override fun toString(): String {
                return "Initializing(${transactions.size})"
            }
        }

        class NotActive(val transactions: List<Transaction>) : FlowState() {
            override fun toString(): String {
                return "NotActive(${transactions.size})"
            }
        }

        class Silence(val transactions: List<Transaction>, val message: AccessibilityMode, val audio: ContrastOption) : FlowState() {
            override fun toString(): String {
                return "Silence(${transactions.size})"
            }
        }

        class Speaking(
            val transactions: List<Transaction>,
            val message: AccessibilityMode,
            val audio: ContrastOption,
            val durationMillis: Long,
            val text: CharSequence,
        ) : FlowState() {
            override fun toString(): String {
                return "Speaking(${transactions.size})"
            }
        }
    }

    sealed class FlowEvent {
        /**
         * Only oldTransactions is readable from outside; newTransactions shows up only as a count
         * in toString.
         */
        class TransactionsChanged(val oldTransactions: List<Transaction>, private val newTransactions: List<Transaction>) : FlowEvent() {
            override fun toString(): String {
                return "TransactionsChanged(${oldTransactions.size}, ${newTransactions.size})"
            }
        }
        class TransactionChanged(val transaction: Transaction.c_2) : FlowEvent() {
            override fun toString(): String {
                // Unlike the other events and states, this one prints the transaction itself
                // through its own toString.
                return "TransactionChanged($transaction)"
            }
        }
    }

    companion object PaymentFlowFactory {

        /**
         * Always builds a PaymentsAccessibilityManager, whatever the config.
         */
        fun create(context: Context, config: PaymentFlowConfig, dispatcher: Dispatcher): PaymentFlow =
            PaymentsAccessibilityManager(context, config, dispatcher)
    }

    /**
     * promptIds has an entry for every value here, while shortPromptIds covers only some of them.
     * A new value needs a promptIds entry, or its lookup returns null.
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
