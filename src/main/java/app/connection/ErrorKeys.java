package app.connection;

import app.cardpayment.ErrorCode;

/** Ids of the texts that reader connection errors show. */
public final class ErrorKeys {
    public static final int GENERIC = ErrorCode.GENERIC_ERROR_MESSAGE;

    private ErrorKeys() {
    }
}
