package app.cardreader.state

import card.reader.ReaderState

/** A reader state that collects the reader's replies to the command it sent (V1 machine). */
interface AmountState : ReaderState
