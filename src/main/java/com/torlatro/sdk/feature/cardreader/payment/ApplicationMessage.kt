package com.torlatro.sdk.feature.cardreader.payment

import card.reader.ReaderEvent
import java.util.UUID

/** The card application chosen for the payment [id], by its id (null: none). */
sealed class ApplicationMessage : ReaderEvent {
    class Selected(val id: UUID, val applicationId: Int?) : ApplicationMessage()
}
