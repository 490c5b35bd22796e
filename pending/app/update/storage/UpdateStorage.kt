package app.update.storage

import android.content.Context
import app.storage.FileWriter
import app.storage.StorageFile
import card.reader.ReaderIdentity
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

internal interface UpdateStorage {

    fun get(tag: String): Update?

    fun put(tag: String, update: Update)

    companion object UpdateStorageFactory {

        private fun serialize(update: Update) = write(update)

        private fun deserialize(data: File) = read(data)

        fun createStorage(context: Context): UpdateStorage {
            val rootDirectory = File(context.filesDir, "/zalsavel-update-storage")
            return FileStore(
                    StorageFile(rootDirectory),
                    { file: File -> FileWriter.writer(file) },
                    ::serialize,
                    ::deserialize)
        }

        // Returns null when the tag or name is empty or no readers were stored. Fields are read in
        // the order write() emits them.
        private fun read(input: File): Update? {
            return DataInputStream(input.inputStream()).use {
                val tag = it.readUTF()
                if (tag.isEmpty()) {
                    return null
                }
                val name = it.readUTF()
                if (name.isEmpty()) {
                    return null
                }
                val readers = mutableListOf<ReaderIdentity>()
                var count = it.readInt()
                // Runs exactly count times. A zero or negative count reads no readers, so null is
                // returned.
                while (--count >= 0) {
                    readers.add(ReaderIdentity.read(it))
                }
                if (readers.isEmpty()) {
                    return null
                }
                Update(name, readers, tag)
            }
        }

        // Layout is the tag, the name, the reader count, then each reader. writeUTF throws if a
        // string encodes to more than 65535 bytes.
        private fun write(entry: Update): ByteArray {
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
