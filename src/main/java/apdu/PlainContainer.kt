/*
 * Wraps a plain packet laid out as a 6-byte header, a body and a final LRC byte. The header holds
 * a type byte, a 16-bit tag at bytes 1–2, a status byte at 3 and a 16-bit big-endian size at 4–5.
 * Header fields and validity are computed eagerly in the constructor, so at least 6 bytes must
 * follow offset. Body accessors cap the declared size to the bytes actually present.
 */
package apdu

import app.connection.Lrc
import app.connection.TlvReader
import app.update.storage.Cipher2
import bluetooth.ByteSink
import codec.ByteCodec
import io.DataChunk
import java.io.IOException

class PlainContainer(private val data: ByteArray, private val offset: Int = 0, private val length: Int = data.size) : Packet {
    private val type: Short = (data[offset].toInt() and 0xff).toShort()
    private val id: Int = (data[offset + 1].toInt() and 0xff) shl 8 or (data[offset+2].toInt() and 0xff)
    private val status: Int = data[offset + 3].toInt() and 0xff
    private val size = (data[offset + 4].toInt() and 0xff) shl 8 or (data[offset + 5].toInt() and 0xff)

    /**
     * The LRC covers every byte except the last, which holds the expected value.
     */
    private val isValid = Lrc.checksum(data, offset, length - 1) == data[offset + length - 1]
    /**
     * A type byte of 0 marks the packet as empty.
     */
    private val isEmpty = type == 0.toShort()

    override fun getType() = type
    override fun getTag() = id
    override fun getOffset() = offset
    override fun getStatus() = status
    override fun getSize() = size
    override fun isValid() = isValid
    override fun isEmpty() = isEmpty

    /**
     * A null cipher yields an unsigned request over the same bytes; otherwise the type and salt
     * feed the signed form.
     */
    override fun encrypt(cipher: Cipher2?, salt: Int): Request =
        if(cipher == null) Request.factory.createUnsigned(data, offset, length)
        else Request.factory.createSigned(cipher, type.toInt(), salt, data, offset, length)


    @Throws(IOException::class)
    override fun write(r: ByteSink) =
        r.write(DataChunk.of( data, offset, length))

    /**
     * i counts from the first body byte and is not checked against size.
     */
    override operator fun get(i: Int) = data[offset + 6 + i]


    override fun toString() = "0x${ByteCodec.toHex(data, offset, length )}"

    override fun getBytes(): ByteArray = data.copyOfRange(offset, offset + length)

    override fun getHeader(): TlvReader =
        TlvReader.Default.createStream(data, offset + 6, boundedSize())

    override fun getBody(): Sequence<Byte> = data.asSequence().drop(offset + 6).take(boundedSize())

    /**
     * With size 20 and length 16 this gives min(20, 10) = 10; with length 4 it gives -2, clamped
     * to 0.
     */
    private fun boundedSize(): Int = minOf(size, length - 6).coerceAtLeast(0)
}
