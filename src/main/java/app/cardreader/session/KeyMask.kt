package app.cardreader.session

import card.reader.ReaderEvent

/** Asks the reader to load its key mask (frame tag 257). */
object KeyMask : ReaderEvent
