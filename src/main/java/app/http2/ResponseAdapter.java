/*
 * Adapts an http Response of String to ApiClient.UploadResult by passing the body, message, code
 * and success flag straight through, and lets the result invalidate the session token that came
 * with it.
 */
package app.http2;

import http.Response;

public final class ResponseAdapter implements ApiClient.UploadResult {
    private final AuthToken session;
    private final Response<String> result;

    public ResponseAdapter(AuthToken session, Response<String> result) {
        this.session = session;
        this.result = result;
    }

    @Override
    public void invalidate() {
        AuthToken authToken = this.session;
        // The token may be null, and invalidate then does nothing.
        if (authToken != null) {
            authToken.invalidate();
        }
    }

    @Override
    public String getBody() {
        return this.result.getBody();
    }

    @Override
    public String getMessage() {
        return this.result.getMessage();
    }

    @Override
    public int getCode() {
        return this.result.getCode();
    }

    @Override
    public boolean isSuccessful() {
        return this.result.isSuccessful();
    }
}
