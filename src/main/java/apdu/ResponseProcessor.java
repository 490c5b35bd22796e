/*
 * A response that a cipher can decrypt into a processed response.
 */
package apdu;

import app.update.storage.Cipher2;
import org.jetbrains.annotations.NotNull;

public interface ResponseProcessor extends Response {
    @NotNull
    ProcessedResponse process(@NotNull Cipher2 cipher);
}
