package model;

/**
 * The status a dispatch request ends with, as RequestClient builds it: the server's retcode in the
 * high 16 bits, and flags in the low bits (1 HTTP error, 2 not logged in, 4 no permission, 16384
 * malformed reply, 32768 server not reached).
 */
public class ResultCodes {
    public static final int MALFORMED = 16384;
    public static final int UNREACHABLE = 32768;

    public static int getErrorCode(int status) {
        return status & 0xFFFF0000;
    }

    /** True when the status carries the given server error code. */
    public static boolean matches(int status, int code) {
        return getErrorCode(status) == code;
    }

    /** True when the server itself gave no error code, so the request may be sent again. */
    public static boolean isSuccess(int status) {
        return getErrorCode(status) == 0;
    }

    /** True when the server could not be reached. */
    public static boolean isRetryable(int status) {
        return (status & UNREACHABLE) != 0;
    }
}
