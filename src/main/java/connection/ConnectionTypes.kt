@file:JvmName("ConnectionTypes")

package connection

import card.reader.ReaderStateListener

/** A reader machine that knows the link it runs over. */
interface ConnectionTyped {
    val connectionType: ReaderType2?
}

/** The link a reader runs over, for analytics; null where its machine tells none. */
@JvmName("getConnectionType")
fun ReaderStateListener.resolveConnectionType(): String? = (this as? ConnectionTyped)?.connectionType?.name
