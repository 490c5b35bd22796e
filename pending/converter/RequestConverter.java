/*
 * Contract for turning an ApduRequest into an ApduResponse.
 */
package converter;

import request.ApduRequest;
import response.ApduResponse;

public interface RequestConverter {
    ApduResponse convert(ApduRequest request);
}
