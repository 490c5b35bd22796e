/*
 * Checked exception that stores a string code alongside its message; the two-argument constructor
 * delegates with a null cause.
 */
package lifecycle;

public final class LaunchException extends Exception {

    private final String code;

    public LaunchException(String code, String message) {

        this(code, message, null);
    }

    public LaunchException(String code, String message, Throwable cause) {

        super(message, cause);
        this.code = code;
    }
}
