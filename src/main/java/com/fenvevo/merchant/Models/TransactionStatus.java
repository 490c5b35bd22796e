package com.fenvevo.merchant.Models;

/** Status of a transaction; the backend sends it as a number. */
public enum TransactionStatus {
    PENDING(0),
    SUCCESSFUL(1),
    FAILED(2),
    CANCELLED(3);

    private final int mCode;

    TransactionStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /** The status with this code; null for an unknown code. */
    public static TransactionStatus valueOf(int code) {
        for (TransactionStatus status : values()) {
            if (status.mCode == code) {
                return status;
            }
        }
        return null;
    }
}
