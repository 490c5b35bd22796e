package app.cardreader.session

import card.reader.ReaderEvent

/** Commands a reader's machine runs on its open session (the V1 reader's battery stats). */
enum class SessionCommand : ReaderEvent {
    BATTERY_STATS,
}
