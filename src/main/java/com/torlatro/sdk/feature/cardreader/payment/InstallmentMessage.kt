package com.torlatro.sdk.feature.cardreader.payment

import app.cardpayment.InstallmentOption
import card.reader.ReaderEvent
import java.util.UUID

/** The installment plan chosen for the payment [id] (null: none). */
sealed class InstallmentMessage : ReaderEvent {
    class Selected(val id: UUID, val installment: InstallmentOption?) : InstallmentMessage()
}
