package gardaria.messages

/**
 * Implemented by the companion of a field type that the meter sends as fixed-width text: how many
 * bytes it takes, and how to turn them into the value.
 */
interface FieldDecoder {
    fun byteSize(): Int

    fun decode(buffer: ByteArray): Any
}
