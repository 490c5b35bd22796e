/*
 * Declares a session token that can sign a URL and be invalidated.
 */
package app.http2;

public interface AuthToken {
    void invalidate();

    String signUrl(String url);
}
