/*
 * Immutable description of a card reader: its model, name, colour, serial, capability flags and
 * software info, with dukptKsnSize defaulting to 0.
 */
package card.reader

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

data class CardReaderInfo(
    val model: ReaderModel,
    val name: String,
    val color: ReaderColor,
    val serial: String,
    val capabilities: Flags,
    val software: ReaderSoftwareInfo,
    val dukptKsnSize: Int = 0
)
