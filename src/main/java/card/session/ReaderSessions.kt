package card.session

import app.connection.ReaderConfigs
import card.reader.Result2
import card.reader.CardEntryMethod
import card.reader.ReaderSession

/** The session with the card's entry method replaced (a card inserted, swiped, tapped or removed). */
fun ReaderSession.update(entryMethod: CardEntryMethod): ReaderSession =
    ReaderConfigs.create(this, entryMethod, subtype, readerState)

/** The session with the reader state the terminal reported in its info reply. */
fun ReaderSession.update(terminalData: Result2): ReaderSession =
    ReaderConfigs.create(this, entryMethod, subtype, terminalData)

/** The session with its variant flag set; the state's code is kept. */
fun ReaderSession.withFlag(enabled: Boolean): ReaderSession =
    ReaderConfigs.withVariantDefaults(this, enabled, 0, 2, null)
