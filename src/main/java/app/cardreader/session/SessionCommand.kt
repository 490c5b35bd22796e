package app.cardreader.session

import card.reader.ReaderEvent

/** A command a reader's machine runs on its open session: the session's [IdleState] (the reader timed out) asks its info. */
interface SessionCommand : ReaderEvent
