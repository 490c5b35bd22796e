/*
 * Extends the SDK payment transaction with currency, tip, amount configuration, verification
 * prompt, card kind and an auto-approval flag, and declares with-methods for changing them. In
 * StandardPaymentTransaction, each with-method returns a new instance instead of changing the
 * receiver, so callers must keep the returned value.
 */
package app.cardpayment

import card.reader.AccessibilityMode as AccessibilityType
import card.reader.ContrastOption
import com.torlatro.sdk.feature.cardreader.payment.ReaderStatus
import java.util.Currency
import tipping.PaymentConfig

abstract class PaymentTransaction : com.torlatro.sdk.feature.cardreader.payment.PaymentTransaction() {

    abstract val verificationMethod: CardholderPrompt

    abstract val currency: Currency

    abstract val cardKind: CvmMethod

    abstract val tip: InstallmentOption?

    abstract val amount2: PaymentConfig

    abstract val isAutoApproved: Boolean

    /**
     * StandardPaymentTransaction throws unless config is a ContrastTheme, null included.
     */
    abstract fun withAccessibility(mode: AccessibilityType, config: ContrastOption?): PaymentTransaction

    abstract fun withAmount(amount: PaymentConfig): PaymentTransaction

    abstract fun withCancelled(): PaymentTransaction

    abstract fun withCardKind(kind: CvmMethod): PaymentTransaction

    abstract fun withTimestampAndSource(timestamp: Long, source: ReaderStatus): PaymentTransaction

    abstract fun withTip(tip: InstallmentOption?): PaymentTransaction

    abstract fun withVerificationMethod(method: CardholderPrompt): PaymentTransaction

    companion object Factory
}
