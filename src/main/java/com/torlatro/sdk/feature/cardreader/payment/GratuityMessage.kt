package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.PaymentTransaction
import card.reader.ReaderEvent

/** The tip step is settled: the reader goes on with [transaction] (its amount includes the chosen tip, if any). */
sealed class GratuityMessage : ReaderEvent {
    class Continue(val transaction: PaymentTransaction) : GratuityMessage()
}
