package environment

import app.cardpayment.AccessibilityMode

/**
 * What the phone itself offers a card payment: the accessibility mode a new payment starts in
 * (TransactionsManagerImpl reads it for every scheduled transaction). The phone-as-reader flow
 * (app.cardpayment2.PaymentFlow, the reader factory's touchSettings) provides it.
 */
interface CardPaymentEnvironment {
    val accessibilityMode: AccessibilityMode
}
