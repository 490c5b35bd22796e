package app.connection;

import app.cardpayment.ErrorCode;

/** Ids of the texts that reader connection errors show. */
public final class ErrorKeys {
    public static final int GENERIC = ErrorCode.GENERIC_ERROR_MESSAGE;
    public static final int NETWORK = ErrorCode.NETWORK_ERROR_MESSAGE;
    public static final int PAYMENT = ErrorCode.PAYMENT_ACCOUNT_LABEL;

    private ErrorKeys() {
    }
}
