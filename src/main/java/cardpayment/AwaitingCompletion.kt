package cardpayment

import com.torlatro.sdk.feature.cardreader.payment.PaymentState

/**
 * The reader showed the payment's result and waits to be told the transaction is over (the
 * reader-messages registry ends it after a short pause unless the reader moves on first).
 */
interface AwaitingCompletion : PaymentState
