/*
 * Callback that receives a failure together with the ErrorSource it came from.
 */
package lifecycle;

import core.ErrorSource;

public interface ErrorHandler {

    void onError(ErrorSource source, Throwable throwable);
}
