/*
 * An ApiResult built from a status and an optional JSON payload, where hasPayload is fixed at
 * construction from whether the payload is non-null.
 */
package app.http2;

import java.io.IOException;

import json.JsonObject2;

public final class SuccessResult implements ApiResult {
    public final boolean hasPayload;
    public final JsonObject2 payload;
    public final int status;

    public SuccessResult(int status, JsonObject2 payload) {
        this.status = status;
        this.payload = payload;
        this.hasPayload = this.payload != null;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public boolean hasPayload() {
        return this.hasPayload;
    }

    @Override
    public <T> T readPayload(Parser<T> parser) {
        // Both the missing-payload IOException and any exception from parser.read reach the caller
        // unchanged but undeclared, so callers cannot rely on the compiler to flag the checked
        // IOException.
        try {
            JsonObject2 jsonObject2 = this.payload;
            if (jsonObject2 != null) {
                return parser.read(jsonObject2);
            }
            throw new IOException("Response has no payload");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
