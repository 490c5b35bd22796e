/*
 * Defines a reader callback type whose companion object, called with a Dispatcher, returns a
 * PaymentActionImpl. It also declares the card prompts and a ContinueTransaction reader event that
 * carries the PaymentTransaction to resume.
 */
package app.cardreader.state

import app.cardpayment.PaymentTransaction
import app.thread.Dispatcher
import card.reader.ReaderCallback
import card.reader.ReaderEvent

interface PaymentAction : ReaderCallback {
    companion object : (Dispatcher) -> PaymentAction {
        override fun invoke(dispatcher: Dispatcher): PaymentAction {
            return PaymentActionImpl(dispatcher)
        }
    }

    enum class CardPrompt {
        InsertCard,
        UseAnotherCard,
        OnDeviceCVMRequired
    }

    sealed class PaymentActionBase : ReaderEvent {
        class ContinueTransaction(val transaction: PaymentTransaction) : PaymentActionBase() {
            /**
             * Only the event name is printed, so logging this event never prints the transaction
             * it carries.
             */
            override fun toString(): String {
                return "ContinueTransaction"
            }
        }
    }
}
