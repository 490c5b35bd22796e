/*
 * Classifies a received frame as encrypted or plain through a singleton factory and wraps it in
 * the matching type. Both kinds report a status and whether they are encrypted.
 */
package apdu;

import org.jetbrains.annotations.NotNull;

public interface Response {
    int getStatus();

    boolean isEncrypted();

    Response.ResponseFactory factory = Response.ResponseFactory.instance;

    public static final class ResponseFactory {
        @NotNull
        static final Response.ResponseFactory instance = new Response.ResponseFactory();

        private ResponseFactory() {
        }

        @NotNull
        public static Response createWithDefaults(Response.ResponseFactory instance, byte[] bytes, int type, int length, int mask, Object marker) {

            if ((mask & 2) != 0)  type = 0;
            if ((mask & 4) != 0)  length = bytes.length - type;
            return instance.create(bytes, type, length);
        }

        /** A whole frame: the container starts at offset 0 and takes every byte. */
        @NotNull
        public final Response create(byte[] bytes) {
            return create(bytes, 0, bytes.length);
        }

        @NotNull
        public final Response create(byte[] bytes, int type, int status) {

            // the high bit of the second byte marks an encrypted container
            return bytes.length > 2 && (bytes[type + 1] & 128) == 128 ? new EncryptedResponse(bytes, type, status) : new PlainResponse(bytes, type, status);
        }
    }
}
