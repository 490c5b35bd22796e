package app.device.status

import card.reader.Message2
import card.reader.ReaderSoftwareInfo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * A finished reader configuration: the named command blocks the backend sent, the software update
 * and PIN bypass status, when it was made and for which reader software. ConfigStore keeps one a
 * reader tag; [commands] is the blocks in their stored form.
 */
class ConfigEntry(
    val updateTime: Long,
    val softwareVersion: String,
    val firmwareVersion: String,
    val pinBypass: PinBypassSupport,
    val softwareUpdate: SoftwareUpdateState,
    val entries: Map<String, Message2>,
) {
    val namedCommands: Map<String, Message2> get() = entries

    val softwareUpdateState: SoftwareUpdateState get() = softwareUpdate

    val commands: ByteArray
        get() = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { out ->
                out.writeShort(entries.size)
                entries.forEach { (name, message) ->
                    out.writeUTF(name)
                    message.writeTo(out)
                }
            }
        }.toByteArray()

    companion object {
        fun create(
            timestamp: Long,
            versions: ReaderSoftwareInfo,
            namedCommands: Map<String, Message2>,
            updateState: SoftwareUpdateState,
            pinBypass: PinBypassSupport,
        ) = ConfigEntry(timestamp, versions.softwareVersionName, versions.firmwareVersion, pinBypass, updateState, namedCommands)

        @Throws(IOException::class)
        fun fromBytes(
            updateTime: Long,
            softwareVersion: String,
            firmwareVersion: String,
            pinBypass: PinBypassSupport,
            update: SoftwareUpdateState,
            payload: ByteArray,
        ): ConfigEntry {
            val entries = LinkedHashMap<String, Message2>()
            DataInputStream(ByteArrayInputStream(payload)).use { input ->
                repeat(input.readShort().toInt() and 0xFFFF) {
                    entries[input.readUTF()] = Message2.FACTORY.read(input)
                }
            }
            return ConfigEntry(updateTime, softwareVersion, firmwareVersion, pinBypass, update, entries)
        }
    }
}
