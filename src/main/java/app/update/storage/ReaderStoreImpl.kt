/*
 * Stores card reader details in a "readers" table keyed by tag and reads back the rows not flagged
 * as removed. putReader inserts a row with removed set to 0. hasReader sets removed to 1 on every
 * row with the tag. getReaders rebuilds the remaining rows into tag-and-reader pairs.
 */
package app.update.storage

import android.content.ContentValues
import card.reader.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import card.reader.ReaderSoftwareInfo
import card.reader.Flags

internal class ReaderStoreImpl(private val database: Database) : ReaderStore {

    override fun putReader(tag: String, reader: CardReaderInfo) {
        ContentValues().also {
            it.put("tag", tag)
            it.put("name", reader.name)
            it.put("removed", 0)
            it.put("model", reader.model.code)
            it.put("color", reader.color.code)
            it.put("serial", reader.serial)
            it.put("pa_version_code", reader.software.softwareVersionCode)
            it.put("pa_version_name", reader.software.softwareVersionName)
            it.put("fw_version", reader.software.firmwareVersion)
            it.put("ble_version", reader.software.bluetoothVersion)
            // Capabilities are stored as one long bit set, which getReaders turns back into flags
            // with Flags.fromBits.
            it.put("hw_capabilities", reader.capabilities.toBits())
            it.put("dukpt_ksn_size", reader.dukptKsnSize)
        }.also {
            database.insert("readers", it)
        }
    }

    /**
     * Returns true when at least one row with the tag was updated, and false when the tag has no
     * rows.
     */
    override fun hasReader(tag: String): Boolean {
        return ContentValues().also {
            it.put("removed", 1)
        }.let {
            database.update("readers", it, "tag = ?", arrayOf(tag))
        } != 0
    }

    override fun getReaders(): List<Pair<String, CardReaderInfo>> {
        // The cursor indexes below follow the order of ReaderColumns.getColumns(): 0 tag, 1 name,
        // 2 model, 3 color, 4 serial, 5 to 8 software, 9 capabilities, 10 KSN size.
        return database.query(
            "readers",
            ReaderColumns.getColumns(),
            "removed = 0", null, null, null, null
        ).use {
            // The sequence is read by toList inside use, so the cursor is still open. It ends on a
            // null cursor or after the last row, and it skips rows whose model code fromCode does
            // not resolve.
            generateSequence { if (it != null && it.moveToNext()) it else null }.mapNotNull { cursor ->
                ReaderModel.CREATOR.fromCode(cursor.getInt(2))?.let { model ->
                    cursor.getString(0) to CardReaderInfo(
                        model = model,
                        name = cursor.getString(1),
                        color = ReaderColor.CREATOR.fromCode(cursor.getInt(3)),
                        serial = cursor.getString(4),
                        capabilities = Flags.fromBits(cursor.getLong(9)),
                        software = ReaderSoftwareInfo(
                            softwareVersionCode = cursor.getLong(5),
                            softwareVersionName = cursor.getString(6),
                            firmwareVersion = cursor.getString(7),
                            bluetoothVersion = cursor.getString(8)
                        ),
                        dukptKsnSize = cursor.getInt(10)
                    )
                }
            }.distinctBy { p ->
                // Verified readers are kept once per model, others once per tag
                if (p.second.capabilities.getVerified()) p.second.model.name
                else p.first
            }.toList()
        }
    }
}
