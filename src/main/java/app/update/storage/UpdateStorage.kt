/*
 * Stores reader records on disk under a tag, using a file store in the app's files directory. Each
 * record is written as a UTF tag, a UTF name, an int count and then that many TLV messages, and is
 * read back in the same order.
 */
package app.update.storage

import android.content.Context
import card.reader.TlvMessage
import files.FileWriter
import files.StorageFile
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

interface UpdateStorage {

    fun get(tag: String): ReaderRecord?

    fun put(tag: String, update: ReaderRecord)

    companion object UpdateStorageFactory {

        private fun serialize(update: ReaderRecord) = write(update)

        private fun deserialize(data: File) = read(data)

        // Joins the file root, a per-file writer factory, and the serializer and deserializer into
        // a FileStore.
        fun createStorage(context: Context): UpdateStorage {
            val rootDirectory = File(context.filesDir, "/zalsavel-update-storage")
            return FileStore(
                    StorageFile(rootDirectory),
                    { file: File -> FileWriter.writer(file) },
                    ::serialize,
                    ::deserialize)
        }

        // Returns null when the tag or name is empty or no readers are present; the early returns
        // leave read() while use still closes the stream.
        private fun read(input: File): ReaderRecord? {
            return DataInputStream(input.inputStream()).use {
                val tag = it.readUTF()
                if (tag.isEmpty()) {
                    return null
                }
                val name = it.readUTF()
                if (name.isEmpty()) {
                    return null
                }
                val readers = mutableListOf<TlvMessage>()
                var count = it.readInt()
                // Runs count times; a zero or negative count adds nothing, so the record reads as
                // null.
                while (--count >= 0) {
                    readers.add(TlvMessage.FACTORY.read(it))
                }
                if (readers.isEmpty()) {
                    return null
                }
                ReaderRecord(name, readers, tag)
            }
        }

        // Field order here must match read(): tag, name, count, messages.
        private fun write(entry: ReaderRecord): ByteArray {
            val output = ByteArrayOutputStream()
            val stream = DataOutputStream(output)
            stream.writeUTF(entry.tag)
            stream.writeUTF(entry.name)
            stream.writeInt(entry.readers.size)
            entry.readers.forEach { it.writeTo(stream) }
            return output.toByteArray()
        }

    }

}
