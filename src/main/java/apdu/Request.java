/*
 * Builds outgoing request frames through a singleton factory. Unsigned requests copy the data
 * after a 6-byte header, whose byte 0 is 17 and whose bytes 4 and 5 hold the length, and end with
 * an Lrc checksum. Signed requests add an 8-byte inner header, a SHA-256 digest and random padding
 * up to the cipher block size. They then encrypt everything after the outer header and set the
 * high bit of byte 1. Both kinds are returned as a ByteSlice over the whole frame.
 */
package apdu;

import app.connection.Lrc;
import app.update.storage.Cipher2;
import kotlin.collections.ArraysKt;
import bluetooth.ByteSink;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.jetbrains.annotations.NotNull;

public interface Request {

    void write(@NotNull ByteSink sink) throws IOException;

    @NotNull
    byte[] getBytes();

    Request.RequestFactory factory = Request.RequestFactory.instance;

    public static final class RequestFactory {

        @NotNull
        static final Request.RequestFactory instance = new Request.RequestFactory();

        private RequestFactory() {
        }

        /**
         * Reuses one SHA-256 instance per thread, since MessageDigest is not thread-safe;
         * digest(buf, offset, len) resets it for the next request.
         */
        private final MessageDigest getDigest() throws NoSuchAlgorithmException {
            MessageDigest digest = (MessageDigest) CryptoContext.getDigests().get();
            if (digest == null) {
                digest = MessageDigest.getInstance("SHA-256");
                CryptoContext.getDigests().set(digest);
            }

            return digest;
        }

        @NotNull
        public static Request createSignedWithDefaults(Request.RequestFactory instance, Cipher2 cipher, int type, int requestId, byte[] bytes, int rowSize, int length, int mask, Object marker) {
            if ((mask & 16) != 0) rowSize = 0;
            if ((mask & 32) != 0) length = bytes.length;
            return instance.createSigned(cipher, type, requestId, bytes, rowSize, length);
        }

        @NotNull
        public static Request createUnsignedWithDefaults(Request.RequestFactory instance, byte[] bytes, int rowSize, int length, int mask, Object marker) {
            if ((mask & 2) != 0)  rowSize = 0;
            if ((mask & 4) != 0) length = bytes.length;
            return instance.createUnsigned(bytes, rowSize, length);
        }

        /** Signs and encrypts the whole of bytes. */
        @NotNull
        public final Request createSigned(Cipher2 cipher, int type, int requestId, byte[] bytes) {
            return createSigned(cipher, type, requestId, bytes, 0, bytes.length);
        }

        /** Frames the whole of bytes without encryption. */
        @NotNull
        public final Request createUnsigned(byte[] bytes) {
            return createUnsigned(bytes, 0, bytes.length);
        }

        @NotNull
        public final Request createSigned(Cipher2 cipher, int type, int requestId, byte[] bytes, int format, int width) {
            try {
                // Example with a 16-byte block and width 10: 18 signed bytes, 50 with the digest,
                // 14 of padding, 64 encrypted and 71 in all. A sum that is already a multiple of
                // the block still gets a whole block of padding.
                int signedLength = width + 8;
                int alignedLength = signedLength + 32;
                int paddingSize = cipher.getBlockSize() - alignedLength % cipher.getBlockSize();
                int encryptedLength = alignedLength + paddingSize;
                byte[] output = new byte[encryptedLength + 6 + 1];

                // fill with random bytes so the padding is not predictable
                int index = 0;
                for (int size = output.length; index < size; ++index) {
                    output[index] = (byte) (CryptoContext.getRandom().nextInt() & 255);
                }
                // 0x80 in byte 1 marks the container as encrypted, the same bit Response.create
                // tests.
                output[0] = (byte) 17;
                output[1] = (byte) -128;
                output[2] = 0;
                output[3] = 0;
                output[4] = (byte) (encryptedLength >> 8 & 255);
                output[5] = (byte) (encryptedLength & 255);
                // The inner header holds the request id in two bytes, the type in four and the
                // data width in two, all big-endian; the data follows from offset format.
                output[6] = (byte) (requestId >> 8);
                output[7] = (byte) (requestId & 255);
                output[8] = (byte) (type >> 24);
                output[9] = (byte) (type >> 16 & 255);
                output[10] = (byte) (type >> 8 & 255);
                output[11] = (byte) (type & 255);
                output[12] = (byte) (width >> 8);
                output[13] = (byte) (width & 255);
                System.arraycopy(bytes, format, output, 14, width);
                MessageDigest digest = this.getDigest();

                // SHA-256 of everything before it, placed just ahead of the checksum byte
                digest.update(output, 0, output.length - 32 - 1);
                digest.digest(output, output.length - 32 - 1, 32);
                // Encryption starts after the outer header and covers the inner header, data,
                // digest and padding, so the length in bytes 4 and 5 stays readable.
                cipher.encrypt(output, 6, encryptedLength, output, 6);
                // The checksum is taken over the encrypted bytes, so it must be computed after
                // encrypt.
                output[ArraysKt.getLastIndex(output)] = Lrc.checksumWithDefaults(output, 0, ArraysKt.getLastIndex(output), 1, null);
                return new ByteSlice(output, 0, output.length);
            } catch (Throwable thrown) {
                // Checked exceptions, such as a missing SHA-256 provider or a cipher error,
                // propagate unchecked.
                throw sneakyThrow(thrown);
            }
        }

        @NotNull
        public final Request createUnsigned(byte[] bytes, int rowSize, int positive) {

            // Header, data and one checksum byte: 5 data bytes make a 12-byte frame.
            byte[] output = new byte[positive + 6 + 1];
            output[0] = (byte) 17;
            // Byte 1 stays zero, so the frame carries no encryption flag.
            output[1] = 0;
            output[4] = (byte) (positive >> 8 & 255);
            output[5] = (byte) (positive & 255);
            System.arraycopy(bytes, rowSize, output, 6, positive);
            output[ArraysKt.getLastIndex(output)] = Lrc.checksumWithDefaults(output, 0, ArraysKt.getLastIndex(output), 1, null);
            return new ByteSlice(output, 0, output.length);
        }

        // rethrows checked exceptions without declaring them
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
