/*
 * Models a card reader connection as one of three states, each carrying the reader's id and
 * CardReaderInfo. Only Connected holds a session, link Timing and secure flag, while Disconnected
 * carries a keepAlive flag that is false unless set.
 */
package app.connection

import card.reader.CardReaderInfo
import card.reader.Result2

sealed class ConnectionState {

    abstract val id: String
    abstract val config: CardReaderInfo

    class Disconnected(
        override val id: String,
        override val config: CardReaderInfo,
        val keepAlive: Boolean = false,
    ) : ConnectionState() {

        /**
         * Prints only the state name, so id and config never show in logs.
         */
        override fun toString(): String = "Disconnected"
    }

    class Sleeping(
        override val id: String,
        override val config: CardReaderInfo
    ) : ConnectionState() {

        override fun toString(): String = "Sleeping"
    }

    class Connected(
        override val id: String,
        override val config: CardReaderInfo,
        val session: Result2,
        val link: Timing,
        val secure: Boolean = false
    ) : ConnectionState() {

        override fun toString(): String = "Connected"
    }
}
