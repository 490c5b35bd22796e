/*
 * Checked exception that pairs a string code with the message and an optional cause. getCode
 * exposes the code, and the two-argument constructor passes a null cause.
 */
package lifecycle;

public final class ServiceException extends Exception {

    private final String code;

    public String getCode() {

        return code;
    }

    public ServiceException(String code, String message) {

        this(code, message, null);
    }

    public ServiceException(String code, String message, Throwable cause) {

        super(message, cause);
        this.code = code;
    }
}
