/*
 * Describes a card reader command as an ordered list of literal byte blocks and named parameter
 * slots, and turns it into the bytes to send. A sequence can come from a binary stream (read),
 * from a JSON template whose HEX string marks parameters as [NAME] (fromTemplate) or from plain
 * hex (fromHex). It can also be written back with writeTo. totalLength is fixed at construction.
 * The inner Builder collects a value for each parameter name and then lays every block end to end
 * into a buffer of exactly that size. Every ParamBlock name must be given a value before build is
 * called.
 */
package card.reader

import card.reader.TlvMessage.TlvBuilder
import json.JsonObject2
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

class CommandSequence(
    val blocks: List<CommandBlock>,
    val hasChecksum: Boolean
) : TlvMessage {
    val totalLength: Int

    init {
        // Sums the byte size of every block: for example a 3-byte DataBlock plus a ParamBlock of
        // length 2 gives 5, the size of the buffer that build returns.
        totalLength = blocks.map { block ->
            when (block) {
                is DataBlock -> block.bytes.size
                is ParamBlock -> block.length
                else -> {
                    throw AssertionError("Unsupported command block ${block::class.java.simpleName}")
                }
            }
        }
            .sum()
    }

    override fun writeTo(stream: DataOutputStream) {
        // Stream layout is the checksum flag, then the block count as one byte, which read takes
        // back as unsigned (0..255).
        stream.writeBoolean(hasChecksum)
        stream.writeByte(blocks.size)

        for (block in blocks) {
            when (block) {
                is DataBlock -> {
                    // Tag 1 is a data block: an unsigned short length followed by the raw bytes.
                    stream.writeByte(1)
                    stream.writeShort(block.bytes.size)
                    stream.write(block.bytes)
                }
                is ParamBlock -> {
                    // Tag 2 is a parameter slot: its name in modified UTF-8 and its byte length as
                    // an int.
                    stream.writeByte(2)
                    stream.writeUTF(block.name)
                    stream.writeInt(block.length)
                }
                else -> {
                    throw AssertionError("Unsupported command block ${block::class.java.simpleName}")
                }
            }
        }
    }

    /**
     * Builder is inner, so build reads this sequence's blocks and totalLength directly.
     */
    override fun builder(): TlvBuilder { return Builder(hasChecksum) }

    interface CommandBlock

    class DataBlock (
        val bytes: ByteArray
    ) : CommandBlock

    class ParamBlock (
        val name: String,
        val length: Int
    ) : CommandBlock

    inner class Builder (
        private val checksum: Boolean
    ) : TlvBuilder {
        override fun getChecksum() = checksum

        override fun isEmpty() = values.isEmpty()

        /**
         * Insertion-ordered map from parameter name to value; adding the same name again replaces
         * the earlier value.
         */
        private val values = LinkedHashMap<String, Any>()

        override fun add(name: String, value: AmountWriter): TlvBuilder {
            values[name] = value
            return this
        }

        override fun addInt(name: String, value: Int): Builder {
            values[name] = value
            return this
        }

        override fun build(): ByteArray {
            // Bytes that no value writes stay zero, such as the leading bytes of a slot wider than
            // an Int or Long.
            val buffer = ByteArray(totalLength)

            var offset = 0
            for (block in blocks) {
                val bufferSize: Int

                when (block) {
                    is DataBlock -> {
                        System.arraycopy(block.bytes, 0, buffer, offset, block.bytes.size)
                        bufferSize = block.bytes.size
                    }
                    is ParamBlock -> {
                        writeParam(block.name, buffer, offset, block.length)
                        bufferSize = block.length
                    }
                    else -> throw AssertionError("Unsupported command block ${block::class.java.simpleName}")
                }

                // Blocks are placed back to back: after a 3-byte DataBlock, the next block starts
                // at offset 3.
                offset += bufferSize
            }

            return buffer
        }

        @Suppress("LoopWithTooManyJumpStatements")
        private fun writeParam(name: String, buffer: ByteArray, offset: Int, length: Int) {
            // A ParamBlock whose name was never added makes build fail with IOException.
            val value = values[name] ?: throw IOException("Value for $name parameter was not assigned")

            // Long and Int are right-aligned big-endian in the slot, an AmountWriter fills the
            // slot itself, and a Byte sets only the slot's first byte.
            when (value) {
                is Long -> writeLong(value, buffer, offset, length)
                is AmountWriter -> value.writeTo(buffer, offset, length)
                is Int -> writeInt(value, buffer, offset, length)
                is Byte -> buffer[offset] = value
                else -> throw AssertionError("Unsupported type ${value::class.java.simpleName} for parameter value")
            }
        }

        // Writes up to 4 bytes big-endian, right-aligned in the given range
        @Suppress("ReturnCount", "MagicNumber")
        private fun writeInt(value: Int, buffer: ByteArray, offset: Int, length: Int) {
            var data = value
            // Starts at the slot's last byte and walks left, so a value 0x1234 with length 3 at
            // offset 0 gives 00 12 34. With length 1 only 0x34 is kept. Because shr is arithmetic,
            // a negative value fills the written bytes with 0xFF.
            var position = offset + length - 1

            repeat(times = 4) {
                if (position < offset) {
                    return
                }

                buffer[position] = (data and 0xFF).toByte()
                data = data shr 8
                position--
            }
        }

        // Writes up to 8 bytes big-endian, right-aligned in the given range
        @Suppress("ReturnCount", "MagicNumber")
        private fun writeLong(value: Long, buffer: ByteArray, offset: Int, length: Int) {
            var data = value
            // Same right-aligned fill as writeInt, but takes up to 8 bytes of the Long.
            var position = offset + length - 1

            repeat(times = 8) {
                if (position < offset) {
                    return
                }

                buffer[position] = (data and 0xFF).toByte()
                data = data shr 8
                position--
            }
        }

    }

    companion object Parser {

        /**
         * Reads exactly the layout that writeTo produces; an unknown block tag throws IOException.
         */
        fun read(stream: DataInputStream):CommandSequence {
            val checksum = stream.readBoolean()
            // Masking makes the count byte unsigned, so 0xFF means 255 blocks, not -1.
            val numberOfBlocks = stream.readByte().toInt() and 0xFF
            val blocks = mutableListOf<CommandBlock>()

            for (index in 0 until numberOfBlocks) {
                val blockType = stream.readByte().toInt() and 0xFF
                when (blockType) {
                    1 -> {
                        // Masked to 0..65535 so that lengths above 32767 do not turn negative.
                        val dataLength = stream.readShort().toInt() and 0xFFFF
                        val bytes = ByteArray(dataLength)
                        stream.readFully(bytes)
                        blocks.add(DataBlock(bytes))
                    }
                    2 -> blocks.add(ParamBlock(stream.readUTF(), stream.readInt()))
                    else -> throw IOException("Unsupported command tag $blockType")
                }
            }

            return CommandSequence(blocks, checksum)
        }

        @Suppress("ComplexCondition", "LoopWithTooManyJumpStatements", "NestedBlockDepth")
        fun fromTemplate(template: JsonObject2): TlvMessage {

            // HEX is required; PARAMETERS and HAS_CHECKSUM are optional, and the checksum flag
            // defaults to false.
            if (!template.has("HEX") || template.isNull("HEX")) {
                throw IOException("Mandatory field HEX does not exist in the command block")
            }

            val blocks = mutableListOf<CommandBlock>()
            val hex = template.getString("HEX")
            val parameters = template.optObject("PARAMETERS")
            val checksum = template.optBoolean("HAS_CHECKSUM", false)

            // Parameters are embedded in the hex string as [NAME]
            var blockStart = 0
            // Scans HEX once: text outside brackets becomes DataBlocks and each bracketed name
            // becomes a ParamBlock. For example "00A4[AMT]90" with AMT FIXED_LENGTH 4 gives 2 data
            // bytes, a 2-byte slot named AMT, then 1 data byte.
            var inParameter = false
            for (index in hex.indices) {
                if (!inParameter && (hex[index] == '[')) {
                    inParameter = true
                    if (blockStart < index) {
                        blocks.add(DataBlock(HexCodec.decodeHex(hex, blockStart, index - blockStart)))
                    }
                    // Skips the '[' so that the name starts on the next character.
                    blockStart = index + 1
                } else if (inParameter && (hex[index] == ']')) {
                    inParameter = false
                    if (blockStart < index) {
                        val name = hex.substring(blockStart, index)
                        val parameter = parameters?.optObject(name)
                        // FIXED_LENGTH counts hex digits, so it is halved to bytes. If there is no
                        // PARAMETERS object or no entry for the name, the length is 0.
                        val length = parameter?.getInt("FIXED_LENGTH") ?: 0
                        blocks.add(ParamBlock(name, length / 2))
                    } else {
                        // Empty brackets "[]" are rejected.
                        throw IOException("Syntax error in parametrized command")
                    }
                    blockStart = index + 1
                }
            }

            // Adds hex after the last ']'. Text after a '[' that is never closed is not added.
            if (!inParameter && blockStart < hex.length) {
                blocks.add(DataBlock(HexCodec.decodeHex(hex, blockStart, hex.length - blockStart)))
            }

            return CommandSequence(blocks, checksum)
        }

        fun fromHex(hex: String, checksum: Boolean):CommandSequence {
            // The whole string becomes one literal block with no parameters.
            return CommandSequence(listOf(DataBlock(HexCodec.decodeHex(hex, 0, hex.length))), checksum)
        }
    }
}
