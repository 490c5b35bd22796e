/*
 * An SV request carrying the SetPaymentType code byte and a raw payment-type byte. PaymentType2
 * maps Cash through CreditCard to 1 to 4 and Unknown to 0.
 */
package app.messages

import app.dispatch.PrinterCommand

class SetPaymentTypeMessage (private val code: Byte = ShiftCommand.SetPaymentType.code,
                             private val paymentType: Byte
                            ): PrinterCommand( "SV") {

    enum class PaymentType2 {
        Cash,
        Invoice,
        NoShow,
        CreditCard,
        Unknown;

        val code: Byte
            get() {
                return (when (this) {
                    Cash -> 1
                    Invoice -> 2
                    NoShow -> 3
                    CreditCard -> 4
                    Unknown -> 0
                }).toByte()
            }
    }
}
