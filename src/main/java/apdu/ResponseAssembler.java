/*
 * Builds a Response from the whole assembled frame buffer, starting at offset 0.
 */
package apdu;

import org.jetbrains.annotations.NotNull;

public final class ResponseAssembler extends FrameAssembler<Response> {
    @NotNull
    public Response build() {
        return Response.ResponseFactory.createWithDefaults(Response.factory, getBuffer(), 0, 0, 6, null);
    }
}
