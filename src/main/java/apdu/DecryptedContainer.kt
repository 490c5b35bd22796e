/*
 * Parses a response container whose header holds a 16-bit session id at bytes 6–7, a 32-bit nonce
 * at 8–11 and a 16-bit payload length at 12–13, all big-endian. It also checks a trailing SHA-256
 * digest. The digest check runs lazily, once per instance, and is what isEncrypted reports.
 * getPacket checks only the length bounds and not the digest, so callers should consult
 * isEncrypted first.
 */
package apdu

import codec.ByteCodec
import java.security.MessageDigest

class DecryptedContainer(data: ByteArray, offset: Int, length: Int) : ResponseApdu(data, offset, length), ProcessedResponse {

    override fun toString(): String {
        return "DecryptedResponseContainer(0x${ByteCodec.toHex(bytes, this.offset, this.length)})"
    }

    /**
     * Header fields are decoded only when more than 14 bytes are present; otherwise they fall back
     * to -1, or 0 for dataLength.
     */
    private val sessionId = if (length > 14) (data[offset + 6].toInt() and 0xff) shl 8 or (data[offset + 7].toInt() and 0xff) else -1
    private val nonce = if (length > 14) ((data[offset + 8].toInt() and 0xff) shl 24) or ((data[offset + 9].toInt() and 0xff) shl 16) or ((data[offset + 10].toInt() and 0xff) shl 8) or (data[offset + 11].toInt() and 0xff) else -1
    override val dataLength = if (length > 14) (data[offset + 12].toInt() and 0xff) shl 8 or (data[offset + 13].toInt() and 0xff) else 0

    // SHA-256 instance cached per thread
    private fun getDigest(): MessageDigest =
            CryptoContext.getDigests().get() ?: MessageDigest.getInstance("SHA-256").also {
                CryptoContext.getDigests().set(it)
            }

    // The 32-byte SHA-256 digest sits right before the final byte and covers everything before it
    private val checksumResult: Lazy<Boolean> = lazy {
        // With length 50, the first 17 bytes are hashed and bytes 17–48 are compared against the
        // digest. A nonzero dataLength also needs 14 + dataLength <= length.
        if (dataLength == 0 || length < 1 + 32 || 6 + 8 + dataLength > length)
            false
        else {
            val digest = getDigest()
            digest.update(data, offset, length - 1 - 32)
            digest.digest().withIndex().all { data[offset + length - 1 - 32 + it.index] == it.value }
        }
    }

    override fun isEncrypted(): Boolean = checksumResult.value

    override fun getPacket(): Packet {
            if (dataLength == 0)
                error("Payload is empty. Always check if container is valid before calling this method")
            if (6 + 8 + dataLength > this.length)
                error("Payload length exceeds container length")
            // The payload starts 14 bytes past offset, right after the nonce and length fields,
            // and its padding is stripped.
            return Packet.factory.create( bytes, 6 + 8 + offset, dataLength).stripPadding()
        }
}
