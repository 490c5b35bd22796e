package app.cardreader.state

import card.reader.ReaderState

/** The payment states whose replies arrive in several packets of one type, merged as they come (descriptor batches). */
interface AmountState : ReaderState
