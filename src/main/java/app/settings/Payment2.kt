/*
 * Models how a trip is paid: an abstract base carries tip, extras and footer text, and nested
 * subclasses cover cash, prepaid badge, credit card and a fixed zero tip. The outer factory maps
 * each TripDetail.PaymentType2 case to a subclass and passes card details only to the two card
 * cases, setting corporate to true for the corporate type. A credit card payment checks its number
 * in init. Its own factory pads four given digits into a full number, so that check passes.
 */
package app.settings

import gardaria.messages.TripDetail
import text.layout.TextDocument

/**
 * The private constructor lets only the nested classes extend this base.
 */
abstract class Payment2 private constructor(
    val tip: Money,
    val extras: List<Extra>,
    val footerText: String
) {
    companion object Factory {
        fun create(
            type: TripDetail.PaymentType2,
            creditCardNumber: String,
            expiryDate: String,
            authorization: String
        ): Payment2 {
            // The when has no else branch, so it must cover every PaymentType2 case; cash and
            // badge payments ignore the card arguments and get zero tip, no extras and an empty
            // footer.
            return when (type) {
                TripDetail.PaymentType2.Cash -> {
                    CashPayment()
                }
                TripDetail.PaymentType2.PrepaidBadge -> {
                    PrepaidBadgePayment()
                }
                TripDetail.PaymentType2.CorporateCreditCard -> {
                    CreditCardPayment(creditCardNumber, expiryDate, authorization, true)
                }
                TripDetail.PaymentType2.CommercialCreditCard -> {
                    CreditCardPayment(creditCardNumber, expiryDate, authorization, false)
                }
            }
        }
    }

    /**
     * Tip is fixed at Money.zero, and the outer factory never returns this type.
     */
    class ZeroTipPayment(
        extras: List<Extra> = emptyList(),
        footerText: String = ""
    ) : Payment2(Money.zero, extras, footerText)

    class CashPayment(
        tip: Money = Money.zero,
        extras: List<Extra> = emptyList(),
        footerText: String = ""
    ) : Payment2(tip, extras, footerText)

    class PrepaidBadgePayment(
        tip: Money = Money.zero,
        extras: List<Extra> = emptyList(),
        footerText: String = ""
    ) : Payment2(tip, extras, footerText)

    class CreditCardPayment(
        val cardNumber: String,
        val expiryDate: String,
        private val authorization: String,
        private val corporate: Boolean,
        val promotion: TextDocument? = null,
        tip: Money = Money.zero,
        extras: List<Extra> = emptyList(),
        footerText: String = ""
    ) : Payment2(tip, extras, footerText) {
        init {
            // Only letters are checked here: "1234XXXXXXXX5678" passes, while "1234abcd00005678"
            // throws before the length is checked.
            if (cardNumber.any { it.isLetter() && it != 'X' }) {
                throw IllegalArgumentException("Invalid creditcard number format. Only digits and 'X' is allowed.")
            }
            if (cardNumber.length != 16) {
                throw IllegalArgumentException("Creditcard number need to be of size 16. Creditcard: $cardNumber")
            }
        }

        companion object Factory {
            fun create(
                lastFourDigits: String, corporate: Boolean,
                promotion: TextDocument?,
                tip: Money, extras: List<Extra>, footerText: String
            ): CreditCardPayment {
                // Twelve padding characters plus these four make 16, which is the length the init
                // block requires.
                require(lastFourDigits.length == 4) { "Last 4 digit string need to be of lenght 4" }
                // Pads the last four digits to a full 16-character number with a fixed expiry date
                return CreditCardPayment(
                    "111111111111$lastFourDigits",
                    "0808",
                    "",
                    corporate,
                    promotion,
                    tip,
                    extras,
                    footerText
                )
            }
        }
    }
}
