package cardpayment

import app.cardpayment.NamedEntity
import card.reader.ReaderState

/** The card holds several payment applications: the user picks one of [applications]. */
interface ApplicationSelectionRequested : ReaderState {
    val applications: List<NamedEntity>
}

/** The reader took the chosen application. */
interface ApplicationSelectionCompleted : ReaderState
