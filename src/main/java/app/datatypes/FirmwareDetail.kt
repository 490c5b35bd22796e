package app.datatypes

/** The meter firmware's detailed version, as the general information reports it. */
class FirmwareDetail(val version: String) {
    /** Sent as 8 bytes of text, padded with zeros. */
    companion object : gardaria.messages.FieldDecoder {
        override fun byteSize() = 8

        override fun decode(buffer: ByteArray) = FirmwareDetail(String(buffer, Charsets.ISO_8859_1).trimEnd('\u0000'))
    }

    override fun toString(): String = version
}
