/*
 * Turns an encrypted response container into a decrypted one. The 6-byte header is left as it is.
 * The data bytes after it are decrypted in a copy of the backing array, and the copy is wrapped in
 * a DecryptedContainer with the same offset and length. Checked exceptions from the cipher are
 * rethrown unchecked.
 */
package apdu;

import app.update.storage.Cipher2;
import org.jetbrains.annotations.NotNull;

public final class EncryptedResponse extends ResponseApdu implements ResponseProcessor {
    @NotNull
    public ProcessedResponse process(@NotNull Cipher2 cipher) {
        try {
            if (this.getLength() < 6) {
                throw new IllegalStateException("Buffer is smaller than container header size");
            } else {
                // Decrypting into a clone leaves the received bytes untouched; input and output
                // are the same region of the copy.
                byte[] clone = this.getBytes().clone();
                cipher.decrypt(clone, this.getOffset() + 6, this.getDataLength(), clone, this.getOffset() + 6);
                return new DecryptedContainer(clone, this.getOffset(), this.getLength());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public EncryptedResponse(byte[] bytes, int offset, int length) {
        super(bytes, offset, length);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
